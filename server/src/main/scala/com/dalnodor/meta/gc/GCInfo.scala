/*
 * Samples JVM heap, non-heap, physical memory and CPU load from the management beans on a
 * background future and publishes the values to bindable properties on the JavaFX thread. init
 * must run on the FX thread: it takes a first sample, schedules repeated sampling at the
 * configured interval and mirrors usedMemoryPercent into a plain field. Derived bindings turn the
 * raw samples into used and free memory figures.
 */
package com.dalnodor.meta.gc

import com.dalnodor.internal.config.Config
import com.sun.management.{HotSpotDiagnosticMXBean, OperatingSystemMXBean}
import java.io.File
import java.lang.management.ManagementFactory
import java.nio.file.{Files, Paths}
import javafx.application.Platform
import simplefx.core._
import scala.concurrent.Future
import collection.JavaConverters._
import concurrent.ExecutionContext.Implicits.global

object GCInfo {
  val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)

  def init(): Unit = {
    assert(Platform.isFxApplicationThread)
    updateOSInfo()
    every(updateTime) --> updateOSInfo()
    // Copies each change into a plain var so code outside the binding system can read the latest
    // value.
    usedMemoryPercentBindable --> {
      currentUsedMemoryPercent = usedMemoryPercent
    }
  }

  val nonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage

  var currentUsedMemoryPercent = 0.0

  var previosOSInfoUpdate = Future {}
  def updateOSInfo() = {
    // Each update is chained onto the previous future, so samples run one after another rather
    // than overlapping.
    previosOSInfoUpdate = previosOSInfoUpdate.map { _ =>

      val freeMemory_ = Runtime.getRuntime.freeMemory()
      val maxMemory_ = Runtime.getRuntime.maxMemory()
      val allocatedMemory_ = Runtime.getRuntime.totalMemory()

      val freeSystemMemory_ = OSMXBean.getFreePhysicalMemorySize()
      val totalSystemMemory_ = OSMXBean.getTotalPhysicalMemorySize()
      val cpuSystemLoad_ = OSMXBean.getSystemCpuLoad
      val jvmSystemLoad_ = OSMXBean.getProcessCpuLoad

      // MemoryUsage is a snapshot, so it is read anew on every update
      val currentNonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage
      val usedNonHeapMemory_ = currentNonHeapMemoryUsage.getUsed
      val committedNonHeapMemory_ = currentNonHeapMemoryUsage.getCommitted

      // The properties are written on the FX thread, where their bindings are observed.
      runLater {
        freeMemory = freeMemory_
        maxMemory = maxMemory_
        allocatedMemory = allocatedMemory_

        freeSystemMemory = freeSystemMemory_
        totalSystemMemory = totalSystemMemory_

        cpuSystemLoad = cpuSystemLoad_
        jvmSystemLoad = jvmSystemLoad_

        usedNonHeapMemory = usedNonHeapMemory_
        committedNonHeapMemory = committedNonHeapMemory_
      }

    }
    previosOSInfoUpdate.failed.foreach(logger.error("Error while updating OS info", _))
  }

  val GCName = try {
    ManagementFactory.getGarbageCollectorMXBeans.asScala.map(x => println(x.getName))
    "Hm?"
  } catch {
    case e: Throwable =>
      e.printStackTrace()
      "not found!"
  }

  val totalDiskSpace = new File("/").getTotalSpace
  def freeDiskSpace() = new File("/").getFreeSpace

  val OSMXBean = ManagementFactory.getOperatingSystemMXBean.asInstanceOf[OperatingSystemMXBean]

  val updateTimeOrig = Config.JPRO.statusUpdateTime
  /**
   * A non-positive configured interval becomes 9999 years, which in practice stops the periodic
   * updates; for example, 5 gives 5 seconds.
   */
  val updateTime = if (updateTimeOrig > 0) Config.JPRO.statusUpdateTime * second else 9999 * year

  val fxCPUUpdateFrequence = updateTime

  @Bind val fxCPU = {
    @Bind var fxCPU = 0.0
    def overallCPUTime(bean: java.lang.management.ThreadMXBean) =
      bean.getCurrentThreadCpuTime * nanosecond
    val bean = ManagementFactory.getThreadMXBean
    if (!bean.isThreadCpuTimeEnabled)
      bean.setThreadCpuTimeEnabled(true)
    var last = overallCPUTime(bean)
    var lastTime = systemTime

    every(fxCPUUpdateFrequence) --> {
      val newTime = systemTime
      val overall = overallCPUTime(bean)
      // CPU time used divided by wall time elapsed; 0.2 s of CPU over 1 s gives 0.2.
      fxCPUBindable := (overall - last) / (newTime - lastTime)
      lastTime = newTime
      last = overall
    }

    fxCPUBindable
  }

  def getHotspotMBean() = {
    val server = ManagementFactory.getPlatformMBeanServer
    ManagementFactory.newPlatformMXBeanProxy(server, "com.sun.management:type=HotSpotDiagnostic", classOf[HotSpotDiagnosticMXBean])
  }

  /**
   * Synchronized so that two dumps cannot run at once; an existing file is deleted first, and true
   * limits the dump to live objects.
   */
  def dumpHeap(fileName: String) = synchronized {
    lazy val hotspotMBean = getHotspotMBean()
    val filePath = Paths.get(fileName)
    if (!Files.exists(filePath)) {
      Files.createDirectories(filePath)
    }
    if (new File(fileName).exists()) {
      new File(fileName).delete()
    }
    hotspotMBean.dumpHeap(fileName, true)
  }

  @Bind var freeMemory = 0L

  @Bind var maxMemory = 0L

  @Bind var allocatedMemory = 0L

  @Bind val usedMemory = <-- (allocatedMemory - freeMemory)

  /**
   * Free space inside the allocated heap plus heap not yet allocated: max 1000, allocated 600,
   * free 100 gives 500.
   */
  @Bind val totalFreeMemory = <-- (freeMemory + (maxMemory - allocatedMemory))

  /**
   * A fraction, not a percent, that stays 0.0 until maxMemory is first sampled; used 500 of max
   * 1000 gives 0.5.
   */
  @Bind val usedMemoryPercent = <-- (if (maxMemory == 0) 0.0 else usedMemory / maxMemory.toDouble)

  @Bind var freeSystemMemory = 0L

  @Bind var totalSystemMemory = 0L

  @Bind var cpuSystemLoad = 0.0

  @Bind var jvmSystemLoad = 0.0

  @Bind var usedNonHeapMemory = 0L

  @Bind var committedNonHeapMemory = 0L

}
