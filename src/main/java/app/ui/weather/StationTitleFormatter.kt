/*
 * Builds display text for a location's weather source. A station name from stationInfo wins when
 * present. Otherwise the provider name for the "current" request is used, with fallbacks to a
 * translated "Default" or an empty string.
 */
package app.ui.weather

import android.text.SpannableStringBuilder
import app.debug2.Localizer
import ui.formatStationName
import yo.lib.mp.model.location.LocationInfo
import yo.lib.mp.model.weather.WeatherManager

class StationTitleFormatter(cityInfo:LocationInfo) {

    private val location:LocationInfo = cityInfo

    /**
     * A null id gives the translated "Default". An id that WeatherManager cannot name gives an
     * empty string.
     */
    private fun providerNameOrDefault(providerId:String?):String
    {
        return if (providerId == null) Localizer.translate("Default") else
                WeatherManager.getProviderName(providerId) ?: ""
    }

    fun buildTitle(): CharSequence {
        val builder = SpannableStringBuilder()
        val providerId = location.getProviderId("current")
        val stationInfo = location.stationInfo
        if (stationInfo != null) {
            builder.append(formatStationName(stationInfo))
        } else {
            builder.append(providerNameOrDefault(providerId))
        }
        return builder
    }

    fun buildProviderLabel():CharSequence
    {
        // Unlike buildTitle, a missing provider id is resolved through
        // WeatherManager.resolveProviderId instead of showing "Default".
        val providerLabel = location.stationInfo?.let{
            formatStationName(it)
        } ?:run {
            val providerId =
                location.getProviderId("current")

            val actualProviderId = providerId ?: WeatherManager.resolveProviderId(
                "current")

            WeatherManager.getProviderName(
                "current",
                actualProviderId)
                    ?: ""
        }
        return providerLabel
    }

    fun buildProviderSummary():CharSequence
    {

        // Reads WeatherManager's global "current" provider, not the location's own one. Station
        // info then overrides it.
        val currentProviderId = WeatherManager.getProviderId(
            "current");

        var providerString:CharSequence = Localizer.translate("Default");
        if(currentProviderId != null) providerString = WeatherManager
            .getProviderName(currentProviderId) ?: ""

        val stationInfo = location.stationInfo

        if (stationInfo != null) {
            providerString = formatStationName(stationInfo)
        }

        return providerString
    }

    fun buildFullSummary() :CharSequence
    {
        val builder = SpannableStringBuilder()
        val currentProviderId = location.getProviderId(
            "current")
        val forecastProviderId = location.getProviderId(
            "forecast")

        // Shows only "Default" when the location has no current provider, no forecast provider and
        // no station. Otherwise the result is "title / forecast". For example, a station named X
        // with no forecast id gives "X / Default".
        val singleProvider = currentProviderId == null && forecastProviderId == null &&
                location.stationInfo == null
        if (singleProvider) {
            val provider:String = Localizer.translate("Default");
            builder.append(provider)
        } else {
            builder.append(buildTitle()).append(" / ")
                .append(providerNameOrDefault(forecastProviderId))
        }

        return builder
    }

}
