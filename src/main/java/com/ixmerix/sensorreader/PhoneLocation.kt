/*
 * Reads the device position either once, from the platform's last-known fixes, or continuously,
 * through listener callbacks, and turns every outcome into a Reading with a Status. A Reading
 * carries a Sample only when the Status is AVAILABLE. Both paths first call unavailable() to
 * confirm that a LocationManager exists and that coarse or fine permission is granted, then
 * convert platform Locations with toReading(). toReading() rejects out-of-range coordinates and
 * tags mock or emulator origins. A SecurityException is reported as NO_PERMISSION and any other
 * RuntimeException as FAILED.
 */
package com.ixmerix.sensorreader

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationManagerCompat
import java.io.Closeable

class PhoneLocation(context: Context) {
    private val app = context.applicationContext
    private val manager = app.getSystemService(LocationManager::class.java)

    fun latest(maxAgeMillis: Long = 30_000L): Reading {
        // A negative age throws IllegalArgumentException; GPS is a candidate only when fine
        // permission is held.
        require(maxAgeMillis >= 0L)
        return cached(maxAgeMillis, hasFinePermission())
    }

    fun subscribe(onReading: (Reading) -> Unit): Closeable {
        // Throws IllegalStateException off the main thread, and updates are also delivered on the
        // main looper.
        check(Looper.myLooper() == Looper.getMainLooper())
        val blocked = unavailable()
        val activeManager = manager
        // A missing manager or permission is reported once, and a no-op Closeable is returned so
        // callers can always close the result.
        if (activeManager == null || blocked != null) {
            onReading(Reading(blocked ?: Status.UNSUPPORTED))
            return Closeable { }
        }

        val wantsGps = hasFinePermission()
        // GPS is requested only with fine permission; coarse-only callers get network updates
        // alone.
        val wanted = if (wantsGps) listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            else listOf(LocationManager.NETWORK_PROVIDER)
        var subscribed = false
        val listener = object : LocationListener {
            @Deprecated("For Android versions before API 29")
            override fun onStatusChanged(
                provider: String?,
                status: Int,
                extras: Bundle?,
            ) = Unit

            override fun onLocationChanged(location: Location) {
                // Permission can be revoked during a subscription, so it is checked again before
                // each update exposes coordinates.
                if (hasLocationPermission()) onReading(location.toReading())
                else onReading(Reading(Status.NO_PERMISSION))
            }

            // Enabling or disabling a provider only reports NO_FIX or DISABLED, depending on
            // whether location is on overall; a position arrives with the next update.
            override fun onProviderEnabled(provider: String) {
                onReading(Reading(providerState(activeManager)))
            }

            override fun onProviderDisabled(provider: String) {
                onReading(Reading(providerState(activeManager)))
            }
        }

        try {
            // Only providers the device lists are registered, each asking for updates at most
            // every 5 seconds and 10 meters.
            for (provider in wanted.filter {
                activeManager.allProviders.contains(it)
            }) {
                activeManager.requestLocationUpdates(
                    provider,
                    5_000L,
                    10f,
                    listener,
                    Looper.getMainLooper(),
                )
                subscribed = true
            }
        } catch (_: SecurityException) {
            // Undoes any registration made before the exception, so no listener stays attached.
            activeManager.removeUpdates(listener)
            onReading(Reading(Status.NO_PERMISSION))
            return Closeable { }
        } catch (_: RuntimeException) {
            // A failure after at least one provider registered keeps the subscription.
            if (!subscribed) {
                onReading(Reading(Status.FAILED))
                return Closeable { }
            }
        }
        // Emits the freshest cached fix within 30 seconds so the caller need not wait for the
        // first update; this may still be NO_FIX.
        onReading(
            if (subscribed) latest()
            else Reading(Status.UNSUPPORTED),
        )
        return Closeable { activeManager.removeUpdates(listener) }
    }

    /**
     * GPS is never a candidate here, whatever permissions are granted.
     */
    internal fun backgroundCache(maxAgeMillis: Long): Reading = cached(maxAgeMillis, false)

