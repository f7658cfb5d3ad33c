/*
 * Hands out request codes for PendingIntents, so that each one stays apart from the others.
 */
package com.solnorel.amalan.ibu.hamil.id;

import java.util.concurrent.atomic.AtomicInteger;

final class NotificationIds {

	private static final AtomicInteger lastId = new AtomicInteger();

	private NotificationIds() {
	}

	// 	A new code, one higher than the last one given out
	static int nextId() {
		return lastId.incrementAndGet();
	}
}
