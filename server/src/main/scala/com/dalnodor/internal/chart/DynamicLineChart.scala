/*
 * Draws a time-series chart in JavaFX with a grid, axis labels, a legend and controls, and every
 * position is bound to the pane's size so the layout recomputes on resize. The plot margins, the
 * time bounds and upperBound feed the four coordinate conversion methods, which the series shapes
 * and the overlay circles both use. While freeze is set, basedOnFreeze and the point bindings
 * return their previous values, so the drawing stops moving. Pressing the primary button inside
 * the plot adds red circles and a tooltip grid showing each series' point nearest the mouse. Each
 * series is wrapped once, through a memoized implicit conversion, which gives it a fixed id, color
 * and shape.
 */
package com.dalnodor.internal.chart

import java.text.SimpleDateFormat

import com.dalnodor.internal.chart.model.DataModelFrequency
import com.dalnodor.internal.chart.ui.{DynamicChartControls, DynamicChartLegend, DynamicChartToolTip}
import javafx.scene.control.{Label, Tooltip}
import javafx.scene.layout.BorderPane
import javafx.scene.paint.Color
import javafx.scene.shape.{Line, Polygon, Polyline, Rectangle}
import javafx.scene.text.Text
import javafx.scene.{Cursor, Group}

import simplefx.all._
import simplefx.core._
import simplefx.experimental._
import simplefx.util.Predef.memoize

import scala.collection.{immutable, mutable}

