package com.dalnodor.internal.chart.ui

import com.dalnodor.internal.chart.ChartSeries
import javafx.geometry.{Insets, Pos}
import javafx.scene.control.{Label, Tooltip}
import javafx.scene.layout.{HBox, VBox}
import javafx.scene.paint.Color
import javafx.scene.shape.Rectangle

import simplefx.core._

/**
 * The legend of a chart: one row per series, a swatch in the series' color and its name, with
 * the series' tooltip. series and colors are re-read whenever they change (colors(i) belongs to
 * series(i)).
 */
class DynamicChartLegend(series: => List[ChartSeries], colors: => List[Color]) extends VBox {

  getStyleClass.add("chart-legend")
  setSpacing(4.0)
  setPadding(new Insets(10.0))
  setAlignment(Pos.CENTER_LEFT)

  this.childrenBindable <-- series.zip(colors).map { case (s, c) => entry(s, c) }

  def entry(s: ChartSeries, color: Color): HBox = {
    val name = new Label(s.name)
    name.getStyleClass.add("chart-legend-text")
    val row = new HBox(6.0, new Rectangle(12.0, 12.0, color), name)
    row.setAlignment(Pos.CENTER_LEFT)
    if (!s.tooltip.isEmpty) {
      Tooltip.install(row, new DynamicChartToolTip(s.tooltip))
    }
    row
  }
}
