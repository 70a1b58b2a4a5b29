package com.dalnodor.internal.chart.model

import java.text.SimpleDateFormat

import simplefx.all._
import simplefx.experimental._

/**
	* Predefined frequencies and their keys used for import and export
	*/
object DataModelFrequency {

	/**
	 * Points per time span, so tickRate is timeSpan divided by this: 1 min / 180 ≈ 333 ms, 1 hour
	 * / 180 = 20 s.
	 */
	val values = 180

	val REALTIME      = new DataModelFrequency("1 min", 1.m / values, 1.m, new SimpleDateFormat("mm:ss"), duration = true)
	val QUARTER_HOUR  = new DataModelFrequency("15 min", hour / 4 / values, hour / 4, new SimpleDateFormat("mm:ss"), duration = true)
	val HOUR          = new DataModelFrequency("1 hour", hour / values, hour, new SimpleDateFormat("HH:mm"), duration = false)
	val THREE_HOUR    = new DataModelFrequency("3 hours", (3 * hour) / values, 3 * hour, new SimpleDateFormat("HH:mm"), duration = false)
	val DAY           = new DataModelFrequency("Day", day / values, 1 * day, new SimpleDateFormat("HH:mm"), duration = false)
	val WEEK          = new DataModelFrequency("Week", week / values, 1 * week, new SimpleDateFormat("dd.MM"), duration = false)
	val MONTH         = new DataModelFrequency("Month", month / values, 1 * month, new SimpleDateFormat("dd.MM"), duration = false)

	/**
	 * These keys are the JSON keys. Renaming one makes files written earlier drop that frequency
	 * on import. A frequency not listed here makes export fail.
	 */
	val defaultValues = Map("RT" -> REALTIME,
		"QH" -> QUARTER_HOUR,
		"H"  -> HOUR,
		"TH" -> THREE_HOUR,
		"D"  -> DAY,
		"W"  -> WEEK,
		"M"  -> MONTH)

}

/**
	* Case class for the selection of the frequency
	*
	* When a new frequency is at hand, always add it to "DataModelFrequency.defaultValues", otherwise it won't be imported correctly
	*/
case class DataModelFrequency(name: String, tickRate: Time, timeSpan: Time, dateFormat: SimpleDateFormat, duration: Boolean) {
	override def toString() = name
}
