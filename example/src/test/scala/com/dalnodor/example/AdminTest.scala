/*
 * Tests the admin side: the instance viewer and its clock, chart data export and import, averaging
 * of samples from a fine frequency into a coarser one, and the chart page. Each test talks to the
 * shared server through `Client` or `InstanceTest`. Reads and writes of JavaFX state are wrapped
 * in `inFX` so they run on the FX thread.
 */
package com.dalnodor.example

import java.nio.file.Files

import com.dalnodor.internal.chart.model.{DataModelFrequency, DynamicDataModel}
import com.dalnodor.internal.chart.model.DataModelFrequency._
import com.dalnodor.internal.stats.ViewInfo
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simplefx.core._

import scala.collection.immutable.SortedMap

class AdminTest {

  @Test def viewerListsARunningInstanceWithItsState(): Unit = {
    // two views put the instance at the top of the table, which lists most views first
    val (_, id) = new InstanceTest().connect("inputtest")
    // Joining by id adds a second view to the same instance instead of starting a new one.
    new InstanceTest().connect(id)
    val viewer = new Client("/jpro/ws/instanceviewer")
    // ClientInfo and a 3000 by 800 size are sent in one message before the viewer's table is read.
    viewer.send(Client.message(Client.clientInfo, """{"$type":"ChangedSize","width":3000,"height":800}"""))
    // Waits for a row that shows both this instance's id and its active state, then checks that
    // the same messages also name the app.
    val received = viewer.receiveUntil(m => m.contains(s""""value":"$id"""") && m.contains("InstanceActive"))
    assertTrue(received.exists(_.contains("\"value\":\"inputtest\"")))
  }

  @Test def viewClockFollowsTheTimeAfterAnInstanceStarted(): Unit = {
    new InstanceTest().connect("inputtest")
    val before = inFX(ViewInfo.timeS)
    // Waiting just over two seconds lets the clock move on by a whole second if it counts in
    // seconds.
    Thread.sleep(2100)
    assertTrue(inFX(ViewInfo.timeS) > before, "idle instances can become InstanceInactive")
  }

  /**
   * The whole body runs on the FX thread, because the models' data properties are set and read
   * there.
   */
  @Test def exportedChartDataImportsBackTheSame(): Unit = inFX {
    val freqs = DataModelFrequency.defaultValues.values.toList
    val model = new DynamicDataModel(freqs)
    // Two REALTIME points one second apart and a single HOUR point; frequencies left without data
    // must also come back equal.
    model.data(REALTIME) := Map("RAM_RAMCPU" -> SortedMap(time -> 1.5, (time + second) -> 2.5))
    model.data(HOUR) := Map("RAM_RAMCPU" -> SortedMap(time -> 7.0))
    val file = Files.createTempFile("stat_data", ".chart").toString
    model.imExporter.exportData(file)
    val imported = new DynamicDataModel(freqs)
    imported.imExporter.importData(file)
    // Every frequency is compared, and the frequency name is the failure message.
    for (f <- freqs) assertEquals(model.data(f).get, imported.data(f).get, f.name)
  }

  @Test def finerSamplesAverageIntoOnePointOfTheNextFrequency(): Unit = {
    // Fine ticks every 50 ms and coarse every 300 ms, so a coarse point should stand for about six
    // fine samples. Null is passed where the real frequencies pass another value.
    val fine = DataModelFrequency("fine", 50 * millisecond, 10 * second, null, duration = true)
    val coarse = DataModelFrequency("coarse", 300 * millisecond, 10 * second, null, duration = true)
    val model = inFX(new DynamicDataModel(List(fine, coarse)))
    var count = 0.0
    inFX {
      // Each sample raises the counter by one, so the fine values are 1, 2, 3, … and their average
      // is easy to check.
      model.registerValueForMonitoring("n", () => { count += 1; count })
      model.startValueMonitoring()
    }
    Thread.sleep(1000)
    inFX {
      // `range` leaves out its upper bound, so the fine samples taken from ts − 300 ms up to but
      // not including ts must average to the coarse point. For example, samples 7 to 12 give 9.5.
      val (ts, point) = model.data(coarse).get("n").last
      val samples = model.data(fine).get("n").range(ts - coarse.tickRate, ts).values.toList
      assertTrue(samples.size >= 2, samples.toString)
      assertEquals(samples.sum / samples.size, point, 1e-9)
    }
  }

  @Test def chartExampleShowsItsSeriesNamesAndLines(): Unit = {
    // Polls until the REALTIME RAM series has data, so the chart page has something to draw.
    while (inFX(com.dalnodor.internal.chart.model.MonitoredData.dataModel.data(REALTIME).get("RAM_RAMCPU").isEmpty)) Thread.sleep(100)
    val client = new Client("/jpro/ws/chart")
    client.send(Client.message(Client.clientInfo))
    val received = client.receiveUntil(_.contains("\"result\":{"))
    assertTrue(received.exists(_.contains("\"value\":\"RAM\"")), "the legend names the RAM series")
    // A DoubleList whose first value is a number, which may be negative, shows that a line was
    // sent.
    assertTrue(received.exists(""""DoubleList","values":\[-?\d""".r.findFirstIn(_).isDefined), "a series is drawn")
  }
}
