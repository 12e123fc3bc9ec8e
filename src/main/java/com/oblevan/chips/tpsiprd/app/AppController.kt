/*
 * An Application subclass that keeps a static reference to itself and lazily builds one shared
 * Volley RequestQueue and ImageLoader. onCreate stores the instance and initialises Stetho, so
 * instance stays null until the framework has created the application. Requests are tagged when
 * queued, with either the caller's tag or TAG, and cancelPendingRequests cancels by that tag. The
 * companion also holds helpers for checking connectivity, SHA-512 hex hashing and a device
 * identifier.
 */
package com.oblevan.chips.tpsiprd.app

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.text.TextUtils

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.Volley
import com.facebook.stetho.Stetho

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

class AppController : Application() {
    val TAG: String = "AppController"

    override fun onCreate() {
        super.onCreate()
        mInstance = this
        Stetho.initializeWithDefaults(this)
    }

    private var mRequestQueue: RequestQueue? = null
    private var mImageLoader: ImageLoader? = null

    val requestQueue: RequestQueue
        get() {
            if (mRequestQueue == null) {
                // The queue is created on first access from the application context and reused
                // after that.
                mRequestQueue = Volley.newRequestQueue(applicationContext)
            }

            return mRequestQueue!!
        }

    val imageLoader: ImageLoader?
        get() {
            // Reading requestQueue forces the queue to exist, so mRequestQueue is non-null when it
            // is handed to ImageLoader.
            requestQueue
            if (mImageLoader == null) {
                mImageLoader = ImageLoader(mRequestQueue, LruBitmapCache())
            }
            return mImageLoader
        }

    fun <T> addToRequestQueue(req: Request<T>, tag: String?) {
        // set the default tag if tag is empty
        req.setTag(if (TextUtils.isEmpty(tag)) TAG else tag)
        requestQueue.add(req)
    }

    fun <T> addToRequestQueue(req: Request<T>) {
        req.setTag(TAG)
        requestQueue.add(req)
    }

    fun cancelPendingRequests(tag: Any?) {
        // If no request was ever queued, this does nothing and does not create the queue.
        if (mRequestQueue != null) {
            mRequestQueue!!.cancelAll(tag)
        }
    }

    companion object {
        val APP_VERSION: String = "1.0.0"
        var TIME_OUT = 50000
        var TIME_OUT_HEAVY = 120000

        var mInstance: AppController? = null

        /**
         * Only this getter is synchronized; mInstance itself is assigned in onCreate without a
         * lock.
         */
        @get:Synchronized
        val instance: AppController?
            get() = mInstance

        fun isNetworkAvail(context: Context): Boolean {
            val cm = context
                .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val networkInfo = cm.activeNetworkInfo

            // Returns false when there is no active network, and also when one exists but is not
            // connected.
            return networkInfo != null && networkInfo.isConnected
        }

        @Throws(NoSuchAlgorithmException::class)
        fun getSHA512(pass: String): String {
            val salt = "YOUR_SALT_HERE"
            val md = MessageDigest.getInstance("SHA-512")
            // The salt is added on both sides of the password before the UTF-8 bytes are hashed.
            md.update((salt + pass + salt).toByteArray(StandardCharsets.UTF_8))
            val digest = md.digest()
            // The signum 1 makes the 64-byte digest read as positive, and toString(16) drops
            // leading zeros; a digest starting 0x0a gives 127 hex characters, which the loop pads
            // back to 128.
            var hash = BigInteger(1, digest).toString(16)
            while (hash.length < 128) {
                hash = "0$hash"
            }
            return hash
        }


        fun getDeviceId(context: Context): String {
            var deviceId: String

            try {
                deviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID,
                )
                if (deviceId.isEmpty())
                    // When ANDROID_ID is empty, a new random UUID is made on every call and not
                    // stored, so repeated calls give different ids.
                    deviceId = UUID.randomUUID().toString()
            } catch (e: SecurityException) {
                e.printStackTrace()
                // A SecurityException yields an empty string rather than an exception.
                deviceId = ""
            }

            return deviceId
        }
    }
}
