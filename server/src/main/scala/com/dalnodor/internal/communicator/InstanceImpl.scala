package com.dalnodor.internal.communicator

import com.dalnodor.internal.util.Utils

import simplefx.all._
import p.Data.Input.ClientInfo
import java.time.Instant

import com.dalnodor.WebAPIImpl
import com.dalnodor.internal.config.{CloseInstanceStrategyAPI, Config}
import com.dalnodor.internal.logger.StructuredLogMessage
import com.dalnodor.internal.stats.{InstanceInfo, ServerInfo}
import com.dalnodor.meta.gc.CleanupDetector
import com.dalnodor.meta.stream.Util
import de.sandec.jmemorybuddy.JMemoryBuddyLive
import p.SharedUtil.CloseReason

/*
 * This class represents one application instance.
 */
class InstanceImpl( name : String,
                    val suggestedInstanceID : Option[String],
                    var _stage: Window,
                    var onStart : (String, ClientInfo) => Any,
                    var onDispose : () => Any) extends InstanceInfo {

    assert(schedulerIsRunning)
    assert(_stage != null)

    ServerInfo.instancesCreated += 1
    _stage.getProperties().put(Util.IS_APP_OBJECT, null);

    if (ServerInfo.firstInstance.isEmpty) {
        //for debug use, keep a weak reference to see, if it was collected properly
        ServerInfo.firstInstance = Some(new java.lang.ref.WeakReference(this))
    }

    @bindable var stage = _stage
    //we save the clientInfo that was used to initialize the first view, so
    //        we can use it for example for logging (for easy grep'ing in log files)
    var firstClientInfo : Option[ClientInfo] = None
    @bindable val applicationName = name
    //when memory usage is logged, the instance takes over the cleanup detector of its first view after it was started,
    //so that the cleanup may be logged for later debugging/diagnostic.
    @bindable override var cleanupDetector : CleanupDetector.SimpleCleanupDetector[Int] = null;

    // the instance is started as soon as the first view is connected
    onceWhen(!views.isEmpty) --> {
        firstClientInfo = Some(views.head.clientInfo)
        start()
    }

    /**
     * Requires stage != null, so this turns false once the instance is disposed.
     */
    @bindable var tabClosed = wasStarted && views.isEmpty && stage != null && (lastViewStopReason == Some(CloseReason.tabClosed))
    @bindable var tabCloseTime : Option[Time] = None

    /**
     * Also true when the tab was closed; tabClosed additionally needs the last view to have
     * stopped with CloseReason.tabClosed.
     */
    @bindable var isDisconnected = wasStarted && views.isEmpty && stage != null
    @bindable var disconnectTime : Option[Time] = None

    @bindable var afkTime : Option[Time] = None
    @bindable var backgroundTime : Option[Time] = None

    /**
     * Time divided by millisecond gives epoch millis, so 1500 milliseconds becomes the instant 1.5
     * seconds after the epoch.
     */
    def toInstant(x : Time) : Instant = Instant.ofEpochMilli((x / millisecond).toLong)
    def toTime(x : Instant) : Time = x.toEpochMilli() * millisecond

    //the instant at which the instance should be closed and the reason for it, as given by the CloseInstanceStrategy
    @bindable var closeTime = {
        // Evaluates to an optional pair of close instant and reason; None means no close is
        // scheduled.
        CloseInstanceStrategyAPI.getInstanceAliveInstant(
            toInstant(startTime),
            tabCloseTime.map(toInstant(_)),
            disconnectTime.map(toInstant(_)),
            afkTime.map(toInstant(_)),
            backgroundTime.map(toInstant(_)))
    }

    def start() : Unit = {
        wasStarted = true
        startTime = time
        try {
            // Falls back to minimal client info when no view supplied one.
            val clientInfo = firstClientInfo.getOrElse(ClientInfo.minimal())
            WebAPIImpl.toExtendStage(stage).instance = this
            onStart(instanceID, clientInfo)
            val logMessage = StructuredLogMessage(
                message = s"Instance created",
                "app_name" -> applicationName,
                "host_name" -> firstClientInfo.flatMap(Utils.getHostName(_)).getOrElse("Unknown"),
                "instance_id" -> instanceID,
                "browser" -> firstClientInfo.flatMap(Utils.getBrowser(_)).getOrElse("Unknown"),
                "browser_url" -> firstClientInfo.map(_.browserURL).getOrElse("Unknown"),
                "client_ip" -> firstClientInfo.map(_.remoteAddr).getOrElse("Unknown")
            )
            logger.info(logMessage.toString)
        } catch {
            case exc : Throwable =>
              logger.error("Error while starting application: ", exc)
        }

        if (Config.JPRO.logAllMemUsage || Config.JPRO.logMemUsageAfter > 0) {
            // Relies on views being non-empty, which holds when start is triggered by the first
            // connected view.
            cleanupDetector = views.head.cleanupDetector
        }
        
        if (!stage.isShowing) {
            logger.warn("Application didn't show the stage. JPro is now calling show()")
            // Only a javafx Stage is shown here; any other Window stays hidden.
            stage match {
                case stage : javafx.stage.Stage => stage.show()
                case _ =>
            }
        }
    }

    /*
     * Closes the stage, notifies the close listeners, disposes all views and logs the closing.
     * Calling it again on an already disposed instance only logs that it was skipped.
     */
    def dispose(reason : String) : Unit = {
        assert(schedulerIsRunning)
        assert(isApplicationThread)

        // Repeated calls only log; closeReason keeps the reason from the first call.
        if (isDisposed) {
            logger.info(s"Skip closing instance - it was already closed (id $instanceID, name: $applicationName, newReason: $reason, closeReason: $closeReason")
            return
        }

        // onDispose only runs when the stage was still showing, so a stage that was already hidden
        // skips it.
        if (stage.isShowing) {
            try {
                stage match {
                    case stage: javafx.stage.Stage => stage.close()
                    case _ => stage.hide()
                }
            } catch {
                case exc : Throwable =>
                  logger.error("exception while calling stage.close: ", exc)
            }
            try {
                onDispose()
            } catch {
                case exc : Throwable =>
                  logger.error("exception while calling InstanceImpl.onDispose: ", exc)
            }
        }

        WebAPIImpl.toExtendStage(stage).webAPI.callInstanceCloseListeners()
        endTime = Some(time)

        //after shutdown, log the memory usage as a INFO message, so that one can find memory leaks in the log files
        if (Config.JPRO.logMemUsageAfter > 0) {
            // outside of the caller's disposal context, which may end with this instance
            withDetectDisposer(DefaultDetectDisposer)(in(Config.JPRO.logMemUsageAfter.s) --> {
                logMemUsage()

                if (!Config.JPRO.logAllMemUsage) {
                    //unreference cleanup detector, so that it can be collected
                    cleanupDetector = null
                }
            })
        }
        //mark the stage as collectable, so that JMemoryBuddy can track if it gets collected
        JMemoryBuddyLive.markCollectable(s"JPro_App_$name", _stage)

        // Set before the views are disposed, so any call to dispose made while they close returns
        // at the guard above.
        isDisposed = true
        closeReason = reason

        _stage = null //_stage is not needed/used - except for memory tracking - after disposing an instance
        stage = null;
        onStart = null //not needed after initialization
        onDispose = null //not needed after initialization

        // Removed from the instance list before the views are disposed.
        ServerInfo.instances = ServerInfo.instances.filter(_ != this)
        views.map(_.dispose(reason))

        val logMessage = StructuredLogMessage(
            message = s"Instance closed",
            "app_name" -> applicationName,
            "host_name" -> firstClientInfo.flatMap(Utils.getHostName(_)).getOrElse("Unknown"),
            "instance_id" -> instanceID,
            "browser" -> firstClientInfo.flatMap(Utils.getBrowser(_)).getOrElse("Unknown"),
            "browser_url" -> firstClientInfo.map(_.browserURL).getOrElse("Unknown"),
            "client_ip" -> firstClientInfo.map(_.remoteAddr).getOrElse("Unknown"),
            "reason" -> reason
        )
        logger.info(logMessage.toString)
    }

    //true after InstanceImpl#dispose was called
    var isDisposed = false
    //stores a reference of the reason why dispose was called the first time
    var closeReason : String = null

    /*
     * start the timer that gets automatically called after 1 minute, if there was no View
     * connected/associated to this instance. In this case, the instance will be closed via dispose().
     */

    when(!wasStarted) ==> (in (1 * minute) --> {
        // The instance may have started during the minute, so wasStarted is checked again before
        // disposing.
        if (!wasStarted) {
            logger.warn(s"Instance $name no view within 1 minute")
            dispose("no view within 1 minute")
        }
    })
    
    // logic to update tabCloseTime
    tabClosedBindable --> {
        // The timestamp marks when the condition became true and is cleared when it ends, feeding
        // closeTime.
        if (tabClosed) {
            tabCloseTime = Some(time)
        } else {
            tabCloseTime = None
        }
    }
    
    // logic to update disconnectTime
    isDisconnectedBindable --> {
        if (isDisconnected) {
            disconnectTime = Some(time)
        } else {
            disconnectTime = None
        }
    }

    // logic to update afkTime
    afkBindable --> {
        if (afk) {
            afkTime = Some(time)
        } else {
            afkTime = None
        }
    }
    
    // logic to update backgroundTime
    backgroundBindable --> {
        if (background) {
            backgroundTime = Some(time)
        } else {
            backgroundTime = None
        }
    }
    

    
    
    // dispose sets stage to null, so this condition turns false after disposal and no further
    // close is scheduled from here.
    when (wasStarted && closeTime.isDefined && stage != null) ==> {
        val (closeInstant, reason) = closeTime.get
        val closeIn = toTime(closeInstant) - time
        //add some debugging messages if logCloseInstanceStrategy is set
        if (Config.JPRO.logCloseInstanceStrategy) {
            // The log line is deferred by 0.01s rather than written inside this block.
            in (0.01.s) --> {
                logger.info(s"CloseInstanceStrategy: instance: $instanceID closeIn: $closeIn, reason: $reason")
            }
        }
        // Waits at least one second even if the close instant has already passed; a closeIn of
        // minus five seconds still waits 1s.
        in (1.s max closeIn) --> {
            dispose("close-" + reason)
        }
    }

    ServerInfo.instances ::= this

}
