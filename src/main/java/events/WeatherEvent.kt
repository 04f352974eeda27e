package events

/** EventBus event: 0 = new weather for the whole UI, 1 = air quality only, 2 = update from the API. */
class WeatherEvent(val type: Int = 0)
