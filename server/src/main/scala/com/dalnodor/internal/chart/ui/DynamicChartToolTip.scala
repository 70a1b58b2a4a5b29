package com.dalnodor.internal.chart.ui

import javafx.scene.control.Tooltip

/**
 * Tooltip for a chart's title and subtitle, and for legend entries.
 */
class DynamicChartToolTip(text: String) extends Tooltip(text) {
  getStyleClass.add("chart-tooltip")
  setWrapText(true)
  setMaxWidth(400.0)
}
