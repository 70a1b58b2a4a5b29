/*
 * Bridges JavaFX windows and nodes to a browser client. Each root window lazily gets a WebAPIImpl,
 * which turns calls into Data commands queued on every view of that window's instance; browser
 * replies come back through numbered callbacks. registerStage creates an instance for an extra
 * window, and when a client connects, registerApplication copies the client's info into that
 * window's WebAPIImpl. Nodes and browser files get random Long ids held in global maps of weak
 * references, and those entries are pruned on the FX thread once the object is collected. Local
 * URLs are exposed through publicURLS, where each entry carries a cleanup action and is scheduled
 * for removal after one minute unless it was cleaned up earlier.
 */
package com.dalnodor

import java.io.File
import java.lang.ref.WeakReference
import java.net._
import java.util
import java.util.HashMap
import java.util.concurrent.{CompletableFuture, CountDownLatch, TimeUnit}
import java.util.function.Consumer

import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.internal.webapi.impl.{JavaInstanceInfoImpl, JavaServerInfoImpl}
import com.dalnodor.meta.gc.CleanupDetector
import com.dalnodor.webapi.{JProApplication, _}
import javafx.application.{Application, Platform}
import javafx.beans.property._
import javafx.collections.{FXCollections, ObservableList, ObservableMap}
import javafx.geometry.Rectangle2D
import javafx.scene.{Node, Scene}
import javafx.scene.image.Image
import javafx.stage.{PopupWindow, Stage, Window}
import org.slf4j.LoggerFactory
import p.Data
import p.Data.Input

import scala.annotation.tailrec
import scala.collection.JavaConverters._
import scala.io.Source
import scala.util.Using
import simplefx.core._
import simplefx.all._
import com.dalnodor.webapi.WebAPI.FileSelectedListener
import simplefx.core.BindableTypeExtractor._
import simplefx.util.Predef.memoize
import com.dalnodor.meta.gc.CleanupDetector._
import com.dalnodor.meta.stream.{Util, UtilResource}
import com.dalnodor.meta.stream.Util.{toExtScene, toExtWindowPosition}
import com.dalnodor.meta.stream.UtilResource.toExtImage

object WebAPIImpl {

  /**
   * Keys are lower-cased, normalized URL strings, and each value is the cleanup run by cleanup.
   * The map is immutable but shared by all windows, and every change reassigns this var.
   */
  var publicURLS: Map[String, Runnable] = Map()

  /**
   * Marks the window as an app object, rejects a Stage that has an owner, and builds a
   * "dynamic-stage" InstanceImpl around it. It returns the instance id, which openStageAsPopup and
   * openStageAsTab embed into a /jpro/stage/ path. The connect callback hands the window to
   * registerApplication.
   */
  def registerStage(stage: Window): String = {
    simplefx.core.withStart {
      stage.getProperties.put(Util.IS_APP_OBJECT, null)
      stage match {
        case stage: Stage =>
          val owner = stage.owner
          if (owner != null) throw new IllegalStateException(s"The owner of the stage must be null but was $owner!")
        case _ => // good
      }
      val instance = new InstanceImpl(
        "dynamic-stage",
        None,
        stage,
        ((id, clientInfo) => {
          // Only a Stage can be shown here. Any other Window type must already be showing, or the
          // assert below fails when assertions are enabled.
          if (!stage.showing && stage.isInstanceOf[Stage]) stage.asInstanceOf[Stage].show()
          assert(stage.isShowing, "Stage was not showing!")
          // The app is None, so no application object receives the WebAPI; only the window's
          // WebAPIImpl is filled from clientInfo.
          registerApplication(id, None, stage, clientInfo)
        }),
        () => {} // app stop callback
      )
      instance.instanceID

    }
  }
  /**
   * Per-node extension, reached through the implicit toExtendNode.
   */
  final class ExtendNode(x: Node) {
    /**
     * Lazy, so a node only gets an uploader when makeFileUploadNode or makeMultiFileUploadNode
     * asks for one, and both return this same instance.
     */
    lazy val fileUploaderImpl = new FileUploaderImpl(x)
    /**
     * On first access, picks a random non-negative id and registers it in webAPIIDToNode. The weak
     * reference keeps the registry from holding the node alive, and a phantom-based hook removes
     * the entry on the FX thread after the node is collected.
     */
    @EnhancedBindable val webAPIID: Long = {
      val id = random[Long].abs
      webAPIIDToNode += id -> new WeakReference[Node](x)
      x.onCleanup {
        runLater {
          webAPIIDToNode -= id
        }
      }(CleanupDetector.Detectors.PhantomBasedCleanupDetector)
      id
    }
  }
  /**
   * Per-window state. instance starts as null, and addCommand, loadNode and closeInstance
   * dereference it.
   */
  final class ExtendStage(stage: Window) {
    var instance: InstanceImpl = null
    val webAPI = new WebAPIImpl(stage)
  }

