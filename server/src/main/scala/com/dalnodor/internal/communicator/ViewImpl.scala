/*
 * Streams one client's view of a running JavaFX application instance and feeds that client's input
 * back into it. A serializer turns the stage into Add, Update, Delete and Result deltas, which
 * this class buffers. After each layout pulse of the scene, sendUpdate packs the buffered deltas
 * and queued commands into a numbered ServerMessageData and passes it to the abstract send,
 * chained on futures so messages go out in order. receiveInput routes client messages to web API
 * properties, file uploaders, loggers, the stage size or the serializer's input stream.
 * Subscriptions collect in disps and dispose releases them, after which the view is inactive and
 * input is rejected.
 */
package com.dalnodor.internal.communicator

import javafx.scene.Scene

import com.dalnodor.WebAPIImpl
import com.dalnodor.WebAPIImpl._
import com.dalnodor.internal.config.ApplicationStarter.AppDef
import com.dalnodor.internal.config.{ApplicationStarter, Config}
import com.dalnodor.internal.logger.StructuredLogMessage
import com.dalnodor.internal.stats.{InstanceInfo, ServerInfo, ViewInfo}
import com.dalnodor.internal.util.Utils
import com.dalnodor.meta.stream.Util._
import com.dalnodor.meta.stream.FXAppSerializer
import p.Data.Input._
import p.Data._
import simplefx.core._
import simplefx.all._
import simplefx.util.ReflectionUtil._

import scala.collection.JavaConverters._
import scala.collection.immutable.{HashMap, HashSet}
import scala.collection.mutable.ArrayBuffer
import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

abstract class ViewImpl(_instance: InstanceInfo,val clientInfo: ClientInfo) extends ViewInfo {
  /**
   * Gets the instance from ApplicationStarter.getApplication for the app definition, passing the
   * optional new instance ID along.
   */
  def this(appDef:  AppDef, clientInfo: ClientInfo, newInstanceID: Option[String] = None) = {
    this(ApplicationStarter.getApplication(appDef, newInstanceID), clientInfo)
  }

  private val viewCreatedLogMessage = StructuredLogMessage(
    message = "View created",
    data = List(
      "app_name" -> instance.applicationName,
      "host_name" -> Utils.getHostName(clientInfo).getOrElse("Unknown"),
      "instance_id" -> instance.instanceID,
      "browser" -> Utils.getBrowser(clientInfo).getOrElse("Unknown"),
      "browser_url" -> clientInfo.browserURL,
      "client_ip" -> clientInfo.remoteAddr
    )
  )
  logger.info(viewCreatedLogMessage.toString)

  def UPDATE_FREQUENCY: Time = second / 30

  var finished: Boolean = false
  /**
   * With the default false, sendUpdate ignores finished; an override returning true holds messages
   * back until a pulse has no runAfterUpdate tasks.
   */
  def sendWhenFinished: Boolean = false

  /**
   * Holds every subscription this view makes; dispose calls each one and empties the list.
   */
  var disps = List[simplefx.core.Disposer]()

  assert(schedulerIsRunning())
  assert(_instance.stage != null,"Stage of Instance was null!")

  ServerInfo.viewsCreated = ServerInfo.viewsCreated + 1

  /**
   * Kept as a var because dispose sets it to null, after which deltaStream and inputStream return
   * null.
   */
  var serializer: FXAppSerializer = new FXAppSerializer(stage, userid, clientInfo.pixelRatio)
  def cleanupDetector = serializer.cleanupDetector
  active = true
  updated {
    if (serializer != null)
      serializer.activeBindable := true
  }
  def deltaStream = if (serializer != null) serializer.deltaStream else null
  def inputStream = if (serializer != null) serializer.inputStream else null

  /**
   * Commands are prepended, so the list is newest-first; sendUpdate reverses it before sending.
   */
  var commands = List.empty[Command]
  commands ::= ServerInformations(instance.instanceID, Config.JPRO.addInstanceID)
  // While the stage is non-null, each change of commandsLeftBindable moves the pending
  // commandsLeft into commands and clears them, so they go out with the next message.
  disps ::= stageBindable ==> { stage =>
    if (stage != null) {
      commandsLeftBindable --> { _ =>
        commands :::= commandsLeft
        commandsLeft = Nil
      }
    }
  }

