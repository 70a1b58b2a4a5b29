/*
 * Collects server, JVM, memory and session statistics in one singleton and tracks the live view
 * and instance lists. The bound lists views and instances hold the data. activeViews and
 * activeInstances are derived from them with <--, and a listener on instancesBindable copies
 * instances into readInstances on every change. statsList reads each getter at call time and
 * builds ordered label/value pairs, which stats turns into a Java map. A 20-second timer checks
 * heap usage and can log per-instance memory after requesting a collection.
 */
package com.dalnodor.internal.stats

import simplefx.all._
import java.util.Locale
import java.util.TimeZone

import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.internal.util.Utils
import com.dalnodor.meta.gc.GCInfo
import com.dalnodor.meta.stream.UtilResource

import scala.collection.mutable.ListBuffer
import scala.collection.JavaConverters._
import java.lang.ref.WeakReference
import java.time.Duration

import com.dalnodor.internal.server.JProInitializer
import org.slf4j.LoggerFactory

/**
  * Information on the server and on the running instances and views.
  */
object ServerInfo {
  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  /**
   * Creates a new Random on each call and returns the absolute value of one random Int as a
   * decimal string.
   */
  private def genID: String = (new java.util.Random).nextInt().abs.toString
  /**
   * Retries until the candidate matches no userid among current views. Uniqueness is checked only
   * against views present at that moment.
   */
  def genViewID: String = {
    var newID = genID
    while (viewIDExists(newID)) {
      newID = genID
    }
    newID
  }

  /**
   * Same retry loop as genViewID, checked against the instanceID of each tracked instance.
   */
  def genInstanceID: String = {
    var newID = genID
    while (instanceIDExists(newID)) {
      newID = genID
    }
    newID
  }


  /**
   * Held through a WeakReference so that storing it here does not keep the instance reachable.
   */
  var firstInstance:Option[WeakReference[InstanceInfo]] = None

  var viewsCreated = 0
  var instancesCreated = 0

  /**
    * List of all instances, refreshed whenever the instances change.
    */
  var readInstances: List[InstanceInfo] = instances

  init()

  def init(): Unit = {
    activeViews
    activeInstances
  }

  /**
   * Divides the initializer's start time by simplefx's millisecond unit to get milliseconds.
   */
  def startTime: Long = (JProInitializer.startTime / millisecond).toLong

  /**
   * Subtracts the start time from the current simplefx time, then converts the difference to
   * milliseconds for the Duration.
   */
  def runningTime: Duration = Duration.ofMillis(((simplefx.core.time-JProInitializer.startTime) / millisecond).toLong)

  def activeInstancesCount: Int = activeInstances.size

  def afkInstancesCount: Int = instances.count(_.afk)

  def activeViewsCount: Int = views.count(_.active)

  def afkViewsCount: Int = views.count(_.afk)

  def activeWindowsCount: Int = API.JVM.getAllWindows().asScala.toList.length

  def framerate: Int = simplefx.experimental.framerate

  def maxMemory: Long = GCInfo.maxMemory

  def usedHeapMemory: Long        = GCInfo.usedMemory

  def usedHeapMemoryPercent: Double = GCInfo.usedMemoryPercent

  def usedNonHeapMemory: Long     = GCInfo.usedNonHeapMemory

  def committedNonHeapMemory: Long= GCInfo.committedNonHeapMemory

  def javaFXCpuUsage: Double = GCInfo.fxCPU

  def javaVersion: String = System.getProperty("java.version")

  def javaFXVersion: String = System.getProperty("javafx.runtime.version")

  def jproVersion: String = UtilResource.JProVersion

  def jproGitCommit: String = UtilResource.gitCommit

  def jproBuildTime: Long = UtilResource.buildTime

  def jproMode: String = Config.JPRO.mode

  def jproDeployment: String = Config.JPRO.deployment

  def freeSystemMemory: Long = GCInfo.freeSystemMemory

  def totalSystemMemory: Long = GCInfo.totalSystemMemory

  def cpuSystemLoad: Double = GCInfo.cpuSystemLoad

  def jvmSystemLoad: Double = GCInfo.jvmSystemLoad

  def freeDiskSpace: Long = GCInfo.freeDiskSpace()

  def totalDiskSpace: Long = GCInfo.totalDiskSpace

  def defaultJavaEncoding: String = System.getProperty("file.encoding")

  def defaultJavaLocale: Locale = Locale.getDefault

  def defaultJavaTimeZone: TimeZone = TimeZone.getDefault

  def openInstances: List[String] =
    instances.filter(_.active).map(_.applicationName)


  /**
   * Maps every view to its userid and searches linearly, so each check costs time proportional to
   * the number of views.
   */
  def viewIDExists(x: String): Boolean = views.map(_.userid).contains(x)
  def instanceIDExists(x: String): Boolean = instances.map(_.instanceID).contains(x)