  /**
   * These conversions let a Window or Node use extension members directly, as in stage.webAPI or
   * node.webAPIID. Values written through one conversion, such as clientInfo, are read back
   * through later ones.
   */
  final implicit def toExtendStage(window: Window): ExtendStage = window.extension[ExtendStage]
  final implicit def toExtendNode(node: Node): ExtendNode = node.extension[ExtendNode]

  /**
   * A Stage counts only after registerApplication has set its clientInfo. A popup defers
   * recursively to its owner, and a null owner falls to the last case and gives false.
   */
  def containsWebAPI(window: Window): Boolean = window match {
    case stage: Stage if stage.webAPI.clientInfo != null => true
    case popup: PopupWindow => containsWebAPI(popup.getOwnerWindow)
    case _ => false
  }

  /**
   * Climbs internalOwner until it reaches a window with no owner, so a dialog owned by the main
   * stage shares the main stage's WebAPIImpl.
   */
  def getWebAPI(window: Window): WebAPI = {
    assert(window != null, "The window must not be null!")
    val owner = window.internalOwner
    if (owner == null) {
      window.webAPI
    } else {
      getWebAPI(owner)
    }
  }

  /**
   * Must run before anything reads clientInfo, such as getBrowserURL, getServer or
   * createPublicFileImpl. Only a JProApplication receives the WebAPI; any other app, or None, is
   * ignored.
   */
  def registerApplication(id: String, app: Option[Application], window: Window, clientInfo: Input.ClientInfo): Unit = {
    window.webAPI.clientInfo = clientInfo
    window.webAPI.instanceID = id
    window.webAPI._darkMode.set(clientInfo.dark)
    window.webAPI._devicePixelRatio.set(clientInfo.pixelRatio)
    window.webAPI.updateCookies(clientInfo.cookies)
    app.map {
      case app: JProApplication => app.setWebAPI(window.webAPI)
      case _ =>
    }
  }

  /**
   * The lookup ignores case because keys are stored lower-cased.
   */
  def isPublicURL(x: String) = publicURLS.contains(x.toLowerCase)

  /**
   * Runs the entry's cleanup, then removes it. An unknown URL throws NoSuchElementException from
   * the map lookup.
   */
  def cleanup(x: String) = {
    publicURLS(x.toLowerCase).run()
    publicURLS -= x.toLowerCase
  }
  /**
   * Normalizing removes "." and ".." segments, so equivalent URLs land on the same publicURLS key.
   */
  def normalizeURL(x: URL) = x.toURI.normalize.toURL

  /**
   * Both registries map ids to weak references. getNodeByID and getJSFileByID throw for an unknown
   * id, and return null if the referent was collected but its entry is not yet pruned.
   */
  var webAPIIDToNode: Map[Long, WeakReference[Node]] = Map()
  var jsFileMap: Map[Long, WeakReference[JSFileImpl]] = Map()

  def getNodeByID(id: Long) = webAPIIDToNode(id).get
  def getJSFileByID(id: Long) = jsFileMap(id).get

  /**
   * A file held by the browser. uploadFile sends one UploadFile command, and the first non-null
   * value written to _uploadedFile completes uploadedFileFuture.
   */
  abstract class JSFileImpl extends WebAPI.JSFile {
    val id: Long = random[Long].abs
    val webAPI: WebAPI
    lazy val _progress = new SimpleDoubleProperty(0.0)
    lazy val _uploadedFile = new SimpleObjectProperty[File](null)

    val objectURL: JSVariable

    /**
     * The JSVariable's name is the URL wrapped in double quotes (see createJSFileImpl). Dropping
     * one character at each end turns "\"blob:x\"" into blob:x.
     */
    def rawObjectURL = objectURL.getName.dropRight(1).drop(1) // removes first and last "\""

    override def progressProperty(): ReadOnlyDoubleProperty = _progress

    override def uploadedFileProperty(): ReadOnlyObjectProperty[File] = _uploadedFile

    /**
     * Ensures that repeated uploadFile or getUploadedFileFuture calls send the command only once.
     */
    var uploadStarted = false

    override def uploadFile() = {
      if (!uploadStarted) {
        uploadStarted = true
        // The command carries the same id that keys this file in jsFileMap, as a string.
        webAPI.asInstanceOf[WebAPIImpl].addCommand(Data.UploadFile(this.id.toString, getFilename, this.rawObjectURL))
      }
    }

