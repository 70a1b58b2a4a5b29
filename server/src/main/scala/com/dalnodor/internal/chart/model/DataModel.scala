package com.dalnodor.internal.chart.model

import com.dalnodor.internal.chart.ChartSeries
import simplefx.core._

import scala.collection.immutable

import DataModel._

/**
 * Time series for the statistics charts, one map of series (by key) per frequency.
 *
 * The subclasses supply data (with @Bind override var, which overrides data, data_= and
 * dataBindable), start and addChartSeries. frequencies is not kept here: DynamicDataModel has
 * its own val of that name.
 */
abstract class DataModel(frequencies: List[DataModelFrequency]) {

  def dataBindable: B[DataType]
  def data: DataType
  def data_=(value: DataType): Unit

  /**
   * Imports and exports data as JSON files.
   */
  lazy val imExporter = new ChartJSONImExporter(this)

  def start: Unit

  /**
   * Returns a series named name. A model that samples calls valueFunc once per tick of its finest
   * frequency; the series is kept under the key name + "_" + identifier.
   */
  def addChartSeries(valueFunc: () => Double, name: String, tooltip: String, identifier: String): ChartSeries
}

object DataModel {

  /**
   * The points of one series at one frequency, in time order.
   */
  type DataSet = immutable.SortedMap[Time, Double]

  /**
   * Per frequency, the series by key.
   */
  type DataType = Map[DataModelFrequency, B[Map[String, DataSet]]]
}