  @Bind val instance: InstanceInfo = _instance
  @Bind val stage: Window = <*>(instance.stageBindable)

  var lastSceneSize: (Double, Double) = (0,0);
  var nextSceneSize: (Double, Double) = (0,0);

  /**
   * Delta buffers. adds holds tokens for consecutive new IDs starting at lastStartID, and changes
   * holds updates to IDs already sent. Both are swapped for empty ones on each send.
   */
  var delets: Set[Int] = HashSet[Int]()
  var lastStartID = 0
  var adds : ArrayBuffer[Token]= ArrayBuffer[Token]();
  var changes : Map[Int, Token] = HashMap[Int, Token]()
  /**
   * Returns the current nextIDVariable and then increments it, so Adds must arrive in ID order.
   */
  def nextID: Int = {
    val result = nextIDVariable
    nextIDVariable += 1
    result
  }
  /**
   * Only the latest Result is kept until the next send.
   */
  var result: Option[Result] = None

  var changesCount = 0
  var deltaCount = 0
  var scenesSent = 0
  var deltaLastSecond = 0;
  var lastFuture = Future{}
  var lastMessageTime: Time = time
  var lastChangesEmpty = false

  // On each non-null scene, registers a post-layout pulse listener that calls sendUpdate; the
  // returned disposer removes it again.
  disps ::= stage.sceneBindable ==> { scene: Scene =>
    if (scene != null) {
      val r: Runnable = () => sendUpdate()
      scene.addPostLayoutPulseListener(r)
      DetectedDisposer {
        scene.removePostLayoutPulseListener(r)
      }
    }
  }

  var messageCounter = 1

  // Once a second, folds deltaLastSecond into deltaCount and resets it.
  disps ::= every(second) --> {
    deltaCount += deltaLastSecond;
    deltaLastSecond = 0;
  }
  var nextIDVariable = 0

  disps ::= deltaStream --> { delta_ =>
    deltaCount += 1
    delta_ match {
      case delta: Update =>
        val Update(id, token) = delta
        // An ID at or past lastStartID is still unsent, so its Add token is overwritten in place.
        // For example, with lastStartID 100, Update(103, t) replaces adds(3). Older IDs go into
        // changes, where a later update replaces an earlier one.
        if (id >= lastStartID) {
          adds(id-lastStartID) = token
        } else
          changes += id -> token
      case delta: Add =>
        val Add(id, token) = delta
        val expectedID = nextID
        // Each Add must carry exactly the next ID, with no gaps or repeats.
        assert(id == expectedID, s"id $id with token $token had wrong id, expected: $expectedID!");
        adds.append(token)
      case delta: Delete =>
        val Delete(id) = delta
        delets += id
        // A pending change to a deleted ID is dropped, so only the delete is sent.
        changes -= id
      case delta: Result =>
        scenesSent += 1
        result = Some(delta)
    }
  }

  /**
   * True after more than two seconds without a message, which forces a message even when nothing
   * changed.
   */
  def pingRequired = time - lastMessageTime > 2.s