    val uploadedFileFuture = new CompletableFuture[File]()
    /**
     * Starts the upload if it has not started yet, then returns a future that completes once
     * uploadedFile becomes non-null.
     */
    def getUploadedFileFuture(): CompletableFuture[File] = {
      uploadFile()
      uploadedFileFuture
    }

    @EnhancedBindable
    var progress: Double = _progress

    @EnhancedBindable
    var uploadedFile: File = _uploadedFile

    // onceWhen fires a single time, so later changes to uploadedFile do not touch the future
    // again.
    onceWhen (uploadedFile != null) --> {
      uploadedFileFuture.complete(uploadedFile)
    }
  }

  /**
   * Builds a file bound to the root WebAPI of the window. The JSVariable gets the quoted URL as
   * its name, plus a script that revokes the browser object URL.
   */
  def createJSFileImpl(window: Window, filename: String, size: Long, _objectURL: String) = {
    val res: JSFileImpl = new JSFileImpl {
      override val webAPI = getWebAPI(window)
      override val objectURL = new JSVariable(webAPI, "\"" + _objectURL + "\"", s"""URL.revokeObjectURL("${_objectURL}")""")
      def getObjectURL: JSVariable = objectURL
      override def getFileSize: Long = size
      override def getFilename: String = filename
      // These asserts see filled fields because an anonymous class body initializes its members in
      // order.
      assert(_objectURL != null)
      assert(webAPI != null)
    }
    // The weak registration lets the file be collected, and the detector below prunes its entry on
    // the FX thread.
    jsFileMap += (res.id -> new WeakReference(res))
    val resID = res.id // avoid memory leak by not using res in closure
    de.sandec.jmemorybuddy.CleanupDetector.onCleanup(res, () => {
      runLater {
        jsFileMap -= resID
      }
    })
    res
  }

  // TODO : take this seriously. Do we loose 64bit precision?
  class FileUploaderImpl(node: Node) extends WebAPI.FileUploader with WebAPI.MultiFileUploader {

    /**
     * Set only by makeFileUploadNode and makeFileUploadNodeStatic; the multi-file paths leave it
     * false.
     */
    var singleFileActivated: Boolean = false

    lazy val _uploadedFile = new SimpleObjectProperty[File]

    /**
     * The defaults "" and 0 match what the bindings below produce when no file is selected.
     */
    lazy val _selectedFile = new SimpleStringProperty("")
    lazy val _selectedFileSize = new SimpleIntegerProperty(0)

    lazy val _supportedExtensions: ObservableList[String] = FXCollections.observableArrayList[String]()

    lazy val _selectionMode = new SimpleObjectProperty(SelectionMode.SINGLE)
    lazy val _selectFileOnDrop = new SimpleBooleanProperty(false)
    lazy val _selectFileOnClick = new SimpleBooleanProperty(false)
    lazy val _progress = new SimpleDoubleProperty()
    lazy val _jsFile = new SimpleObjectProperty[WebAPI.JSFile]()
    lazy val _onFileSelected = new SimpleObjectProperty[FileSelectedListener]
    lazy val _fileDragOver = new SimpleBooleanProperty(false)

    lazy val _filesDragOverTypes = FXCollections.observableArrayList[String]()

    lazy val _shouldCreateObjectURL = new SimpleBooleanProperty(false)
    lazy val _objectURL = new SimpleObjectProperty[JSVariable]()

    lazy val _onFilesSelected = new SimpleObjectProperty[Consumer[util.List[WebAPI.JSFile]]]()

    /**
     * Replacing jsFileO is the only step needed; the bindings below then push the new file's
     * progress, size, name, uploaded file and object URL into the public properties.
     */
    def setJSFile(_jsFile: JSFileImpl): Unit = {
      jsFileO = Some(_jsFile)
    }

    def uploadedFileProperty(): ReadOnlyObjectProperty[File] = _uploadedFile
    def supportedExtensions(): ObservableList[String] = _supportedExtensions
    def selectedFileProperty(): ReadOnlyStringProperty = _selectedFile
    def selectedFileSizeProperty(): ReadOnlyIntegerProperty = _selectedFileSize
    def selectionModeProperty(): ObjectProperty[SelectionMode] = _selectionMode
    def selectFileOnDropProperty(): BooleanProperty = _selectFileOnDrop
    def selectFileOnClickProperty(): BooleanProperty = _selectFileOnClick
    def progressProperty(): ReadOnlyDoubleProperty = _progress
    def jsFileProperty(): ReadOnlyObjectProperty[WebAPI.JSFile] = _jsFile
    override def fileDragOverProperty(): BooleanProperty = _fileDragOver
    def getFilesDragOverTypes(): ObservableList[String] = _filesDragOverTypes
    def onFileSelectedProperty(): ObjectProperty[FileSelectedListener] = _onFileSelected
    def shouldCreateObjectURLProperty(): BooleanProperty = _shouldCreateObjectURL
    def objectURLProperty(): ObjectProperty[JSVariable] = _objectURL
    def onFilesSelectedProperty(): ObjectProperty[Consumer[util.List[WebAPI.JSFile]]] = _onFilesSelected

