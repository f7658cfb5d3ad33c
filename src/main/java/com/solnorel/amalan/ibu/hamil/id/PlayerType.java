/*
 * How the screens play tracks: STREAM plays them through AudioService from their source.
 */
package com.solnorel.amalan.ibu.hamil.id;

enum PlayerType {
	STREAM
}
