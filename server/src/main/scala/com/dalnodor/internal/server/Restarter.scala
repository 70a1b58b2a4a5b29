/*
 * Watchdog thread that restarts the server with a configured command when JavaFX stops responding
 * or memory stays high. A 2-second FX timer refreshes two timestamps. run polls them every 2
 * seconds from its own thread. Once one stays stale past detectFreezeAfter, it logs the cause,
 * runs the command once and stops looping.
 */
package com.dalnodor.internal.server

import com.dalnodor.internal.config.Config
import com.dalnodor.meta.gc.GCInfo
import org.slf4j.LoggerFactory
import simplefx.core._

import scala.collection.JavaConverters._
import scala.sys.process._
import scala.language.postfixOps

class Restarter extends Thread {

  val logger = LoggerFactory.getLogger(this.getClass.getName)
  lazy val activityLogger = LoggerFactory.getLogger("com.dalnodor.activity")

  /**
   * Refreshed on every FX tick, so it goes stale only when the FX thread stops running timers.
   */
  var lasttime = inFX{time()}
  /**
   * Refreshed only while used memory is below 85%.
   */
  var lasttimeMemOk = inFX{time()}
  inFX{every(2 s) --> {
      lasttime = time()
      if(GCInfo.usedMemoryPercent < 0.85) {
        lasttimeMemOk = time()
      }
  }}
  /**
   * Captured so the freeze branch can log the FX thread's stack.
   */
  val fxthread: Thread = inFX{Thread.currentThread()}

  var freezeDetected = false

  def timeToWait = Config.JPRO.detectFreezeAfter s

  override def run(): Unit = {
    while(!freezeDetected) {
      sleep(2 s)
      // A frozen FX thread also stops refreshing lasttimeMemOk, so the inner check tells the two
      // causes apart. For example, with detectFreezeAfter 60, ticks that stop at t=100 make both
      // timestamps stale after t=160, which is logged as a freeze. If ticks continue while memory
      // stays at or above 85%, only this outer check fails, which is logged as a memory restart.
      if(lasttimeMemOk + timeToWait < systemTime) {
        if(lasttime + timeToWait < systemTime) {
          activityLogger.error("Restarting the server: javafx is unavailable for at least " + timeToWait + " !")
          logger.error("start javafx-stacktrace: ")
          fxthread.getStackTrace.foreach(t => logger.error(t.toString))
          logger.error("end javafx-stacktrace")
          Thread.getAllStackTraces.asScala.foreach {
            case (thread, traces) =>
              logger.info(" ")
              logger.info("thread: " + thread)
              traces.foreach(elem => logger.info(elem.toString))
          }
        } else {
          activityLogger.error("Restarting the Server: the jvm is running out of ram! ramusage: " + (100*GCInfo.usedMemoryPercent) + "% and free system memory: " + (GCInfo.freeSystemMemory / (1024 * 1024)) + " MB")
        }
        logger.error("trying to restart now")
        sleep(1 s)
        logger.error("calling restart command: " + Config.JPRO.freezeCommand)
        // Runs the command through scala.sys.process and blocks until it exits.
        Config.JPRO.freezeCommand.!
        // Ends the loop, so this thread runs the command at most once.
        freezeDetected = true
      }
    }
  }
}