    @EnhancedBindable var uploadedFile: File = _uploadedFile
    @EnhancedBindable var selectedFile: String = _selectedFile
    @EnhancedBindable var selectedFileSize: Int = _selectedFileSize
    @EnhancedBindable var supportedExtensionsList: List[String] = _supportedExtensions

    @EnhancedBindable var selectionMode: SelectionMode = _selectionMode
    @EnhancedBindable var selectFileOnDrop: Boolean = _selectFileOnDrop
    @EnhancedBindable var selectFileOnClick: Boolean = _selectFileOnClick
    @EnhancedBindable var progress: Double = _progress
    @EnhancedBindable var jsFile: WebAPI.JSFile = _jsFile

    @EnhancedBindable var fileDragOver: Boolean = _fileDragOver
    @EnhancedBindable var filesDragOverTypes: List[String] = _filesDragOverTypes

    @EnhancedBindable var shouldCreateObjectURL: Boolean = _shouldCreateObjectURL
    @EnhancedBindable var objectURL: JSVariable = _objectURL

    /**
     * Derived from the mode, and true only for SelectionMode.MULTIPLE.
     */
    @EnhancedBindable val multiple: Boolean = <--(selectionMode == SelectionMode.MULTIPLE)
    @EnhancedBindable var jsFileO: Option[JSFileImpl] = None

    // Each binding follows the current jsFileO, falling back to 0.0, 0, "" or null while it is
    // None.
    progress <-- jsFileO.map(_.progress).getOrElse(0.0)
    selectedFileSize <-- jsFileO.map(_.getFileSize.toInt).getOrElse(0)
    selectedFile <-- jsFileO.map(_.getFilename).getOrElse("")
    uploadedFile <-- jsFileO.map(_.uploadedFile).getOrElse(null)
    objectURL <-- jsFileO.map(_.objectURL).getOrElse(null)

    jsFile <-- jsFileO.getOrElse(null)

    /**
     * Throws IllegalStateException before any file is selected. Otherwise it delegates to the
     * file, whose own flag keeps the upload from starting twice.
     */
    override def uploadFile(): Unit = {
      if (jsFileO.isEmpty) throw new IllegalStateException("No file was selected!")
      jsFileBindable.get.uploadFile()
    }

    // True while the browser reports at least one dragged type; an empty list gives false.
    fileDragOver <-- (filesDragOverTypes.size > 0)
  }

  /**
   * A static entry point that reuses the per-node uploader. makeFileUploadNodeStatic sets
   * singleFileActivated just as makeFileUploadNode does.
   */
  object WebAPIStaticImpl extends WebAPI.WebAPIStatic {
    override def getServerInfo(): ServerInfo = new JavaServerInfoImpl()
    override def makeFileUploadNodeStatic(node: Node): WebAPI.FileUploader = {
      node.fileUploaderImpl.singleFileActivated = true
      node.fileUploaderImpl
    }

    override def makeMultiFileUploadNodeStatic(node: Node): WebAPI.MultiFileUploader = {
      node.fileUploaderImpl
    }

    override def setLosslessStatic(image: Image, value: Boolean) = {
      image.lossless = value
    }
    override def createVirtualImage(url: String, w: Int, h: Int): Image = UtilResource.createVirtualImage(url, w, h)
    override def createVirtualImage(url: String, w: Int, h: Int, jproServerAsProxy: Boolean): Image = UtilResource.createVirtualImage(url, w, h, jproServerAsProxy)
  }

  /**
   * One instance per root window. Commands are prepended to every view's commandsLeft, so each
   * list runs newest-first. Browser results return through setCommandResult, keyed by ids from
   * newID.
   */
  class WebAPIImpl(val stage: Window) extends WebAPI {

    /**
     * With no views, the command is dropped.
     */
    def addCommand(x: Data.Command): Unit = {
      stage.instance.views.foreach { view =>
        view.commandsLeft = x :: view.commandsLeft
      }
    }

    var instanceCloseListeners: Set[InstanceCloseListener] = Set()

    /**
     * runAfterUpdate prepends, so this list also runs newest-first.
     */
    var runAfterUpdateTasks: List[() => Unit] = List()

