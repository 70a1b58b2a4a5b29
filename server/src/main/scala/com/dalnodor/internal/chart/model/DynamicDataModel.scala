package com.dalnodor.internal.chart.model

import com.dalnodor.internal.chart.ChartSeries
import org.slf4j.LoggerFactory
import simplefx.core._

import scala.collection.immutable.SortedMap
import DataModel.DataSet
import DynamicDataModel._

/**
 * A DynamicDataModel is a DataModel that is constantly updating itself with values from the watched "observedValues"
 *     (e.g. tps values)
 * @param frequencies A list of frequencies that define how the number of Values ("data points") saved per
 *                    DataModelFrequency (e.g. one DataSet keeps all values with for a duration of 1h, another DataSet
 *                    keeps all values for a length of 24h, etc.)
 */

class DynamicDataModel(val frequencies: List[DataModelFrequency]) extends DataModel(frequencies) {

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  val save_frequency = 60.s

  // contains values that are being monitored (e.g. tps)
  @Bind var observedValues: Map[String, () => Double] = Map()

  @Bind override var data: Map[DataModelFrequency, B[Map[String, DataSet]]] =
    frequencies.map(_ -> Bindable[Map[String, DataSet]](Map())).toMap

  /**
   * This Method gathers new data from the observed values ("observedValues"),
   *     which it will then add to the DataSets of the given (lowest tier) frequency
   */
  private def getNewValues(freq: DataModelFrequency): Unit = {
    val map: B[Map[String, DataSet]] = data(freq)
    val tickRate = freq.tickRate
    val timeSpan = freq.timeSpan
    val ts = time
    observedValues.foreach({
      case (k, v) =>
        val value = v()
        // A NaN reading adds no point for this tick; it is only logged.
        if(!value.isNaN) {
          if (map.contains(k)) {
            // Keeps points from timeSpan plus two tickRates back up to ts (excluded), then adds
            // ts, so older points drop off. With timeSpan 3600s and tickRate 10s, about 3620s of
            // history stays.
            val tempMap: DataSet = map(k).rangeImpl(Some(ts - timeSpan - (2 * tickRate)), Some(ts)) + (ts -> value)
            data(freq) := map.v + (k -> tempMap)
          }
          else
            data(freq) := map.v + (k -> SortedMap(ts -> value))
        }
        else
          logger.warn(k + " was NaN")
    })
  }

  /**
   * computes and adds the value for the previous tickRate of this freq,
   *     gathered by the previous smaller freq
   */
  private def computeLastTimeFrame(freq: DataModelFrequency, prevFreq: DataModelFrequency) = {
    val map: B[Map[String, DataSet]] = data(freq)
    val dataMap: B[Map[String, DataSet]] = data(prevFreq)
    val tickRate = freq.tickRate
    val timeSpan = freq.timeSpan
    val ts = time

    def average(values: List[Double]) = {
      if(values.isEmpty)
        0.0
      else
        values.sum / values.length
    }

    observedValues.keySet.foreach(k => {
      // Averages the lower tier's points in [ts - tickRate, ts). A missing key or an empty window
      // gives 0.0.
      val value: Double = if(dataMap.contains(k)) average(dataMap(k).rangeImpl(Some(ts - tickRate), Some(ts)).values.toList) else 0.0
      if (map.contains(k)){
        // Unlike sampling, the upper bound is open, so points at or after ts stay before ts is
        // added.
        val tempMap: DataSet = map(k).rangeImpl(Some(ts - timeSpan - (2 * tickRate)), None) + (ts -> value)
        data(freq) := map.v + (k -> tempMap)
      }
      else
        data(freq) := map.v + (k -> SortedMap(ts -> value))
    })
  }

  /**
   * Once this freq.tickRate is due, we will compute the last tickRate
   */
  private def initializeValueMonitoring(freq: DataModelFrequency, prevFreq: DataModelFrequency) = {
    every(freq.tickRate) --> computeLastTimeFrame(freq, prevFreq)
  }

  /**
   * add this name to observedValues, as well as initialize all Maps across all DataModelFrequencies
   */
  def registerValueForMonitoring(name: String, valueFunc: () => Double): Unit = {
    // A name that is already registered is ignored, so the first valueFunc for it wins.
    if(!observedValues.contains(name)) {
      observedValues := observedValues + (name -> valueFunc)
      initMaps(name)
    }
  }

  onceWhen(!observedValues.isEmpty) --> logger.info("Started Monitoring chart data...")

  /**
   * make sure each chart has all needed DataSets
   */
  def initMaps(name: String): Unit = {
    // for each frequency, if there isn't currently a dataSet with name create one
    frequencies.foreach(f => if(!data(f).get.contains(name)) data(f) := data(f).v + (name -> SortedMap[Time, Double]()))
  }

  override def addChartSeries(valueFunc: () => Double, name: String, tooltip: String, identifier: String): ChartSeries = {
    // The key joins name and identifier, so each pair is sampled once.
    registerValueForMonitoring(name + "_" + identifier, valueFunc)
    new ChartSeries(name, tooltip, identifier, (freq, key) => data(freq)(key))
  }

  override def start: Unit = {
    // Import runs before autosave starts, so the saved file is read before any export writes to
    // it.
    imExporter.importData(save_filepath)
    startAutoSave()
    startValueMonitoring()
  }

  /**
   * Loads saved data without autosave or sampling, and returns importData's result.
   */
  def startPaused: Boolean = {
    imExporter.importData(save_filepath)
  }

  def startAutoSave() = every(save_frequency) --> imExporter.exportData(save_filepath)

  /**
   * start monitoring loop
   */
  def startValueMonitoring() = {
    every(frequencies.head.tickRate) --> getNewValues(frequencies.head)
    // Pairs each frequency with the one before it, e.g. List(a, b, c) gives (b, a) and (c, b). The
    // list must go from the finest tier to the coarsest.
    frequencies.tail.zip(frequencies).foreach{ case (freq, prevFreq) => {
      initializeValueMonitoring(freq, prevFreq)
    }}
  }

}

object DynamicDataModel {
  val sep = java.io.File.separator
  // where at the data will be saved / imported from
  val save_filepath = "." + sep + "logs" + sep + "statistics" + sep + "stat_data.chart"
}
