/*
 * Wraps a RemoteConfigProvider, passing typed key lookups straight to it and deriving discount and
 * mask values from the raw numbers. discountPercent picks its key from the license manager's
 * subscription state. isDiscountSalePending and discountSaleFeatureId both build on that value.
 */
package yo.lib.mp.model

import prompt.RemoteConfigProvider
import app.core.TimeUtils
import kotlin.math.max
import kotlin.math.min

open class YoRemoteConfig(val native: RemoteConfigProvider) {
    companion object {
        const val PHOTO_LANDSCAPE_MAGIC_PARALLAX = "photo_landscape_magic_parallax"
        const val MED_MASK_PERCENT = "med_mask_percent"
        const val SHOW_WEATHER_IN_LOCATION_SEARCH = "show_weather_in_location_search"

        const val SHOW_DISTRICT_IN_HEADER = "show_region_in_header"

        const val AD_SET_LOCATION = "ad_set_location"
        private const val DISCOUNT_PERCENT = "discount_percent"
        private const val SUBSCRIPTION_DISCOUNT_PERCENT = "subscription_discount_percent"
    }

    fun getBoolean(key: String): Boolean {
        return native.getBoolean(key)
    }

    fun getLong(key: String): Long {
        return native.getLong(key)
    }

    fun getString(key: String): String {
        return native.getString(key)
    }

    /**
     * Any nonzero value, negative ones included, counts as a pending sale.
     */
    val isDiscountSalePending: Boolean get() = discountPercent != 0L

    val discountPercent: Long get() {
        val key = if (YoModel.licenseManager.isSubscriptionPowered()) SUBSCRIPTION_DISCOUNT_PERCENT else DISCOUNT_PERCENT
        return getLong(key)
    }

    val fullVersionDiscountPercent: Long get() = getLong(DISCOUNT_PERCENT)

    val medMaskPercent: Float
        get() {
            // The stored number is read as a percent and clamped to 0..1: 35 gives 0.35, 150 gives
            // 1.0, and -5 gives 0.0.
            return min(1f, max(0.0f, getLong(MED_MASK_PERCENT) / 100f))
        }

    val discountSaleFeatureId: String?
        get() {
            // Null whenever no discount is set. Otherwise the id is built from the year and month
            // TimeUtils gives for the local current time.
            if (!isDiscountSalePending) return null
            val time = TimeUtils.localNowMillis()
            val year = TimeUtils.getYear(time)
            val month = TimeUtils.getMonth(time)
            return "discountSale_$year/$month"
        }
}