    override def getBrowserURL(): String = clientInfo.browserURL

    /**
     * Parses a string like "a=1; b=2" into a map and mirrors it into cookies. A piece without
     * exactly one "=" fails the Array pattern before any mutation, so the whole update is skipped
     * and a warning is logged. A blank string leaves cookies unchanged.
     */
    def updateCookies(cookie: String) = {
      try {
        if (cookie.trim() != "") {
          val cookiesScala = cookie.split(';').map(_.trim).map(x => {
            val Array(name, value) = x.split("=")
            (name, value)
          }).toMap
          // delete old keys:
          cookies.keySet().asScala --
            cookiesScala.keySet map { (k: String) => cookies.remove(k) }
          // add new key values:
          cookiesScala map { case (key, value) => cookies.put(key, value) }
        }
      } catch {
        case e: Throwable => logger.warn("Something wen't wrong parsing the cookie.")
      }
    }

    /**
     * The mutable map stays internal; getCookies returns the unmodifiable view cookiesRO, which
     * still reflects every change.
     */
    lazy val cookies: ObservableMap[String, String] = FXCollections.observableMap(new HashMap[String, String]())
    lazy val cookiesRO = FXCollections.unmodifiableObservableMap[String, String](cookies)
    /**
     * Updates the local map and queues a command so the browser stores the same cookie;
     * deleteCookie does the same for removal.
     */
    override def setCookie(key: String, value: String) = {
      cookies.put(key, value)
      addCommand(Data.SetCookie(key, value))
    }
    override def deleteCookie(key: String) = {
      cookies.remove(key)
      addCommand(Data.DeleteCookie(key))
    }
    override def getCookies(): ObservableMap[String, String] = cookiesRO

    /**
     * Lazy, so the first access requires clientInfo to be set.
     */
    lazy val websocketCookies = clientInfo.websocketCookies.asJava
    override def getWebsocketCookies(): util.Map[String, String] = websocketCookies

    override def isMobile(): Boolean = clientInfo.isMobile

    override def getLanguage(): String = clientInfo.language
    override def getLanguages(): util.List[String] = clientInfo.languages.asJava

    override def getHeaders(): util.Map[String, util.List[String]] = clientInfo.headers.mapValues(_.asJava).asJava

    /**
     * The origin is always 0,0; only the width and height come from the client.
     */
    override def getBrowserSize(): Rectangle2D = new Rectangle2D(0, 0, clientInfo.browserWidth, clientInfo.browserHeight)

    /**
     * Written by registerApplication from clientInfo and exposed read-only; the same applies to
     * _devicePixelRatio.
     */
    lazy val _darkMode: BooleanProperty = new SimpleBooleanProperty(false)
    def darkMode(): ReadOnlyBooleanProperty = _darkMode
    def isDarkMode(): Boolean = darkMode().get()

    lazy val _devicePixelRatio: DoubleProperty = new SimpleDoubleProperty(1)
    def devicePixelRatio(): ReadOnlyDoubleProperty = _devicePixelRatio
    def getDevicePixelRatio(): Double = devicePixelRatio().get()

    /**
     * Stays null until registerApplication, so getters that read it before then throw
     * NullPointerException.
     */
    @EnhancedBindable var clientInfo: Input.ClientInfo = null

    override def getInstanceID(): String = instanceID
    /**
     * Returns the host plus the port when the URL has one. A browser URL with host h and port 8080
     * gives h:8080, while one without a port gives just h, because getPort returns -1.
     */
    override def getServer(): String = {
      val uri = new URI(getBrowserURL())
      val host = uri.getHost
      val port = uri.getPort
      val portStr = if (port != -1) ":" + port else ""
      host + portStr
    }

    @EnhancedBindable var instanceID: String = ""
    @EnhancedBindable var darkModeBind: Boolean = _darkMode
    @EnhancedBindable var devicePixelRatioBind: Double = _devicePixelRatio

    /**
     * Pending browser-to-Java callbacks, keyed by ids from newID.
     */
    var callbacks: Map[Int, (String => Unit)] = Map()

    val logger = LoggerFactory.getLogger(getClass.getName)

    /**
     * Dispatches on the FX thread. An id with no entry, because it was already removed or came
     * from a changed view, is logged and ignored.
     */
    def setCommandResult(id: Int, result: String): Unit = {
      inFX {
        if (callbacks.isDefinedAt(id)) {
          callbacks(id)(result)
        } else {
          logger.warn(s"Callback $id is not defined! (Changed View?)")
        }
      }
    }