  def sendUpdate(): Unit = {
    // force a css pass before sending
    stage.scene.useReflection.doCSSPass()

    val usedTime = time
    // Tasks are taken and cleared before sending, so tasks added while they run wait for the next
    // pulse.
    var runAfterUpdateTasks = stage.webAPI.runAfterUpdateTasks
    stage.webAPI.runAfterUpdateTasks = Nil
    if (runAfterUpdateTasks.isEmpty) {
      finished = true;
    }
    val sendFinishCond = if (sendWhenFinished) finished else true
    // lastChangesEmpty being false means the previous message carried changes, so one more message
    // is sent even if nothing else is pending.
    if(sendFinishCond && active && (!adds.isEmpty || ! changes.isEmpty || !lastChangesEmpty || !result.isEmpty || !commands.isEmpty || pingRequired)) {
      try {
        lastMessageTime = time
        lastChangesEmpty = changes.isEmpty
        // The sent adds start at the old lastStartID; advancing it to nextIDVariable makes the
        // next batch start at the first unsent ID.
        val lastStartID = this.lastStartID
        this.lastStartID = nextIDVariable
        val deletsToSend = delets
        delets = HashSet()
        val addsToSend = adds.toArray
        adds = ArrayBuffer()
        val changesToSend = changes
        changes = HashMap()
        val resultToSend = result
        result = None
        val commandsToSend = commands.reverse
        commands = Nil
        val messageID = messageCounter
        messageCounter +=1
        // Buffers were swapped above, so new deltas fill fresh buffers. Mapping on lastFuture runs
        // each message's send only after the previous one completes, keeping message IDs in order.
        lastFuture = lastFuture.map { _ =>
          try {
            changesCount = changesCount + changesToSend.size
            val data = ServerMessageData(
              (usedTime / millisecond).toLong, messageID, commandsToSend, deletsToSend,lastStartID, addsToSend,changesToSend, resultToSend )

            if (Config.JPRO.logSentPackageInfo) {
              logger.info("")
              logger.info("Package: ")
              logger.info(s"message: $messageID")
              logger.info(s"deletes: ${deletsToSend.size}")
              logger.info(s"startID: ${lastStartID}")
              logger.info(s"adds   : ${addsToSend.size}")
              logger.info(s"changes: ${changesToSend.size}")
            }
            
            if (Config.JPRO.logSentData) {
              logger.info(s"Sending: $data")
            }

            send(data)
          } catch {

            case e: Throwable =>
              logger.error("JavaFXStreamer: channel push failed!",e)
          }
        }
      } catch {
        case e: Throwable =>
          logger.error("JavaFXStreamer: channel push failed!",e)
      }
    }

    // run the tasks collected for after the update
    runAfterUpdateTasks.reverse.map { f =>
      try {
        f()
      } catch {
        case e: Throwable =>
          logger.error("WebAPI.runAfterUpdate - provided function failed!",e)
      }
    }
  }

  var closeReason: String = null

  /**
   * Must run on the application thread while the view is active; a second call fails the first
   * assertion.
   */
  def dispose(reason: String): Unit = {
    
    assert(this.active,s"Can't dispose, the JPro view is no longer active. Close reason was: $closeReason")
    assert(schedulerIsRunning())
    assert(isApplicationThread)
    
    closeConnection(reason, 1)

    // deactivate the serializer and release the reference to it
    serializer.active = false
    serializer = null
    instance.lastViewStopReason = Some(reason)

    // Releases the subscriptions, including the pulse listener, so sendUpdate is no longer
    // triggered.
    disps.foreach(_.dispose())
    disps = Nil

    active = false
    closeReason = reason
    closeTime = time

    val logMessage = StructuredLogMessage(
      message = "View closed",
      data = List(
        "app_name" -> instance.applicationName,
        "host_name" -> Utils.getHostName(clientInfo).getOrElse("Unknown"),
        "instance_id" -> instance.instanceID,
        "browser" -> Utils.getBrowser(clientInfo).getOrElse("Unknown"),
        "browser_url" -> clientInfo.browserURL,
        "client_ip" -> clientInfo.remoteAddr,
        "reason" -> reason
      )
    )
    logger.info(logMessage.toString)
  }

  def explicitlyClose(reason: String) {
    explicitlyClosed = true;
    dispose(reason)
  }

  /**
   * Does nothing by default; dispose calls it with code 1.
   */
  def closeConnection(reason : String, code: Int): Unit = {}
  

  /**
   * Called from the future chain built in sendUpdate, not from the application thread.
   */
  def send(output: ServerMessage): Unit

