/*
 * Holds chart data that is loaded only from the given file when start runs, with nothing sampled
 * afterwards; chart series read it per frequency and key.
 */
package com.dalnodor.internal.chart.model

import com.dalnodor.internal.chart.ChartSeries
import com.dalnodor.internal.chart.model.DataModel.DataSet
import simplefx.core._

class StaticDataModel(filepath: String, frequencies: List[DataModelFrequency]) extends DataModel(frequencies) {

  @Bind override var data: Map[DataModelFrequency, B[Map[String, DataSet]]] =
    frequencies.map(_ -> Bindable[Map[String, DataSet]](Map())).toMap

  override def start: Unit = {
    imExporter.importData(filepath)
  }

  /**
   * The value function is never called, so each series shows only what start imported.
   */
  override def addChartSeries(valueFunc: () => Double, name: String, identifier: String, tooltip: String): ChartSeries = {
    new ChartSeries(name, tooltip, identifier, (freq, key) => data(freq)(key))
  }

}
