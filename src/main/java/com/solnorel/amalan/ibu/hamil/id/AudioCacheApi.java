package com.solnorel.amalan.ibu.hamil.id;

/**
 * What the screens keep of the audio cache service: they only hold and clear a reference of this
 * type, so it declares nothing.
 */
interface AudioCacheApi {
}
