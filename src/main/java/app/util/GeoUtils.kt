/*
 * Groups static helpers: worker-thread checks, haversine distance, copying a ParamMap and a
 * time-based id.
 */
package app.util

import app.core.TimeUtils
import app.collections.ParamMap
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object GeoUtils {
    @JvmStatic
    fun flushWorker() {
        TimeUtils.getBackgroundThread().flush()
    }

    @JvmStatic
    fun assertNotWorkerThread() {
        if (TimeUtils.isSupported && TimeUtils.getBackgroundThread().isOwnerThread()) {
            throw RuntimeException("Not worker thread")
        }
    }

    @JvmStatic
    fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val h1 = sin(dLat / 2.0) * sin(dLat / 2.0) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2.0) * sin(dLon / 2.0)
        return atan2(sqrt(h1), sqrt(1.0 - h1)) * 2.0 * 6371.0 * 1000.0
    }

    @JvmStatic
    fun <K, T> copyMap(params: ParamMap<K, T>): ParamMap<K, T> {
        // Walks the keys by index and puts each one, with its value, into a new map.
        val paramMap2 = ParamMap<K, T>()
        val count = params.size
        for (i in 0 until count) {
            val key = params.keys[i]
            paramMap2.put(key, params.get(key))
        }
        return paramMap2
    }

    @JvmStatic
    fun generateId(): String {
        // This is the hex of the current millis, so two calls in the same millisecond return the
        // same id.
        return TimeUtils.currentTimeMillis().toString(16)
    }
}
