package com.dalnodor.internal.chart.ui

import com.dalnodor.internal.chart.DynamicLineChart
import com.dalnodor.internal.chart.model.DataModelFrequency
import javafx.geometry.{Insets, Pos}
import javafx.scene.control.{ChoiceBox, Label, ToggleButton}
import javafx.scene.layout.HBox

import simplefx.core._

/**
 * The controls under a chart: the time span (the chart's frequency) and a toggle for freezing the
 * chart. Both follow the chart too. left and right are the margins left and right of the plot
 * area, so the controls line up with it.
 */
class DynamicChartControls(chart: DynamicLineChart, left: => Double, right: => Double) extends HBox {

  getStyleClass.add("chart-controls")
  setSpacing(10.0)
  setAlignment(Pos.CENTER_LEFT)

  @Bind val plotMargins: Insets = <--(new Insets(5.0, math.max(0.0, right), 5.0, math.max(0.0, left)))
  plotMarginsBindable --> { margins => setPadding(margins) }

  val frequencyChoice = new ChoiceBox[DataModelFrequency]()
  frequencyChoice.getItems.setAll(DataModelFrequency.defaultValues.values.toList.sortWith(_.timeSpan < _.timeSpan): _*)
  chart.frequencyBindable --> { frequency => frequencyChoice.setValue(frequency) }
  frequencyChoice.valueProperty.addListener((_, _, frequency) => if (frequency != null) chart.frequency = frequency)

  val freezeToggle = new ToggleButton("Freeze")
  chart.freezeBindable --> { freeze => freezeToggle.setSelected(freeze) }
  freezeToggle.selectedProperty.addListener((_, _, selected) => chart.freeze = selected)

  val frequencyLabel = new Label("Time span")
  frequencyLabel.getStyleClass.add("chart-text")

  getChildren.addAll(frequencyLabel, frequencyChoice, freezeToggle)
}
