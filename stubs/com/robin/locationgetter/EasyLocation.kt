// Stand-in for com.robin.locationgetter.EasyLocation, which no registry serves: it asks Android's
// LocationManager for the device's location and answers through EasyLocationCallBack.
package com.robin.locationgetter

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat

class EasyLocation(context: Context, private val callBack: EasyLocationCallBack) {

    interface EasyLocationCallBack {
        fun getLocation(location: Location)
        fun locationSettingFailed()
        fun permissionDenied()
    }

    init {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) {
            callBack.permissionDenied()
        } else {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val provider = manager.getProviders(true).firstOrNull()
            val last = provider?.let { manager.getLastKnownLocation(it) }
            when {
                provider == null -> callBack.locationSettingFailed()
                last != null -> callBack.getLocation(last)
                else -> manager.requestLocationUpdates(provider, 0L, 0f, object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        manager.removeUpdates(this)
                        callBack.getLocation(location)
                    }
                }, Looper.getMainLooper())
            }
        }
    }
}
