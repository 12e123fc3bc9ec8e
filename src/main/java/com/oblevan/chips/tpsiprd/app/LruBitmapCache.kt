/*
 * A Volley image cache backed by an LruCache whose capacity and entry sizes are both counted in
 * kilobytes.
 */
package com.oblevan.chips.tpsiprd.app

import android.graphics.Bitmap
import android.util.LruCache

import com.android.volley.toolbox.ImageLoader

class LruBitmapCache(sizeInKiloBytes: Int = getDefaultLruCacheSize()) : LruCache<String, Bitmap>(sizeInKiloBytes),
    ImageLoader.ImageCache {

    protected override fun sizeOf(key: String?, value: Bitmap): Int {
        // For a 100×100 ARGB_8888 bitmap: 400 × 100 / 1024 = 39 KB, rounded down by integer
        // division.
        return value.getRowBytes() * value.getHeight() / 1024
    }


    override fun getBitmap(url: String?): Bitmap? {
        return get(url)
    }

    override fun putBitmap(url: String?, bitmap: Bitmap?) {
        put(url, bitmap)
    }
    companion object{
        fun getDefaultLruCacheSize(): Int {
            val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
            // A 256 MB heap gives 262144 KB, so the cache gets 32768 KB.
            return maxMemory / 8
        }
    }
}