    /**
     * Each listener runs inside its own try/catch, so one failure does not stop the rest.
     */
    def callInstanceCloseListeners(): Unit = {
      instanceCloseListeners.foreach { listener =>
        try {
          listener.handle()
        } catch {
          case e: Throwable => logger.error("Error while executing InstanceCloseListener: ", e)
        }
      }
    }

    /**
     * Draws random non-negative ints until one is not already a key in callbacks.
     */
    @tailrec
    final def newID(): Int = {
      val res = random[Int].abs
      if (callbacks.isDefinedAt(res)) {
        newID()
      } else {
        res
      }
    }

    /**
     * Each view serializes the node through its own serializer and receives a LoadNode carrying
     * the id that serializer returned.
     */
    override def loadNode(node: Node): Unit = {
      for (view <- stage.instance.views) yield {
        val id = view.serializer.serializer.loadNode(node)
        view.commandsLeft = Data.LoadNode(id) :: view.commandsLeft
      }
    }

    /**
     * Loads the node first so the browser knows it before DefineNode binds it as jpro.<name>. The
     * String overload defines a value under the bare name.
     */
    def registerValue(name: String, value: Node): Unit = {
      loadNode(value)
      addCommand(Data.DefineNode(s"jpro.$name", value.webAPIID))
    }

    def registerValue(name: String, value: String): Unit = {
      addCommand(Data.DefineValue(name, value))
    }

    /**
     * Follows the registerValue pattern but uses a fresh name such as jpro.var_3, which it returns
     * as a JSVariable. getHTMLViewElement and wrapNode work the same way.
     */
    def getElement(node: Node): JSVariable = {
      loadNode(node)
      val jsName = createUniqueJSName("jpro.var_")
      addCommand(Data.DefineNode(jsName, node.webAPIID))
      new JSVariable(this, jsName)
    }

    def getHTMLViewElement(node: HTMLView): JSVariable = {
      loadNode(node)
      val jsName = createUniqueJSName("jpro.var_")
      addCommand(Data.DefineHTMLViewElement(jsName, node.webAPIID))
      return new JSVariable(this, jsName)
    }

    def wrapNode(tag: String, node: Node): JSVariable = {
      loadNode(node)
      val jsName = createUniqueJSName("jpro.var_")
      addCommand(Data.WrapNode(tag, jsName, node.webAPIID))
      return new JSVariable(this, jsName)
    }

    /**
     * No cleanup is attached here, so this named callback's entry stays in callbacks, unlike the
     * entry from the unnamed overload.
     */
    def registerJavaFunction(name: String, callback: WebCallback): Unit = {
      val id = newID()
      val f: String => Unit = res => callback.callback(res)
      callbacks += id -> f
      addCommand(Data.DefineCallback(name, id))
    }

    /**
     * The name comes from the id, so id 42 is exposed as jpro.callback_42. When the returned
     * JSVariable is collected, cleanupID drops the entry.
     */
    def registerJavaFunction(callback: WebCallback): JSVariable = {
      val id = newID()
      val name = s"callback_$id"
      val f: String => Unit = res => callback.callback(res)
      callbacks += id -> f
      val jsv: JSVariable = new JSVariable(this, s"jpro.$name")
      cleanupID(jsv, id)
      addCommand(Data.DefineCallback(name, id))
      return jsv
    }

    /**
     * Removal happens through runLater once obj becomes phantom-reachable. The closure captures
     * only id, not obj.
     */
    def cleanupID(obj: AnyRef, id: Int): Unit = {
      obj.onCleanup {
        runLater {
          callbacks -= id
        }
      }(CleanupDetector.Detectors.PhantomBasedCleanupDetector)
    }

    /**
     * A listener added after disposal runs immediately on the calling thread instead of being
     * stored.
     */
    def addInstanceCloseListener(listener: InstanceCloseListener): Unit = {
      if (stage.instance.isDisposed) listener.handle() else instanceCloseListeners += listener
    }
    def removeInstanceCloseListener(listener: InstanceCloseListener): Unit = {
      instanceCloseListeners -= listener
    }

    /**
     * Wrapped in memoize keyed by URL, so repeated loadJSFile calls for an equal URL reuse the
     * cached result.
     */
    private val loadJSFileMemoizeHelper = memoize { (url : URL) =>
      assert(url != null, "loadJSFile: The url was null!")
      // Using.resource closes the stream even when reading fails.
      val script = Using.resource(url.openStream())(Source.fromInputStream(_).mkString)
      executeScript(script)
    }

    def loadJSFile(url : URL) : Unit =
      loadJSFileMemoizeHelper.apply(url)

