// Stand-in for Google Play services' fused location provider, which answers only on a phone with
// the Play services app. A Robolectric shadow of LocationServices: its client answers
// getCurrentLocation with Android's own last known location from LocationManager's network
// provider, which a run sets, or null when there is none. The client has no other members.
package com.example.kukk.stubs

import android.content.Context
import android.location.LocationManager
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.Proxy

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java)
            ) { _, method, _ ->
                if (method.name != "getCurrentLocation") throw UnsupportedOperationException(method.name)
                // This stub ignores the priority and cancellation token passed to
                // getCurrentLocation and returns an already completed task, unlike Play services,
                // which honours them.
                val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                Tasks.forResult(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER))
            } as FusedLocationProviderClient
    }
}
