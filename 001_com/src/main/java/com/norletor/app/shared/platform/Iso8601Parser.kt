/*
 * Converts ISO-8601 timestamp text into UTC epoch milliseconds with integer arithmetic only: a
 * regex splits the text into fields, and each field is range-checked. daysInMonth and isLeapYear
 * validate the day, daysFromCivil turns the date into a day count, and the zone offset is then
 * subtracted from the local seconds. Any invalid input yields null rather than an exception.
 */
package com.norletor.app.shared.platform

/**
 * Groups hold these fields by position: 6 is seconds, 7 the fraction, 8 a literal Z, and 9 to 12
 * the offset sign, hours, minutes and seconds.
 */
private val isoRegex =
  Regex(
    "^(\\d{4})-(\\d{2})-(\\d{2})[Tt](\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d{1,9}))?)?(?:([Zz])|([+-])(\\d{2}):(\\d{2})(?::(\\d{2}))?)$",
  )

/**
 * Returns true if year is a leap year in the proleptic Gregorian calendar. Leap years are those
 * divisible by 4, except centuries not divisible by 400.
 *
 * @param year Year to evaluate.
 * @return True if leap year.
 */
private fun isLeapYear(year: Int): Boolean {
  return (year % 4 == 0 && (year % 100 != 0)) || (year % 400 == 0)
}

/**
 * Returns the number of days in the given month/year. Accounts for February in leap years.
 *
 * @param year Year.
 * @param month 1-based month (1..12).
 * @return Days in the specified month.
 */
private fun daysInMonth(year: Int, month: Int): Int =
  when (month) {
    1,
    3,
    5,
    7,
    8,
    10,
    12 -> 31
    4,
    6,
    9,
    11 -> 30
    2 -> if (isLeapYear(year)) 29 else 28
    else -> 31
  }

/**
 * Converts a proleptic Gregorian date to days since Unix epoch (1970-01-01).
 *
 * @param year Gregorian year.
 * @param month Month (1..12).
 * @param day Day-of-month (1..31 depending on month).
 * @return Number of days since 1970-01-01 for the provided civil date.
 */
private fun daysFromCivil(year: Int, month: Int, day: Int): Long {
  // Months are shifted so the year starts in March, which puts the leap day last; e.g. 1970-03-01
  // gives yoe 370, doy 0, doe 135139 and a result of 59.
  val y = if (month <= 2) year - 1 else year
  // Subtracting 399 makes the division floor for negative years.
  val era = (if (y >= 0) y.toLong() else y - 399L) / 400L
  val yoe = y - era * 400L // [0..399]
  val doy = (153 * (month + (if (month > 2) -3 else 9)) + 2) / 5 + day - 1 // [0..365]
  val doe = yoe * 365L + yoe / 4 - yoe / 100 + doy // [0..146096]
  return era * 146097L + doe - 719468L
}

/** The ISO-8601 parser its callers name: [parseIso8601] is its one entry point. */
object Iso8601Parser {
  /**
   * Parses many ISO-8601 timestamp variants into epoch milliseconds (UTC) without java.time.
   * Supports:
   * - 'T' or 't' date-time separator
   * - 'Z'(or lowercase 'z') or numeric offsets (+hh:mm[:ss] / -hh:mm[:ss])
   * - Optional seconds and fractional seconds of one to nine digits; only the first 3 digits are
   *   used as milliseconds
   * - Leap seconds: second = 60 is allowed only at 23:59:60[.fraction] (treated as 23:59:59.FFF)
   * - Midnight rollover using 24:00:00[.fraction] with an all-zero fraction
   *
   * Rejects out-of-range fields and forms without Z or offset (e.g. 2024-01-02T03 or
   * 2024-01T00:00).
   *
   * @param s Input timestamp string.
   * @return Epoch milliseconds (UTC) or null if invalid.
   */
  fun parseIso8601(s: String): Long? {
    val m = isoRegex.matchEntire(s) ?: return null
    val groupValues = m.groupValues
    // Destructuring covers only groups 1 to 8, so the offset groups are read from groupValues by
    // index below.
    val (yStr, moStr, dStr, hhStr, miStr, ssStr, fracStr, zero) = m.destructured
    val y = yStr.toInt()
    val mo = moStr.toInt()
    val d = dStr.toInt()
    val hh = hhStr.toInt()
    val mi = miStr.toInt()
    val ss = if (ssStr.isEmpty()) "0" else ssStr
    var ssVal = ss.toInt()

    if (mo !in 1..12) return null
    val dim = daysInMonth(y, mo)
    if (d !in 1..dim) return null
    if (mi > 59) return null

    val leap = hh == 24
    if (hh > 23 && hh != 24) return null

    // Strict midnight 24:00:00[.fraction]
    // Reject combos with minutes != 0 or seconds/seconds fraction != 0
    if (leap) {
      // 24:00 needs the seconds written as exactly 00, and any fraction must be all zeros.
      if (!(mi == 0 && groupValues[6] == "00" && groupValues[7].all { it == '0' })) return null
    } else {
      // Allow leap second ONLY at 23:59:60, counted as 23:59:59
      if (ssVal == 60) {
        if (hh != 23 || mi != 59) return null
        ssVal = 59
      } else if (ssVal > 59) {
        return null
      }
    }

    // Fraction "5" becomes "500", giving 500 ms, while "123456" becomes "123"; extra digits are
    // dropped, not rounded.
    val fractionDigits = fracStr.padEnd(3, '0').take(3)
    val ms = (fractionDigits.ifEmpty { "0" }).toInt()

    var offsetSec = 0
    if (zero.isEmpty()) {
      val oh = groupValues[10].toInt()
      val om = groupValues[11].toInt()
      val os = groupValues[12]
      val osVal = (if (os.isEmpty()) "0" else os).toInt()
      if (oh > 18 || om > 59 || osVal > 59) return null
      // The offset is subtracted below, so 10:00+02:00 maps to 08:00Z.
      offsetSec = (oh * 3600 + om * 60 + osVal) * (if (groupValues[9] == "-") -1 else 1)
      // Hours up to 18 pass the check above, but +18:30 is still rejected here.
      if (offsetSec !in -18 * 3600..18 * 3600) return null
    }

    val seconds: Long =
      if (leap) {
        // 24:00 is the start of the next day, so the time of day becomes one extra whole day.
        val days = daysFromCivil(y, mo, d)
        (days + 1L) * 86_400L - offsetSec
      } else {
        val days = daysFromCivil(y, mo, d)
        days * 86_400L + hh * 3_600L + mi * 60L + ssVal - offsetSec
      }

    return seconds * 1_000L + ms
  }
}
