/*
 * Keeps per-view session statistics as reactive bindables: latency, jitter, frame rates, bytes
 * sent and received, activity, AFK state and mouse position. The companion object supplies shared
 * loggers and a clock rounded down to whole seconds. Implementers supply the client info,
 * serializer, cleanup detector, stage, instance and dispose. Once built, the trait reacts to the
 * active flag: while it is true the view is added to the server, instance and stage view
 * collections; when it turns false the instance's oldest-view slot is cleared and a closing
 * summary is logged.
 */
package com.dalnodor.internal.stats;

import com.dalnodor.meta.util.GZip
import com.dalnodor.meta.stream.FXAppSerializer;
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.gc.CleanupDetector._
import org.slf4j.LoggerFactory;

import com.dalnodor.internal.config.Config;
import p.Data.Command
import p.Data.Input
import simplefx.all._
import simplefx.experimental._

object ViewInfo {
   
  lazy val jsLogger = LoggerFactory.getLogger("com.dalnodor.JS");
  
  lazy val logger = LoggerFactory.getLogger(ViewInfo.getClass.getName)
   
  /**
   * Current time rounded down to a whole second, e.g. 12.7 s minus (12.7 s % 1 s) gives 12 s, so
   * dependents such as afk see a value that changes at most once per second.
   */
  lazy val timeSBindable = Var.cheap{
    time - (time % second)
  }.toROB
  def timeS = timeSBindable.v
  
}

trait ViewInfo {
  
  lazy val logger = ViewInfo.logger
  
  def clientInfo: Input.ClientInfo
  def serializer: FXAppSerializer
  
  object GZip extends GZip
  
  def cleanupDetector: SimpleCleanupDetector[Int]
   
  
  var explicitlyClosed = false
  var closeTime:Time = 0 s
  
  lazy val userid = ServerInfo.genInstanceID
  
  lazy val color: Color = random(RandomGenerator.randomFill)
     
  /**
   * Writes a blank line, a header only when closed is true, then the start time, latency, jitter,
   * both frame rates and the raw and zipped byte counts from GZip.
   */
  def logInfo(closed: Boolean) {
    logger.info("")
    if (closed) {
	    logger.info("Application closed:")
    }
    logger.info(s"startTime      : ${startTime}      ")
    logger.info(s"averageLatency : ${averageLatency} ")
    logger.info(s"averageJitter  : ${averageJitter}  ")
    logger.info(s"framerateServer: ${framerateServer}")
    logger.info(s"framerateClient: ${framerateClient}")
    logger.info(s"raw            : ${GZip.raw}")
    logger.info(s"zipped         : ${GZip.zipped}")
    logger.info(s"")
  }
  
  lazy val commandsLeftBindable = Var[List[Command]](List.empty)
  def commandsLeft = commandsLeftBindable.v
  def commandsLeft_=(value: commandsLeftBindable.tt) = commandsLeftBindable.set(value)
  
  def stageBindable: ROBindable[Window]
  def stage: Window
  
  lazy val activeBindable = Var[Boolean](false)
  def active = activeBindable.v
  def active_=(value: activeBindable.tt) = activeBindable.set(value)
  
  lazy val backgroundBindable: Bindable[Boolean] = Var[Boolean](false)
  def background = backgroundBindable.v
  def background_=(value: Boolean) = backgroundBindable.set(value)
  
  lazy val startTimeBindable: Bindable[Time] = Var[Time](time)
  def startTime = startTimeBindable.v
  def startTime_=(value: Time) = startTimeBindable.set(value)
  
  lazy val averageLatencyBindable: Bindable[Time] = Var[Time](0 s)
  def averageLatency = averageLatencyBindable.v
  def averageLatency_=(value: Time) = averageLatencyBindable.set(value)
  
  lazy val averageJitterBindable: Bindable[Time] = Var[Time](0 s)
  def averageJitter = averageJitterBindable.v
  def averageJitter_=(value: Time) = averageJitterBindable.set(value)
  
  lazy val framerateServerBindable: Bindable[Time] = Var[Time](0 s)
  def framerateServer = framerateServerBindable.v
  def framerateServer_=(value: Time) = framerateServerBindable.set(value)
  
  lazy val framerateClientBindable: Bindable[Time] = Var[Time](0 s)
  def framerateClient = framerateClientBindable.v
  def framerateClient_=(value: Time) = framerateClientBindable.set(value)
  
  lazy val openReferencesBindable: Bindable[Time] = Var[Time](0 s)
  def openReferences = openReferencesBindable.v
  def openReferences_=(value: Time) = openReferencesBindable.set(value)
 
  def instanceBindable: ROBindable[InstanceInfo]
  def instance: InstanceInfo

  /**
   * Reading time ties this value to the clock, so GZip.zipped is read again as time moves.
   */
  lazy val dataSentBindable: ROBindable[Int] = Var.cheap {
    time; GZip.zipped
  }.toROB
  def dataSent = dataSentBindable.v
  lazy val dataSentDeltaBindable: ROBindable[Int] = Var.cheap{Δ(dataSent)}.toROB
  def dataSentDelta = dataSentDeltaBindable.v
  // bytes sent during the last second, sampled once per second while active
  lazy val dataSentSecondBindable = {
    lazy val bindable = Var(0)
    // Starts at 0, so the first sample counts every byte sent since startup.
    var lastValue = 0
    when(active) ==> {
      every(1 s) --> {
        // Difference between two consecutive one-second samples, e.g. dataSent 5000 then 7000
        // gives 2000.
        val res = dataSent - lastValue
        lastValue = dataSent
        bindable := res
      }
    }
    bindable
  }.toROB
  def dataSentSecond = dataSentSecondBindable.v
  
  
  lazy val dataReceivedBindable = Var[Int](0)
  def dataReceived = dataReceivedBindable.v
  def dataReceived_=(value: dataReceivedBindable.tt) = dataReceivedBindable.set(value)
  
  lazy val lastUserActionBindable: Bindable[Time] = Var[Time](time)
  def lastUserAction = lastUserActionBindable.v
  def lastUserAction_=(value: Time) = lastUserActionBindable.set(value)
  
  /**
   * True when the view is inactive or when AFK_TIME has passed since the last user action, e.g.
   * lastUserAction 10 s, timeS 70 s, AFK_TIME 60 s gives 60 < 60, which is false, so afk is true.
   */
  lazy val afkBindable: Bindable[Boolean] = Var.cheap{!active || !(ViewInfo.timeS - lastUserAction < Config.AFK_TIME)}
  def afk = afkBindable.v
  def afk_=(value: Boolean) = afkBindable.set(value)
  
  
  lazy val mousePosBindable = Var[Option[Double2]](Option.empty)
  def mousePos = mousePosBindable.v
  def mousePos_=(value: mousePosBindable.tt) = mousePosBindable.set(value)
 
  def dispose(reason: String): Unit

  inFX {
      
	  when (active) ==> {
	    ServerInfo.viewsBindable <++ this
	    instance.viewsBindable <++ this
	    // The view that most recently became active overwrites oldestView.
	    instance.oldestView = Some(this)
	    stage.viewsBindable <++ this
	  }
	  
	  when (!active) --> {
	    // Clears oldestView only if it still points at this view, so it does not wipe out another
	    // view that took the slot later.
	    if (instance.oldestView == Some(this)) {
	      instance.oldestView = None
	    }
	  }
	  
	  // Fires on every change of active, but only a change to false logs the closing summary.
	  activeBindable.onChange --> { x => 
	    if (!x) {
	      logInfo(true)
	    }
	  }
  }
  
}