    private val loadCSSFileMemoizeHelper = memoize { (url : URL) =>
      assert(url != null, "loadJSFile: The url was null!")
      val css = Using.resource(url.openStream())(Source.fromInputStream(_).mkString)
      // Backslashes are escaped first so the ones added later are not doubled. Quotes and line
      // breaks are escaped so the CSS fits inside one double-quoted JS string.
      val escapedCss = css.replace("\\", "\\\\")
                          .replace("'", "\\'")
                          .replace("\"", "\\\"")
                          .replace("\n", "\\n")
                          .replace("\r", "\\r")
      // language=JavaScript
      executeScript("var cssElem=document.createElement('style');" +
          "cssElem.textContent = \"" + escapedCss + "\";" +
          "document.head.appendChild(cssElem);"
      )
    }

    def loadCSSFile(url : URL) : Unit =
      loadCSSFileMemoizeHelper.apply(url)

    /**
     * Takes a fresh id but registers no callback, so no result is delivered back. addCommand runs
     * on the FX thread through inFX.
     */
    override def executeScript(code: String): Unit = {
      val id = newID()
      inFX {
        addCommand(Data.DefaultCommand(id, code))
      }
    }

    /**
     * Blocks the caller for up to 60 s on a latch. It refuses the FX thread because the result
     * callback is dispatched on that thread. On timeout or interrupt it returns null.
     */
    override def executeScriptWithReturn(code: String): String = {
      if (Platform.isFxApplicationThread()) {
        throw new Exception("Please make sure that you call this method not from FX application thread.")
      }
      var returnResult: String = null

      var latch = new CountDownLatch(1)
      inFX {
        executeScriptWithListener(code, new ScriptResultListener {
          override def handle(result: String): Unit = {
            returnResult = result
            latch.countDown()
          }
        })
      }
      try {
        // wait max 60s to retrieve the result.
        if (!latch.await(60, TimeUnit.SECONDS)) logger.info("WebAPIImpl: time out while executing javascript.")
      } catch {
        case e: InterruptedException => Thread.currentThread().interrupt()
      }
      return returnResult
    }

    /**
     * The callback removes itself before calling the listener, so each result is handled once.
     */
    override def executeScriptWithListener(code: String, listener: ScriptResultListener): Unit = {
      val id = newID()
      val f: String => Unit = res => { callbacks -= id; listener.handle(res) }
      callbacks += id -> f
      inFX {
        addCommand(Data.DefaultCommandReturn(id, code))
      }
    }

    /**
     * Kept per WebAPIImpl and starting at 0, so the first name is the prefix followed by 1.
     */
    var counter = 0

    override def createUniqueJSName(): String = createUniqueJSName("jpro-")

    override def createUniqueJSName(prefix: String): String = {
      counter += 1
      prefix + counter
    }

    /**
     * Assigns the result to a fresh name, as in jpro.var_5 = <code>;, and returns a handle to that
     * name without reading the value back.
     */
    override def executeScriptWithVariable(code: String): JSVariable = {
      val jsName = createUniqueJSName("jpro.var_")
      executeScript(s"$jsName = $code;")
      return new JSVariable(this, jsName)
    }

    override def createPublicFile(url: java.net.URL): String = createPublicFileImpl(url, onCleanup = () => {})

    /**
     * Same escaping order as the CSS loader, for values placed inside single-quoted JS strings.
     */
    private def escapeJSString(s: String): String =
      s.replace("\\", "\\\\")
       .replace("'", "\\'")
       .replace("\"", "\\\"")
       .replace("\n", "\\n")
       .replace("\r", "\\r")

    override def downloadURL(url: URL): Unit = downloadURL(url, () => {})
    /**
     * Publishes the URL, then makes the browser click a temporary download link with instanceID
     * added as a query parameter. cleanup runs when the publicURLS entry is cleaned up.
     */
    override def downloadURL(url: URL, cleanup: Runnable): Unit = {
      val urlStr = createPublicFileImpl(url, download = true, onCleanup = cleanup)
      executeScript(
        s"""var linkEl = document.createElement("a");
                       |linkEl.setAttribute("download", "");
                       |linkEl.href = '${escapeJSString(urlStr)}?instanceID=${escapeJSString(instanceID)}';
                       |linkEl.click();""".stripMargin)
    }

    override def downloadResource(res: String): Unit = downloadResource(res, () => {})
    /**
     * getClass.getResource resolves relative to this class. A missing resource gives null, which
     * makes createPublicFileImpl throw NullPointerException.
     */
    override def downloadResource(res: String, cleanup: Runnable): Unit = downloadURL(getClass.getResource(res), cleanup)

    override def openLocalURL(url: URL): Unit = {
      val urlStr = createPublicFileImpl(url, onCleanup = () => {})
      executeScript(s"""window.open('${escapeJSString(urlStr)}', '_blank');""")
    }
    override def openLocalResource(res: String): Unit = openLocalURL(getClass.getResource(res))