  /**
   * The ListBuffer keeps insertion order, so labels come out in the order written. Values are
   * typed Any while building and cast to Object at the end, so numbers reach Java callers boxed.
   * Byte counts are integer-divided by 1024*1024, so 1,610,612,736 bytes shows as "1536 mB" and
   * anything under one MiB shows as "0 mB".
   */
  def statsList: List[(String, Object)] = {
    def durationFormatter(duration: Duration) = duration.toString
    // Turns a fraction into a percentage with two decimals, e.g. 0.4567 becomes "45.67%".
    def formatPercentage(x: Double) = ("%.2f" format (100 * x)) + "%"

    val result = ListBuffer[(String, Any)]()
    result += ("Start time" -> Utils.dateTimeFormatter(startTime, defaultJavaTimeZone.toZoneId))
    result += ("Time running" -> durationFormatter(runningTime))
    result += ("Instances created" -> instancesCreated)
    result += ("Instances active" -> activeInstancesCount)
    result += ("Instances afk" -> afkInstancesCount)
    result += ("Views created" -> viewsCreated)
    result += ("Views active" -> activeViewsCount)
    result += ("Views afk" -> afkViewsCount)
    result += ("Framerate" -> framerate)
    result += ("Windows open" -> activeWindowsCount)
    result += ("Max memory" -> (maxMemory / (1024 * 1024) + " mB"))
    result += ("Used memory(heap)" -> (usedHeapMemory / (1024 * 1024) + " mB"))
    result += ("Used memory(% heap)" -> formatPercentage(usedHeapMemoryPercent))
    result += ("Used memory(non-heap)" -> (usedNonHeapMemory / (1024 * 1024) + " mB"))
    result += ("Committed memory(non-heap)" -> (committedNonHeapMemory / (1024 * 1024) + " mB"))
    result += ("JavaFX thread CPU usage" -> formatPercentage(javaFXCpuUsage))
    result += ("Java version" -> javaVersion)
    result += ("JavaFX version" -> javaFXVersion)
    result += ("JPro version" -> jproVersion)
    result += ("Latest JPro GIT commit" -> jproGitCommit)
    result += ("JPro build time" -> Utils.dateTimeFormatter(jproBuildTime, defaultJavaTimeZone.toZoneId))
    result += ("Mode" -> jproMode)
    result += ("Deployment" -> jproDeployment)
    result += ("Free system memory" -> (freeSystemMemory / (1024 * 1024) + " mB"))
    result += ("Total system memory" -> (totalSystemMemory / (1024 * 1024) + " mB"))
    result += ("System load" -> formatPercentage(cpuSystemLoad))
    result += ("JVM Load" -> formatPercentage(jvmSystemLoad))
    result += ("Free disk space" -> (freeDiskSpace / (1024 * 1024) + " mB"))
    result += ("Total disk space" -> (totalDiskSpace / (1024 * 1024) + " mB"))
    result += ("Default Java encoding" -> defaultJavaEncoding)
    result += ("Default Java locale" -> defaultJavaLocale.toString)
    result += ("Default Java timezone" -> defaultJavaTimeZone.getDisplayName)
    // Passed as a Scala List, not converted to a Java collection.
    result += ("Open instances" -> openInstances)
    result.toList.map { case (k, v) => (k, v.asInstanceOf[Object]) }
  }

  /**
   * toMap builds a Scala Map, which with this many entries does not keep the statsList order, so
   * Java callers get the same entries in no fixed order.
   */
  def stats: java.util.Map[String, Object] = statsList.toMap.asJava

  @Bind var views: List[ViewInfo] = Nil

  @Bind var instances: List[InstanceInfo] = Nil

  /**
   * Recomputed from views whenever views changes, keeping only entries whose active flag is set.
   */
  @Bind var activeViews: List[ViewInfo] = <--(views.filter(_.active))

  @Bind var activeInstances: List[InstanceInfo] = <--(instances.filter(_.active))

  // Keeps readInstances equal to instances after each change to the bound list.
  instancesBindable --> {
    readInstances = instances
  }

  /**
    * Every 20 seconds: warns on high heap usage and, if configured,
    * logs the memory usage of all inactive instances.
    */
  every(20.s) --> {
    // Fires above 90 percent of heap. The logged value is the raw product times 100, not rounded
    // like statsList's percentages.
    if (GCInfo.usedMemoryPercent >0.9) {
      logger.warn("high memory usage: " + (100*GCInfo.usedMemoryPercent) +"%")
    }
    if (Config.JPRO.logAllMemUsage) {
      logger.info("collection: ")
      // Requests a collection first so that the per-instance figures are read after the JVM has
      // had a chance to free memory.
      System.gc()
      instances.filter(!_.active).foreach(_.logMemUsage())
      logger.info("end collection: ")
    }
  }
}
