/*
 * Builds a line chart of `MonitoredData.ramCpuSeries`, sampled at the REALTIME frequency, and
 * shows it as the root of an 800 by 600 scene.
 */
package com.dalnodor.example

import javafx.application.Application
import javafx.scene.Scene
import javafx.stage.Stage
import com.dalnodor.internal.chart.DynamicLineChart
import com.dalnodor.internal.chart.model.{DataModelFrequency, MonitoredData}

/** The server's RAM and CPU use, as sampled by MonitoredData. */
class ChartApp extends Application {
  def start(stage: Stage): Unit = {
    // The two strings before the axis label feed the chart's heading, and `stacked = false` draws
    // the series as separate lines instead of adding them on top of each other.
    val chart = new DynamicLineChart("RAM and CPU", "of the server", "usage in percent", stacked = false,
      MonitoredData.ramCpuSeries, DataModelFrequency.REALTIME)
    stage.setScene(new Scene(chart, 800, 600))
    stage.show()
  }
}
