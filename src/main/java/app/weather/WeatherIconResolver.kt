/*
 * Maps a weather-state string to a drawable resource id, choosing at random among the variants for
 * the matching condition. getWeatherIcon classifies the string by substring. Each pick method then
 * chooses an array by isDay and, for clear and fog, also by isNight(), which reads the solar
 * elevation. Repeated calls with the same input can return different icons.
 */
package app.weather

import android.annotation.SuppressLint

import com.bradania.tn.weather.R

import kotlin.random.Random

class WeatherIconResolver(private val solarElevation: Int, private val isDay: Boolean) {
    
    private val nightClearIcons = intArrayOf(
        R.drawable.night_clear1, R.drawable.night_clear3, R.drawable.night_clear5
    )
    private val nightCloudyIcons = intArrayOf(
        R.drawable.night_cloudy1, R.drawable.night_cloudy2
    )
    /**
     * Single-entry arrays like this one always yield index 0 from Random.nextInt(1).
     */
    private val nightFogIcons = intArrayOf(R.drawable.night_fog1)
    private val nightHeavyRainIcons = intArrayOf(
        R.drawable.night_heavy_rain1, R.drawable.night_heavy_rain2
    )
    private val nightLightRainIcons = intArrayOf(R.drawable.night_light_rain1)

    // Winter
    private val dayWinterClearIcons = intArrayOf(
        R.drawable.day_winter_clear1, R.drawable.day_winter_clear3
    )
    private val dayWinterFogIcons = intArrayOf(
        R.drawable.day_winter_fog1, R.drawable.day_winter_fog2
    )
    private val dayWinterLightSnowIcons = intArrayOf(
        R.drawable.day_winter_light_snow2, R.drawable.day_winter_light_snow4
    )
    private val dayWinterHeavySnowIcons = intArrayOf(
        R.drawable.day_winter_heavy_snow1, R.drawable.day_winter_heavy_snow2
    )

    private val nightWinterClearIcons = intArrayOf(
        R.drawable.night_winter_clear1, R.drawable.night_winter_clear3
    )
    private val nightWinterLightSnowIcons = intArrayOf(
        R.drawable.night_winter_light_snow1, R.drawable.night_winter_light_snow2
    )
    private val nightWinterHeavySnowIcons = intArrayOf(
        R.drawable.night_winter_heavy_snow3, R.drawable.night_winter_heavy_snow4
    )

    /**
     * A negative solarElevation selects the winter clear arrays, otherwise the regular ones;
     * within either, isDay picks the day or night array. The bound passed to nextInt is the size
     * of the same array that is then indexed, so the index is always in range.
     */
    private fun pickClearIcon(): Int {
        return if (isNight()) {
            val index = Random.nextInt(if (isDay) dayWinterClearIcons.size else nightWinterClearIcons.size)
            if (isDay) dayWinterClearIcons[index] else nightWinterClearIcons[index]
        } else {
            val index = Random.nextInt(if (isDay) dayClearIcons.size else nightClearIcons.size)
            if (isDay) dayClearIcons[index] else nightClearIcons[index]
        }
    }

    private fun pickCloudyIcon(): Int {
        val index = Random.nextInt(if (isDay) dayCloudyIcons.size else nightCloudyIcons.size)
        return if (isDay) dayCloudyIcons[index] else nightCloudyIcons[index]
    }

    /**
     * With negative elevation the day case uses the winter fog set. Night fog has its single icon
     * in both branches.
     */
    private fun pickFogIcon(): Int {
        return if (isNight()) {
            val index = Random.nextInt(if (isDay) dayWinterFogIcons.size else nightFogIcons.size)
            if (isDay) dayWinterFogIcons[index] else nightFogIcons[index]
        } else {
            val index = Random.nextInt(if (isDay) dayFogIcons.size else nightFogIcons.size)
            if (isDay) dayFogIcons[index] else nightFogIcons[index]
        }
    }

    private fun pickHeavyRainIcon(): Int {
        val index = Random.nextInt(if (isDay) dayHeavyRainIcons.size else nightHeavyRainIcons.size)
        return if (isDay) dayHeavyRainIcons[index] else nightHeavyRainIcons[index]
    }

    private fun pickHeavySnowIcon(): Int {
        val index = Random.nextInt(if (isDay) dayWinterHeavySnowIcons.size else nightWinterHeavySnowIcons.size)
        return if (isDay) dayWinterHeavySnowIcons[index] else nightWinterHeavySnowIcons[index]
    }

    private fun pickLightRainIcon(): Int {
        val index = Random.nextInt(if (isDay) dayLightRainIcons.size else nightLightRainIcons.size)
        return if (isDay) dayLightRainIcons[index] else nightLightRainIcons[index]
    }

    private fun pickLightSnowIcon(): Int {
        val index = Random.nextInt(if (isDay) dayWinterLightSnowIcons.size else nightWinterLightSnowIcons.size)
        return if (isDay) dayWinterLightSnowIcons[index] else nightWinterLightSnowIcons[index]
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    fun getWeatherIcon(weatherState: String): Int {
        // The first matching substring wins, so order matters. heavyrainshowers hits heavyrain
        // before rain, rainandsnow falls to light rain before any snow test, partlycloudy lands on
        // cloudy, and an unmatched state such as sleet gets a clear icon.
        return when {
            weatherState.contains("clearsky") || weatherState.contains("fair") -> pickClearIcon()
            weatherState.contains("heavyrain") -> pickHeavyRainIcon()
            weatherState.contains("rain") -> pickLightRainIcon()
            weatherState.contains("cloudy") -> pickCloudyIcon()
            weatherState.contains("lightsnow") -> pickLightSnowIcon()
            weatherState.contains("heavysnow") -> pickHeavySnowIcon()
            // Any other snow state, such as snowshowers, reuses the light snow icons.
            weatherState.contains("snow") -> pickLightSnowIcon()
            weatherState.contains("fog") -> pickFogIcon()
            else -> pickClearIcon()
        }
    }

    /**
     * Zero elevation counts as not night, while -1 counts as night.
     */
    fun isNight(): Boolean = solarElevation < 0

    /**
     * Declared after the methods but initialized in the constructor with the other properties, so
     * these arrays are set before any pick method can run.
     */
    private val dayClearIcons = intArrayOf(
        R.drawable.day_clearsky2, R.drawable.day_clearsky3, R.drawable.day_clearsky5
    )
    private val dayCloudyIcons = intArrayOf(
        R.drawable.day_cloudy3, R.drawable.day_cloudy4, R.drawable.day_cloudy5
    )
    private val dayFogIcons = intArrayOf(
        R.drawable.day_fog1, R.drawable.day_fog3, R.drawable.day_fog4
    )
    private val dayHeavyRainIcons = intArrayOf(
        R.drawable.day_heavyrain1, R.drawable.day_heavyrain2
    )
    private val dayLightRainIcons = intArrayOf(
        R.drawable.day_lightrain2, R.drawable.day_lightrain3
    )
}