class DynamicLineChart(title: String,
                       subTitle: String,
                       tooltip: String,
                       stacked: Boolean,
                       initData: => List[ChartSeries],
                       initFrequency: DataModelFrequency,
                       line: Boolean = false) extends StackPane {

  lazy val logger = org.slf4j.LoggerFactory.getLogger(this.getClass.getName)

  // keeps the previous value while the chart is frozen
  def basedOnFreeze[A](expr: => A): B[A] = {
    // The binding reads freeze on every evaluation, so frozen values can be released by clearing
    // freeze.
    val bind = Bindable(expr)
    bind <-- { if (freeze) prev(bind.get) else expr }
    bind
  }

  mousePosition
  minHeightProp = 500.0
  minWidthProp = 500.0
  // The content pane is added before the overlay pane so that the overlay is drawn on top of it.
  childrenBindable <++ (chartContentPane)
  childrenBindable <++ (overlayPane)

  /**
   * The golden ratio, which createColor uses to spread the hues of successive series.
   */
  val goldenCut: Double = (1.0 + Math.sqrt(5.0)) / 2.0
  val dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")

  @Bind var frequency = initFrequency

  @Bind var freeze = false

  @Bind var data: List[ChartSeries] = <--(initData)
  /**
   * Keeps only series whose values at the current frequency sum above zero, so series without data
   * drop out of the legend and the drawing.
   */
  @Bind var filteredData = basedOnFreeze(data.filter(_.getData(frequency).values.sum > 0))
  @Bind val legend = new DynamicChartLegend(
    filteredData,
    filteredData.map(_.color)
  )
  @Bind val control = new DynamicChartControls(
    this,
    left,
    chartPane.widthProp - right
  )

  @Bind val chartContentPane = new BorderPane
  @Bind val overlayPane = new Pane { pickOnBounds = false }
  @Bind val chartPane = new Pane {
    def inside: Boolean = {
      val x = mousePosition._1
      val y = mousePosition._2
      x > left && x < right && y > top && y < bottom
    }

    when(mousePressed(MouseButton.PRIMARY) && inside) ==> {
      this.childrenBindable <++ (Overlay.circlesGroup)
      overlayPane <++ (Overlay.OverlayTooltip)
    }
    cursorBindable <-- Cursor.CROSSHAIR
  }

  @Bind val lines = <--{
    val ret = filteredData.map(_.polygon)
    if (ret.isEmpty) {
      logger.info(s"$title: No Lines to draw...")
    }
    ret
  }

  @Bind var timeSpan = <--(frequency.timeSpan)
  @Bind var tickRate = <--(frequency.tickRate)

  /**
   * Takes each series' mean times 1.5, summed when stacked and otherwise the largest, then raises
   * it to the next multiple of upperBoundHelper's step. Example, not stacked, mean 40: max 60,
   * step 10, result 60 + (10 - 0) = 70, so an exact multiple still gains a full step. With no
   * data, max 0 gives 10.
   */
  @Bind var upperBound: Double = <--{
    var max: Double = 0
    if (!filteredData.isEmpty) {
      filteredData.foreach(d => {
        if (!d.getData(frequency).isEmpty) {
          val dat = d.getData(frequency).valuesIterator.toList
          if (stacked) {
            max = max + dat.sum / dat.size * 1.5
          } else {
            val newMax = dat.sum / dat.size * 1.5
            if (newMax > max) {
              max = newMax
            }
          }
        }
      })
    }
    val tick = upperBoundHelper(max)
    max + (tick - max % tick)
  }

  /**
   * The step comes from the decimal exponent of x. Any x below 10 gives 10. Otherwise pot is
   * 10^exp, and it is halved when the leading digit is below 5. Example: 340 gives exp 2, pot 100
   * and mul 3, so the step is 50 and upperBound becomes 350.
   */
  def upperBoundHelper(x: Double): Double = {
    val exp = (Math.log(x) / Math.log(10)).toInt
    if (exp < 1) {
      10d
    } else {
      val pot = Math.pow(10, exp)
      val mul = (x - x % pot) / pot
      if (mul < 5) pot / 2 else pot
    }
  }

  @Bind var lowerBound: Double = 0d
  @Bind val leftBound: Time = basedOnFreeze(time - timeSpan)
  /**
   * The current time rounded down to a whole tick.
   */
  @Bind var rightBound: Time = basedOnFreeze((time - time % tickRate))

  /**
   * The plot area is fixed fractions of the pane, which leaves room for the titles above and the
   * labels below and to the left.
   */
  @Bind var top: Double = <--(chartPane.heightProp * .16)
  @Bind var bottom: Double = <--(chartPane.heightProp * .925)
  @Bind var left: Double = <--(chartPane.widthProp * .08)
  @Bind var right: Double = <--(chartPane.widthProp * .95)

  @Bind var chartHeight = <--(bottom - top)
  @Bind var chartWidth = <--(right - left)

  /**
   * For example, a span of 60 ticks across 600 pixels gives 10 pixels per tick, and sizingFactor
   * converts values to pixels in the same way.
   */
  @Bind var widthInDataPoints = <--(timeSpan / tickRate)
  @Bind var distPerTick: Double = <--(chartWidth / widthInDataPoints)
  @Bind var sizingFactor = <--(chartHeight / upperBound)

  // follows the left bound once per second while the window is showing
  @Bind var offset = {
    @Bind var offset = 0.0
    when(this.scene != null && this.scene.window != null && this.scene.window.showing) ==> {
      every(1.s) --> {
        offsetBindable := timeToPointOnXAxis(leftBound)
      }
    }
    offsetBindable
  }

  /**
   * This gives an absolute x that does not start at left, so the callers subtract leftBound's
   * position. pointToTimeOnXAxis instead expects a pane x and adds left and leftBound back.
   */
  def timeToPointOnXAxis(t: Time) = t / tickRate * distPerTick
  def pointToTimeOnXAxis(x: Double) = (x - left) / distPerTick * tickRate + leftBound
  /**
   * Larger values map higher up the pane: with bottom 500 and sizingFactor 4, the value 25 maps to
   * y 400.
   */
  def doubleToPointOnYAxis(d: Double) = bottom - (d * sizingFactor)
  def pointToDoubleOnYAxis(y: Double) = (bottom - y) / sizingFactor

  /**
   * Consecutive ids differ in hue by 360/φ, about 222.5 degrees, so neighbouring series stay
   * distinct. Stacked areas are opaque, while overlapping areas are translucent so that each one
   * shows through.
   */
  def createColor(i: Int): Color = {
    val opacity = if (stacked) 1.0 else 0.4
    Color.hsb(i * (1 / goldenCut) * 360, 0.8, 0.8, opacity)
  }

  /**
   * For example, round(2, 2.345) gives 2.35.
   */
  def round(scale: Int, d: Double): Double = {
    BigDecimal(d).setScale(scale, BigDecimal.RoundingMode.HALF_UP).toDouble
  }

  /**
   * The font grows with the pane: base 3.5 on a 600 by 600 pane gives 3.5 + 1200/150 = 11.5px.
   */
  class ChartText(fontSize: Double, textAlignmentValue: TextAlignment) extends Text {
    x = 0
    textAlignment = textAlignmentValue
    styleBindable <-- {
      val size = fontSize + (chartPane.widthProp + chartPane.heightProp) / 150
      s"-fx-font-size: ${size}px;"
    }
    getStyleClass.add("chart-text")
  }

  val titleText = new ChartText(14.0, TextAlignment.CENTER) {
    yBindable <-- DynamicLineChart.this.heightProp * .07
    wrappingWidthBindable <-- chartPane.widthProp
    textBindable <-- title
    getStyleClass.add("chart-text-headline")
  }

  val subTitleText = new ChartText(7.0, TextAlignment.CENTER) {
    yBindable <-- DynamicLineChart.this.heightProp * .11
    wrappingWidthBindable <-- chartPane.widthProp
    textBindable <-- subTitle
  }

  /**
   * A posScale of 0 is the top and shows upperBound, and 1 is the bottom and shows 0. With
   * upperBound 70, posScale 0.2 shows 56.
   */
  def yAxisText(posScale: Double) = new ChartText(3.5, TextAlignment.RIGHT) {
    yBindable <-- top + posScale * chartHeight + chartPane.heightProp / 150
    wrappingWidthBindable <-- left - chartPane.widthProp / 50
    textBindable <-- (upperBound - upperBound * posScale).toInt.toString
  }

  /**
   * Duration frequencies show the time back from now as a negative offset, and the others show an
   * absolute date.
   */
  def xAxisText(posScale: Double) = new ChartText(3.5, TextAlignment.CENTER) {
    xBindable <-- left + posScale * chartWidth
    yBindable <-- bottom + chartHeight * .075
    // chartWidth is read so the centering is recomputed on resize
    translateXBindable <-- {
      chartWidth
      -(getLayoutBounds.getWidth / 2)
    }
    textBindable <-- (if (frequency.duration)
      "-" + frequency.dateFormat.format(
        (timeSpan * (1 - posScale)).toDate)
    else
      frequency.dateFormat.format((time - timeSpan * (1 - posScale)).toDate)
    )
  }

  // An empty tooltip string installs no tooltip.
  if (!tooltip.isEmpty) {
    val headlinesToolTip = new DynamicChartToolTip(tooltip)
    Tooltip.install(titleText, headlinesToolTip)
    Tooltip.install(subTitleText, headlinesToolTip)
  }

  // background and grid
  chartPane.childrenBindable <++ (new Group {
    this.childrenBindable <++ (new Rectangle {
      xBindable <-- left
      yBindable <-- top
      widthBindable <-- chartWidth
      heightBindable <-- chartHeight
      getStyleClass.add("chart-background")
    })
    // Of the 51 steps, each fifth step draws full grid lines across the plot, and each tenth also
    // adds the labels 0, 0.2 up to 1. The remaining steps draw 5px ticks at the axes.
    for (i <- 0 to 50) {
      if (i % 5 == 0) {
        if (i % 10 == 0) {
          this.childrenBindable <++ (yAxisText(i / 50.0))
          this.childrenBindable <++ (xAxisText(i / 50.0))
        }
        this.childrenBindable <++ (new Line {
          startXBindable <-- left - 10
          startYBindable <-- bottom - i * (chartHeight / 50)
          endXBindable <-- right
          endYBindable <-- bottom - i * (chartHeight / 50)
          strokeWidth = 0.8
          getStyleClass.add("chart-line")
        })
        this.childrenBindable <++ (new Line {
          startXBindable <-- right - i * (chartWidth / 50)
          startYBindable <-- bottom + 10
          endXBindable <-- right - i * (chartWidth / 50)
          endYBindable <-- top
          strokeWidth = 0.8
          getStyleClass.add("chart-line")
        })
      } else {
        this.childrenBindable <++ (new Line {
          startXBindable <-- left - 5
          startYBindable <-- bottom - i * (chartHeight / 50)
          endXBindable <-- left
          endYBindable <-- bottom - i * (chartHeight / 50)
          strokeWidth = 0.8
          getStyleClass.add("chart-line")
        })
        this.childrenBindable <++ (new Line {
          startXBindable <-- left + i * (chartWidth / 50)
          startYBindable <-- bottom + 5
          endXBindable <-- left + i * (chartWidth / 50)
          endYBindable <-- bottom
          strokeWidth = 0.8
          getStyleClass.add("chart-line")
        })
      }
    }
  })

  chartPane.childrenBindable <++ (new Group {
    // Reversed so that the first series is added last and is drawn over the later series.
    childrenBindable <-- lines.reverse
  })

  // Overlay content for titles, keeping them always on top
  chartPane.childrenBindable <++ (new Group {
    this.childrenBindable <++ (subTitleText)
    this.childrenBindable <++ (titleText)
  })

  chartContentPane.setCenter(chartPane)
  chartContentPane.setRight(legend)
  chartContentPane.setBottom(control)

  /**
   * Starts at -1 so that the first id handed out is 0, and each call hands out the next id.
   */
  private var getIDCounter = -1
  def getID = {
    getIDCounter = getIDCounter + 1
    getIDCounter
  }

  object Overlay {
    /**
     * The mouse x is converted to a time, and the search window spans one tick on each side of it.
     */
    def timeOnXAxis = pointToTimeOnXAxis(chartPane.mousePosition._1)
    def timeLeft = timeOnXAxis - tickRate
    def timeRight = timeOnXAxis + tickRate
    var labelText = ""

    /**
     * Circles without a key have no data point near the mouse and are left out.
     */
    @Bind val circles: List[OverlayCircle] = <--(filteredData.map(circleForSeries(_)).filter(_.key.isDefined))
    @Bind val circlesGroup = new Group { childrenBindable <-- circles }

    @Bind val OverlayTooltip = new GridPane {
      @Bind var filteredCircles = <--(circles.filter(!_.key.isEmpty))
      @Bind var date = <--{ if (!filteredCircles.isEmpty) dateFormat.format(filteredCircles(0).key.getOrElse(time).toDate) else "" }

      // Adds one row per circle with the series name and its value, then the date below. The
      // onDispose handler clears the grid so that rows don't pile up when the list changes.
      filteredCirclesBindable ==> {
        if (!data.isEmpty) {
          (0 until filteredCircles.size).zip(filteredCircles).foreach {
            case (i, c) =>
              add(new Label {
                textBindable <-- c.keyText
              }, 0, i)
              add(new Label {
                textBindable <-- c.valueText
              }, 1, i)
          }
        }
        add(new Label {
          textBindable <-- date
        }, 0, filteredCircles.size, 1, 2)
        onDispose {
          getChildren.clear()
        }
      }

      // The grid follows the mouse, 10px below and to the right of it.
      translateXYBindable <-- DynamicLineChart.this.mousePosition + ((10.0, 10.0))
      setHgap(10.0)
      setVgap(3.0)
      maxWHBindable <-- prefWH
      getStyleClass.add("chart-tooltip")
      visibleBindable <-- !filteredCircles.isEmpty
    }

    /**
     * Memoized so that each series keeps one circle across recomputations instead of a new node
     * each time.
     */
    private val circleForSeriesMemoizeHelper: ChartSeries => OverlayCircle = memoize((d: ChartSeries) => new OverlayCircle(d))
    def circleForSeries(d: ChartSeries): OverlayCircle = circleForSeriesMemoizeHelper(d)

    class OverlayCircle(d: ChartSeries) extends Circle {
      clipBindable <-- new Rectangle(left, top, chartWidth, chartHeight)

      /**
       * Points from one tick before the mouse time up to one tick after it, using the sorted map's
       * subrange.
       */
      def range = {
        d.getData(frequency).rangeImpl(Some(timeLeft), Some(timeRight))
      }

      /**
       * Picks the key closest to the mouse time in nanoseconds.
       */
      def key = if (range.isEmpty) None else Some(range.keySet.minBy(v => math.abs(v.nanos - timeOnXAxis.nanos)))
      /**
       * When stacked, a point with a positive own value sits at its cumulative height, and every
       * other point uses its own value.
       */
      def value = key.flatMap(k =>
        if (stacked && !d.stackedData.isEmpty && d.getData(frequency).get(k).getOrElse(0.0) > 0) d.stackedData.get(k)
        else d.getData(frequency).get(k)
      )

      @Bind var keyText = ""
      @Bind var valueText = ""

      when(chartPane.mousePressed(MouseButton.PRIMARY)) ==> {
        keyTextBindable <-- d.name
        // The text shows the series' own value rounded to two decimals, not the stacked sum.
        valueTextBindable <-- (if (key.isDefined && d.getData(frequency).get(key.get).isDefined) round(2, d.getData(frequency).get(key.get).get).toString else "no data")

        this.visibleBindable <-- (value.isDefined && key.isDefined)
        this.radiusBindable <-- 3 + chartWidth / 500
        // This uses the same offset arithmetic as the series shapes, so the circle lands on the
        // drawn point.
        this.centerXBindable <-- timeToPointOnXAxis(key.getOrElse(rightBound)) - (offset - distPerTick)
        this.centerYBindable <-- doubleToPointOnYAxis(value.getOrElse(0.0))
        this.translateXBindable <-- -(timeToPointOnXAxis(leftBound) - offset) + left
      }

      this.fill = Color.rgb(0, 0, 0, 0.0)
      this.stroke = Color.RED
    }
  }

  /**
   * Lets a ChartSeries be used for polygon, color and stackedData, and memoization in helper
   * reuses one wrapper per series.
   */
  implicit def toPolyExtension(x: ChartSeries): PolyForChartSeries = helper.toPolyExtensionHelper(x)

  object helper {
    private val toPolyExtensionHelperMemoizeHelper: ChartSeries => PolyForChartSeries = memoize((x: ChartSeries) => new PolyForChartSeries(x))
    def toPolyExtensionHelper(x: ChartSeries): PolyForChartSeries = toPolyExtensionHelperMemoizeHelper(x)
  }

  class PolyForChartSeries(x: ChartSeries) {

    @Bind val id = getID
    @Bind val color = createColor(id)
    /**
     * When stacked, adds the values of each series earlier in data at keys this series also has.
     * Example: A is {t1:2} and B is {t1:3, t2:1}, so B becomes {t1:5, t2:1}. Without stacking the
     * result is empty.
     */
    @Bind val stackedData = <--{
      var thisData = x.getData(frequency)
      if (stacked) {
        data.take(data.indexOf(x)).foreach { e =>
          thisData ++= e.getData(frequency).filterKeys(thisData.contains(_)).map { case (k, v) => k -> (v + thisData.getOrElse(k, 0.0)) }
        }
        thisData
      } else {
        immutable.SortedMap.empty[Time, Double]
      }
    }

    @Bind val polygon = new Group {
      clipBindable <-- new Rectangle(left, top, chartWidth, chartHeight)
      this <++ {
        // A polyline is drawn only when line is set and the chart isn't stacked, and every other
        // case gets a filled polygon.
        if (line && !stacked) new Polyline {
          translateXBindable <-- -(timeToPointOnXAxis(leftBound) - offset) + left
          pointsBindable <-- {
            if (!freeze) {
              val seriesData = x.getData(frequency).toList
              val tuples = seriesData.map { case (k, v) => (timeToPointOnXAxis(k) - (offset - distPerTick), doubleToPointOnYAxis(v)) }
              outageFix(tuples).flatMap(t => List(t._1, t._2))
            } else prev(points)
          }

          strokeWidth = 3
          stroke = createColor(id)
        } else new Polygon {
          translateXBindable <-- -(timeToPointOnXAxis(leftBound) - offset) + left
          pointsBindable <-- {
            if (!freeze) {
              val thisData = if (!stackedData.isEmpty && stacked) stackedData else x.getData(frequency)
              val seriesData = thisData.toList
              val dataPoints = seriesData.map { case (k, v) => (timeToPointOnXAxis(k) - (offset - distPerTick), doubleToPointOnYAxis(v)) }
              val tuples = {
                // Closes the area at the baseline below the first and last points so that the fill
                // reaches the axis. No data stays empty.
                if (dataPoints.isEmpty) dataPoints else (dataPoints.head._1, bottom) :: dataPoints ::: List((dataPoints.last._1, bottom))
              }
              outageFix(tuples).flatMap(t => List(t._1, t._2))
            } else prev(points)

          }
          strokeWidth = 1.3
          stroke = createColor(id)
          fill = createColor(id)
        }
      }
    }

    // drops the line to zero where consecutive points are more than three ticks apart
    def outageFix(tuples: List[Double2]): List[Double2] = {
      val zipped = tuples zip tuples.tail
      val list = mutable.ListBuffer[Double2]()
      zipped.foreach(t =>
        if (Math.abs(t._1._1 - t._2._1) > distPerTick * 3) {
          list += t._1
          list += Tuple2(t._1._1, doubleToPointOnYAxis(0))
          list += Tuple2(t._2._1, doubleToPointOnYAxis(0))
        } else list += t._1
      )
      // Each pair contributes only its first point, so the final point is added here.
      list += tuples.last
      list.toList
    }
  }
}
