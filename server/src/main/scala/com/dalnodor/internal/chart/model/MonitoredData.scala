/*
 * Feeds server monitoring metrics into one shared dynamic data model for charts. Each series is
 * registered with a sampling closure and a group key, and the stacked wrappers split instances or
 * views by application name. The `start` method begins sampling either live or paused, and the
 * bound values at the end supply the connection series.
 */
package com.dalnodor.internal.chart.model

import simplefx.all._
import com.dalnodor.internal.stats.{InstanceInfo, ServerInfo, ViewInfo}
import com.dalnodor.internal.chart.StackedChartSeriesWrapper
import com.dalnodor.meta.gc.GCInfo

object MonitoredData {

  /**
   * Frequencies are passed in ascending order of time span.
   */
  val dataModel = new DynamicDataModel(DataModelFrequency.defaultValues.values.toList.sortWith(_.timeSpan < _.timeSpan))

  //percent
  val ramCpuSeries = List(
      dataModel.addChartSeries(() => GCInfo.usedMemoryPercent * 100, "RAM", "RAM usage", "RAMCPU"),
      dataModel.addChartSeries(() => GCInfo.fxCPU * 100, "fxCPU", "CPU usage of the JavaFx thread", "RAMCPU")
  )
  
  val memorySeries = List(
      //KB
      dataModel.addChartSeries(() => GCInfo.usedNonHeapMemory / 1024, "Used Non-Heap Memory", "Non-Heap RAM usage", "Mem"),
      dataModel.addChartSeries(() => GCInfo.committedNonHeapMemory / 1024, "Committed Non-Heap Memory", "Non-Heap RAM usage", "Mem"),
      dataModel.addChartSeries(() => GCInfo.usedMemory / 1024, "Heap Memory", "Heap RAM usage", "Mem"),
      dataModel.addChartSeries(() => GCInfo.freeSystemMemory / 1024, "Free System Memory", "OS RAM usage", "Mem")
  )
  
  /**
   * The closures read the bound values defined at the end of the object, so each value is taken
   * when the model samples rather than when the series is registered.
   */
  val frameJitterLatencySeries = List(    
      dataModel.addChartSeries(() => frameLength, "Frame length", "The length of a frame", "ConnectionInfo"),
      dataModel.addChartSeries(() => jitter, "Jitter", "The jitter", "ConnectionInfo"),
      dataModel.addChartSeries(() => latency, "Latency", "The latency", "ConnectionInfo")
  )

  /**
   * The Double ascription turns the integer counts into chart values.
   */
  val appsInfoSeries = List(
    dataModel.addChartSeries(() => ServerInfo.viewsCreated: Double, "Views created", "Count of created views", "AppsInfo"),
    dataModel.addChartSeries(() => ServerInfo.activeViewsCount: Double, "Views active", "Count of active views", "AppsInfo"),
    dataModel.addChartSeries(() => ServerInfo.activeWindowsCount: Double, "Windows open", "Count of active windows", "AppsInfo")
   )

  val instanceSeries = new StackedChartSeriesWrapper[InstanceInfo](
        "Instances of app currently running on the server", "Instances",
        ServerInfo.activeInstances, (_.applicationName),  _.size.toDouble)(dataModel)

  /**
   * Same grouping as the series above, but it counts only instances whose `afk` flag is false.
   */
  val instanceUserActiveSeries = new StackedChartSeriesWrapper[InstanceInfo](
        "Instances of app with active users currently running on the server", "InstancesUserActive",
        ServerInfo.activeInstances, (_.applicationName),  _.filter{!_.afk}.size.toDouble)(dataModel)

  /**
   * Sums `dataSentSecond` over each application's views and divides by 1024.
   */
  val dataUsageSeries = new StackedChartSeriesWrapper[ViewInfo](
        "Datatraffic used by app", "DataUsage",
        ServerInfo.activeViews, (_.instance.applicationName), _.map{_.dataSentSecond}.sum/1024)(dataModel)

  def average(l: List[Double]): Double = {
    // An empty list returns 0 rather than 0/0, which would be NaN.
    if (l.isEmpty) return 0;
    else {
      // For example, List(2.0, 4.0) gives 6.0 / 2 = 3.0.
      return l.sum / l.size;
    }
  }

  def start(live: Boolean): Unit = {
    if (live) {
      dataModel.start;
    } else {
      dataModel.startPaused;
    }
  }
  
  
 
  /**
   * The time delta is divided by millisecond, so the result is in milliseconds.
   */
  @Bind val frameLength: Double = <-- (Δ(time) / millisecond)
  /**
   * With no views, `average` returns 0.
   */
  @Bind val jitter: Double = <-- (average(ServerInfo.views.map{ v => v.averageJitter / millisecond }))
  @Bind val latency: Double = <-- (average(ServerInfo.views.map{ v => v.averageLatency / millisecond }))

}