    /**
     * Registers the URL in publicURLS under its lower-cased, normalized form. It returns
     * clientInfo.respath plus /resources/ or /resourcesdownload/ plus the encoded URL. The entry's
     * cleanup sets cleanedUp on the FX thread, and the one-minute timer calls cleanup only while
     * cleanedUp is false.
     */
    def createPublicFileImpl(url: URL, download: Boolean = false, onCleanup: Runnable): String = {
      @EnhancedBindable var cleanedUp = false
      if (url == null) {
        throw new NullPointerException("The provided url was null.")
      }
      // Always empty, so appending it changes neither the key nor the returned path.
      val query = ""
      val normalized =
        normalizeURL(url)
      assert(clientInfo != null, "We don't know the Servername yet!")
      val publicURL = normalized.toURI.toASCIIString.toLowerCase + query
      WebAPIImpl.publicURLS += ((publicURL, { () =>
        {
          inFX {
            cleanedUpBindable := true
          }
          onCleanup.run()
        }
      }: Runnable))
      when(!cleanedUp) ==> {
        in(1 m) --> {
          cleanup(publicURL)
        }
      }
      val folder = if (download) "/resourcesdownload/" else "/resources/"
      clientInfo.respath + folder + UtilResource.simplifyAndEncode(normalized.toURI.toASCIIString) + query
    }

    /**
     * Skips layout for a scene that is not attached to a window; requestLayout routes through here
     * too.
     */
    override def layoutRoot(scene: Scene): Unit = {
      if (scene.window != null) {
        scene.layoutRoot()
      }
    }

    override def requestLayout(scene: Scene): Unit = layoutRoot(scene)

    override def openURL(url: String): Unit = {
      executeScript(s"""window.location.href = '${escapeJSString(url)}';""")
    }

    override def openURLAsTab(url: String): Unit = {
      executeScript(s"""window.open('${escapeJSString(url)}', '_blank');""")
    }

    override def openURLAsPopup(url: String): Unit = {
      executeScript(s"""window.open('${escapeJSString(url)}','_blank','height=500,width=400,left=100,top=100,resizable=yes,scrollbars=yes,toolbar=yes,menubar=no,location=no,directories=no, status=yes');""")
    }

    /**
     * Registers the stage as its own instance, so it must have no owner. It then opens
     * /jpro/stage/<id> in a popup, using a protocol-relative URL on getServer's host and port.
     * openStageAsTab does the same in a new tab.
     */
    override def openStageAsPopup(stage: Stage): Unit = {
      if (stage == null) {
        throw new NullPointerException("The provided stage was null")
      }
      val id: String = WebAPIImpl.registerStage(stage)
      executeScript(s"""window.open('//${getServer}/jpro/stage/$id','_blank','height=500,width=400,left=100,top=100,resizable=yes,scrollbars=yes,toolbar=yes,menubar=no,location=no,directories=no, status=yes');""")
    }

    override def registerWindow(window: Window): String = WebAPIImpl.registerStage(window)

    override def openStageAsTab(stage: Stage): Unit = {
      if (stage == null) {
        throw new NullPointerException("The provided stage was null")
      }
      val id: String = WebAPIImpl.registerStage(stage)
      executeScript(s"""window.open('//${getServer}/jpro/stage/$id', '_blank');""")
    }

    /**
     * Returns the same per-node uploader as makeFileUploadNode, but leaves singleFileActivated
     * untouched.
     */
    override def makeMultiFileUploadNode(node: Node): WebAPI.MultiFileUploader = node.fileUploaderImpl

    override def makeFileUploadNode(node: Node): WebAPI.FileUploader = {
      node.fileUploaderImpl.singleFileActivated = true
      node.fileUploaderImpl
    }

    override def createJSFile(objectURL: String, filename: String, size: Long): WebAPI.JSFile = createJSFileImpl(stage, filename, size, objectURL)

    /**
     * Stores the task newest-first in runAfterUpdateTasks.
     */
    override def runAfterUpdate(runnable: Runnable): Unit = {
      runAfterUpdateTasks ::= {() => runnable.run()}
    }

    override def setLossless(image: Image, value: Boolean) = {
      image.lossless = value
    }
    override def getInstanceInfo(): InstanceInfo = new JavaInstanceInfoImpl(stage.instance)

    /**
     * Disposes this window's instance with a fixed reason string.
     */
    override def closeInstance(): Unit = {
      simplefx.core.withStart {
        stage.instance.dispose("WebAPI.closeInstance")
      }
    }
  }

}
