package weatherdata

import java.util.Date

/** One row of the week list: low and high temperature, the day and its symbol drawable. */
class DayForecast(val low: Int, val high: Int, val date: Date, val iconRes: Int?)