    private fun cached(
        maxAgeMillis: Long,
        wantsGps: Boolean,
    ): Reading {
        unavailable()?.let {
            return Reading(it)
        }
        val current = manager ?: return Reading(Status.UNSUPPORTED)
        return try {
            if (!LocationManagerCompat.isLocationEnabled(current)) {
                return Reading(Status.DISABLED)
            }
            val providers = buildList {
                add(LocationManager.NETWORK_PROVIDER)
                add(LocationManager.PASSIVE_PROVIDER)
                // Network and passive are always candidates; GPS is added only when wantsGps is
                // true, and any provider the device lacks is filtered out.
                if (wantsGps) add(LocationManager.GPS_PROVIDER)
            }.filter { current.allProviders.contains(it) }
            if (providers.isEmpty()) return Reading(Status.UNSUPPORTED)
            val now = SystemClock.elapsedRealtime()
            providers.mapNotNull {
                current.getLastKnownLocation(it)
            }.filter {
                // Age in ms: now minus the fix's boot-relative nanos divided by 1,000,000. For
                // example, now 100000 and a fix at 95000000000 ns gives 5000, which is kept under
                // the 30000 default. A fix stamped after now has a negative age and is dropped.
                val age = now - (it.elapsedRealtimeNanos / 1_000_000L)
                age in 0L..maxAgeMillis
            }.maxByOrNull { it.elapsedRealtimeNanos }?.toReading()
                ?: Reading(Status.NO_FIX)
        } catch (_: SecurityException) {
            Reading(Status.NO_PERMISSION)
        } catch (_: RuntimeException) {
            Reading(Status.FAILED)
        }
    }

    private fun Location.toReading(): Reading {
        // Bad coordinates or a non-positive wall-clock time make the whole reading FAILED rather
        // than a partial sample.
        if (latitude !in -90.0..90.0 || longitude !in -180.0..180.0 || time <= 0L) {
            return Reading(Status.FAILED)
        }
        val origin = when {
            // The mock check comes first, so a mock fix on an emulator is MOCK_PROVIDER.
            LocationCompat.isMock(this) -> Origin.MOCK_PROVIDER
            Build.HARDWARE == "ranchu" || Build.HARDWARE == "goldfish" -> Origin.EMULATOR
            else -> Origin.DEVICE
        }
        return Reading(
            Status.AVAILABLE,
            Sample(
                latitude = latitude,
                longitude = longitude,
                accuracyMeters = accuracy.takeIf {
                    // Accuracy and altitude become null when the platform marks them absent or the
                    // value is unusable.
                    hasAccuracy() && it.isFinite() && it >= 0f
                },
                altitudeMeters = altitude.takeIf {
                    hasAltitude() && it.isFinite()
                },
                sampledAtMillis = time,
                provider = provider.orEmpty(),
                origin = origin,
            ),
        )
    }

    private fun providerState(manager: LocationManager): Status =
        if (LocationManagerCompat.isLocationEnabled(manager)) {
            Status.NO_FIX
        } else {
            Status.DISABLED
        }

    private fun unavailable(): Status? {
        if (manager == null) return Status.UNSUPPORTED
        if (!hasLocationPermission()) return Status.NO_PERMISSION
        return null
    }

    private fun hasFinePermission(): Boolean = ContextCompat.checkSelfPermission(
        app,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Fine permission counts as location permission too.
     */
    private fun hasLocationPermission(): Boolean = ContextCompat.checkSelfPermission(
        app,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED || hasFinePermission()

    data class Sample(
        val latitude: Double,
        val longitude: Double,
        val accuracyMeters: Float?,
        val altitudeMeters: Double?,
        val sampledAtMillis: Long,
        val provider: String,
        val origin: Origin,
    )

    data class Reading(
        val status: Status,
        val sample: Sample? = null,
    )

    enum class Origin {
        DEVICE,
        EMULATOR,
        MOCK_PROVIDER,
    }

    enum class Status {
        AVAILABLE,
        NO_PERMISSION,
        UNSUPPORTED,
        DISABLED,
        NO_FIX,
        FAILED,
    }
}