  /**
   * Must run on the application thread while active; messageSize defaults to 0 and is added to
   * dataReceived.
   */
  def receiveInput(message: ClientMessageInput, messageSize: Int = 0): Unit = {
    assert(isApplicationThread(),s"isApplicationThread was ${isApplicationThread()}")

    assert(active,"Can't proccess input, the JPro view is no longer active.")

    message.stats.foreach {
      case ("averageJitter", v) => runLater {
        averageJitter = millisecond * v
      }
      case ("averageLatency", v) => runLater {
        averageLatency = millisecond * v
      }
      case _ =>
    }

    // Input is held until a serializer exists and its stage is showing, then emitted once the
    // condition becomes true.
    def cond = inputStream != null && serializer.stage.showing
    def emitToInputStream(input : InputToken) = {
      if (cond) {
        inputStream.emit(input)
      } else { // wait until the cond is fulfilled
        onceWhen(cond) --> {
          inputStream.emit(input)
        }
      }
    }
    message.input.collect{ _ match {
      case CommandResult(i, ret) =>
        stage.webAPI.setCommandResult(i,ret)
      case SelectedFiles(id,files) => inFX {
        println(s"got selected files: ${files.mkString("\n")}")
        assert(files.length > 0)
        assert(files.forall(f => f.objectURL.!=(null)), files)
        val jsFiles = files.map(f => createJSFileImpl(stage, f.name, f.size, f.objectURL))
        val node = WebAPIImpl.getNodeByID(id)
        // In single-file mode the first file is stored and its name goes to onFileSelected;
        // onFilesSelected receives all files in either mode.
        if (node.fileUploaderImpl.singleFileActivated) {
          node.fileUploaderImpl.jsFileO = jsFiles.headOption
          val handler = node.fileUploaderImpl.onFileSelectedProperty.get()
          if (handler != null) {
            handler.handle(jsFiles.head.getFilename())
          }
        }
        val handler = node.fileUploaderImpl.onFilesSelectedProperty.get()
        if (handler != null) {
          handler.accept(jsFiles.map(f => f: com.dalnodor.webapi.WebAPI.JSFile).asJava)
        }
      }
      case FileDropHover(id,list) => inFX {
        val node = WebAPIImpl.getNodeByID(id)
        node.fileUploaderImpl.filesDragOverTypes = list
      }
      case UploadProgress(id,value) => inFX {
        val jsfile = WebAPIImpl.getJSFileByID(id)
        // Progress is capped at 0.99 and never decreases. For example, with current progress 0.5,
        // a value of 1.0 gives 0.99 and 0.3 keeps 0.5.
        jsfile.progress = value min 0.99 max jsfile.progress
      }
      case LoggingMessage(msg, level) =>
        level match {
          case TRACE => ViewInfo.jsLogger.trace(s"received msg: $msg")
          case DEBUG => ViewInfo.jsLogger.debug(s"received msg: $msg")
          case INFO => ViewInfo.jsLogger.info(s"received msg: $msg")
          case WARN => ViewInfo.jsLogger.warn(s"received msg: $msg")
          case ERROR => ViewInfo.jsLogger.error(s"received msg: $msg")
        }
      case ChangedDarkMode(dark) => simplefx.core.withExceptionHandling {
        stage.webAPI.darkModeBind = dark
      }
      case ChangedPixelRatio(ratio) => simplefx.core.withExceptionHandling {
        stage.webAPI.devicePixelRatioBind = ratio
      }
      case ChangedSize(width,height) =>
        nextSceneSize = (width, height)
        simplefx.core.withExceptionHandling {
          // prefWH is set only when the reported size differs from the last applied one.
          if (lastSceneSize != nextSceneSize) {
            lastSceneSize = nextSceneSize
            stage.prefWH = lastSceneSize
          }
        }
      case UpdateCookies(cookies) => simplefx.core.withExceptionHandling {
        stage.webAPI.updateCookies(cookies)
      }
      case UpdateBackground(isBackground) => simplefx.core.withExceptionHandling {
        background = isBackground
      }

      // Any other token counts as a user action. A mouse exit clears mousePos, and other mouse
      // events record their position.
      case token =>
        simplefx.core.runLater {
          lastUserAction = time
          token match {
            case mouseEvent: MouseEventToken =>
              if (mouseEvent.`type` == MouseExited) mousePos = None
              else mousePos = Some(mouseEvent.pos)
            case _ =>
          }
          emitToInputStream(token)
        }

      }
    }
    dataReceived += messageSize
  }

}
