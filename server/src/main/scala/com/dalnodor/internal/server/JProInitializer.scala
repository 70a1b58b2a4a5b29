package com.dalnodor.internal.server

import com.dalnodor.internal.chart.model.MonitoredData
import com.dalnodor.internal.config.Config
import com.dalnodor.internal.jvmabstraction.API
import com.dalnodor.internal.stats.{ServerInfo, ViewInfo}
import com.dalnodor.meta.gc.GCInfo
import com.dalnodor.meta.stream.Util._
import javafx.application.Platform
import org.slf4j.LoggerFactory
import simplefx.all._

import scala.sys.process._

/**
 * The server's start: headless JavaFX, the statistics, the watchdog and the HTTP and WebSocket
 * server on the configured host and port.
 */
object JProInitializer {

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  /**
   * When the server started. Holds the time this object was first used until the server start
   * sets it, on the JavaFX thread, once JavaFX is up.
   */
  var startTime: Time = systemTime

  private var server: HttpServer = null

  def main(args: Array[String]): Unit = start()

  /** Starts JavaFX and the server once; later calls return the running server. */
  def start(): HttpServer = synchronized {
    if (server == null) {
      // Headless Monocle, unless the platform is chosen on the command line.
      if (System.getProperty("glass.platform") == null) {
        System.setProperty("glass.platform", "Monocle")
        System.setProperty("monocle.platform", "Headless")
        System.setProperty("prism.order", "sw")
        System.setProperty("java.awt.headless", "true")
      }
      runCommand(Config.JPRO.onJVMStartup)
      if (Config.JPRO.onJVMShutdown != null) {
        Runtime.getRuntime.addShutdownHook(new Thread(() => runCommand(Config.JPRO.onJVMShutdown)))
      }
      MonocleInitializer.initialize
      Platform.startup(() => ())
      Platform.setImplicitExit(false)
      inFX {
        startTime = time
        GCInfo.init()
        ServerInfo
        ViewInfo.timeSBindable
        MonitoredData.start(Config.JPRO.trackStatistics)
        API.JVM.setCanvasUpdatePeer((canvas, bytes, objects) => { canvas.addFrame(bytes, objects); true })
        if (Config.JPRO.forceGCEvery > 0) {
          every(Config.JPRO.forceGCEvery s) --> System.gc()
        }
      }
      runCommand(Config.JPRO.onFXStartup)
      if (Config.JPRO.restart) {
        new Restarter().start()
      }
      val conf = Config.jpro_conf
      server = new HttpServer(conf.getString("jpro.host"), conf.getInt("jpro.port"))
      logger.info(s"Server running on http://${conf.getString("jpro.host")}:${server.port}")
    }
    server
  }

  private def runCommand(command: String): Unit = if (command != null && command.nonEmpty) {
    logger.info("running: " + command)
    Seq("sh", "-c", command).!
  }
}
