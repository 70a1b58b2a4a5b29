package com.dalnodor.internal.chart

import com.dalnodor.internal.chart.model.{DataModel, DataModelFrequency}
import com.dalnodor.internal.chart.model.DataModel.DataSet
import simplefx.core._

import scala.collection.immutable

/**
 * One line (or area) of a chart. getter reads the points of the series stored under
 * name + "_" + identifier at a frequency; reading it inside a binding makes the binding follow the
 * data.
 *
 * Equality is identity: charts memoize per series.
 */
class ChartSeries(val name: String,
                  val tooltip: String,
                  val identifier: String,
                  getter: (DataModelFrequency, String) => DataModel.DataSet) {

  val dataKey: String = name + "_" + identifier

  /**
   * The points at freq. A frequency or key the model does not have (yet) gives no points.
   */
  def getData(freq: DataModelFrequency): DataSet = {
    try getter(freq, dataKey)
    catch {
      case _: NoSuchElementException => immutable.SortedMap.empty[Time, Double]
    }
  }

  override def toString = s"ChartSeries($dataKey)"
}
