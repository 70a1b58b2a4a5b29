package com.dalnodor.internal.chart

import com.dalnodor.internal.chart.model.DataModel
import simplefx.core._

/**
 * Per-application series for a stacked chart. items (re-read on every use) are grouped by
 * groupKey, e.g. the application name; each group gets its own ChartSeries in dataModel, named
 * after the group, whose value is aggregate of the group's items at each sample. A group that
 * disappears keeps its series, which then samples aggregate(Nil).
 *
 * title becomes part of each series' tooltip; identifier is the series' identifier, so the key
 * of a group's data is group + "_" + identifier.
 */
class StackedChartSeriesWrapper[T](title: String,
                                   identifier: String,
                                   items: => List[T],
                                   groupKey: T => String,
                                   aggregate: List[T] => Double)(dataModel: DataModel) {

  /**
   * One series per group seen so far, in the order the groups appeared. Meant as the data of a
   * stacked DynamicLineChart.
   */
  @Bind var series: List[ChartSeries] = Nil

  /**
   * The groups of the current items.
   */
  @Bind val groups: List[String] = <--(items.map(groupKey).filter(_ != null).distinct)

  /**
   * The same series with their groups, kept outside the bindables so the handler below reads no
   * bindable but groups.
   */
  private var known = List.empty[(String, ChartSeries)]

  private def groupValue(group: String): Double = aggregate(items.filter(groupKey(_) == group))

  groupsBindable --> { current =>
    val added = current.filterNot(group => known.exists(_._1 == group)).map { group =>
      group -> dataModel.addChartSeries(() => groupValue(group), group, title + ": " + group, identifier)
    }
    if (added.nonEmpty) {
      known = known ++ added
      series = known.map(_._2)
    }
  }
}
