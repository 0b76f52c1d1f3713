/*
 * Formats dates for display by picking one of three patterns, all built once from string resources
 * in the locale that stringProvider reports. One pattern is for times on the current day, in a 12-
 * or 24-hour variant. One is for other dates in the current year, and one is for anything in
 * another year. getFormattedDate is the only entry point. It asks dateFormat to choose a pattern
 * by comparing the date with the current clock in the default calendar and time zone.
 */
package fi.selbenix.maggio.library.news

import fi.selbenix.maggio.library.standalone.R
import fi.selbenix.maggio.library.util.StringProvider
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

/**
 * use24HourFormat is read only in init, where it selects which today-pattern resource is loaded;
 * changing it later requires a new instance.
 */
public class DateFormatter(use24HourFormat: Boolean, private val stringProvider: StringProvider) {

    private val todayDateFormat: DateFormat
    private val thisYearDateFormat: DateFormat
    private val dateOnlyFormat: DateFormat

    init {
        val todayFormatString = if (use24HourFormat) {
            stringProvider.getString(R.string.ui_date_format_today_24h)
        } else {
            stringProvider.getString(R.string.ui_date_format_today_12h)
        }
        val thisYearFormatString = stringProvider.getString(R.string.ui_date_format_this_year)
        val dateOnlyFormatString = stringProvider.getString(R.string.ui_date_format_date_only)

        val locale = stringProvider.getLocale()
        todayDateFormat = SimpleDateFormat(todayFormatString, locale)
        thisYearDateFormat = SimpleDateFormat(thisYearFormatString, locale)
        dateOnlyFormat = SimpleDateFormat(dateOnlyFormatString, locale)
    }

    /**
     * A midnight value is treated as a plain date, so it never gets the today pattern. For
     * example, today at 00:00:00 uses thisYearDateFormat, today at 14:30 uses todayDateFormat, and
     * any time in an earlier year uses dateOnlyFormat.
     */
    private fun dateFormat(date: Date): DateFormat {
        if (isDateOnly(date)) {
            return if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        } else {
            return if (isToday(date)) {
                todayDateFormat
            } else if (isThisYear(date)) {
                thisYearDateFormat
            } else {
                dateOnlyFormat
            }
        }
    }

    /**
     * Only hour, minute and second in the default zone are checked. A value that
     * DateTypeDeserializer parsed from "yyyy-MM-dd" lands on local midnight and counts as
     * date-only.
     */
    private fun isDateOnly(date: Date): Boolean {
        val cal = Calendar.getInstance()
        cal.time = date
        val hour = cal[Calendar.HOUR_OF_DAY]
        val minute = cal[Calendar.MINUTE]
        val second = cal[Calendar.SECOND]
        return hour == 0 && minute == 0 && second == 0
    }

    private fun isThisYear(date: Date): Boolean {
        val nowCal = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.time = date
        val currentYear = nowCal[Calendar.YEAR]
        val dateYear = dateCal[Calendar.YEAR]
        return currentYear == dateYear
    }

    /**
     * Day, month and year are compared separately against a fresh reading of the clock, so the
     * answer changes when the call crosses midnight.
     */
    private fun isToday(date: Date): Boolean {
        val nowCal = Calendar.getInstance()
        val dateCal = Calendar.getInstance()
        dateCal.time = date

        val currentDayOfMonth = nowCal[Calendar.DAY_OF_MONTH]
        val currentMonth = nowCal[Calendar.MONTH]
        val currentYear = nowCal[Calendar.YEAR]

        val dateDayOfMonth = dateCal[Calendar.DAY_OF_MONTH]
        val dateMonth = dateCal[Calendar.MONTH]
        val dateYear = dateCal[Calendar.YEAR]

        return currentDayOfMonth == dateDayOfMonth && currentMonth == dateMonth && currentYear == dateYear
    }

    /**
     * A null date gives null rather than an empty string, so callers must handle the missing text
     * themselves.
     */
    public fun getFormattedDate(date: Date?): String? {
        if (date == null) {
            return null
        }
        return dateFormat(date).format(date)
    }
}
