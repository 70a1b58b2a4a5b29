package com.dalnodor.webapi

import java.io.File
import java.net.URL
import java.util.concurrent.CompletableFuture
import java.util.function.Consumer

import javafx.beans.property.{BooleanProperty, ObjectProperty, ReadOnlyBooleanProperty, ReadOnlyDoubleProperty, ReadOnlyIntegerProperty, ReadOnlyObjectProperty, ReadOnlyStringProperty}
import javafx.collections.{ObservableList, ObservableMap}
import javafx.geometry.Rectangle2D
import javafx.scene.image.Image
import javafx.scene.{Node, Scene}
import javafx.stage.{Stage, Window}

/**
 * The API an application uses to talk to the browser that shows it.
 *
 * There is one WebAPI per top-level window of a running instance; popups and owned windows share
 * the WebAPI of their root window. Get it with [[WebAPI.getWebAPI]], or receive it through
 * [[JProApplication.setWebAPI]].
 *
 * Every command is sent to all views (browser tabs) that show the instance.
 */
abstract class WebAPI {

  // ---------------------------------------------------------------------------------------------
  // Information about the client

  /** The URL of the page in the browser. */
  def getBrowserURL(): String

  /** Host and port of the page in the browser, e.g. `example.com:8080` (no port if the URL has none). */
  def getServer(): String

  /** The id of the instance this WebAPI belongs to. */
  def getInstanceID(): String

  /** Information about the running instance. */
  def getInstanceInfo(): InstanceInfo

  /** True if the browser reported a mobile device. */
  def isMobile(): Boolean

  /** The preferred language of the browser. */
  def getLanguage(): String

  /** All languages of the browser, in order of preference. */
  def getLanguages(): java.util.List[String]

  /** The HTTP headers of the request that opened the connection. */
  def getHeaders(): java.util.Map[String, java.util.List[String]]

  /** The size of the browser's viewport, at (0, 0). */
  def getBrowserSize(): Rectangle2D

  /** True while the browser prefers a dark color scheme. */
  def darkMode(): ReadOnlyBooleanProperty

  def isDarkMode(): Boolean

  /** The browser's device pixel ratio. */
  def devicePixelRatio(): ReadOnlyDoubleProperty

  def getDevicePixelRatio(): Double

  // ---------------------------------------------------------------------------------------------
  // Cookies

  /** The cookies of the page. The map is read-only and follows the cookies the client reports. */
  def getCookies(): ObservableMap[String, String]

  /** Sets a cookie in the browser. */
  def setCookie(key: String, value: String): Unit

  /** Deletes a cookie in the browser. */
  def deleteCookie(key: String): Unit

  /** The cookies sent with the WebSocket connection. */
  def getWebsocketCookies(): java.util.Map[String, String]

  // ---------------------------------------------------------------------------------------------
  // JavaScript

  /** Runs JavaScript in the browser, without waiting for it. */
  def executeScript(code: String): Unit

  /**
   * Runs JavaScript in the browser and waits (at most 60 s) for its result.
   * Must not be called on the JavaFX application thread.
   */
  def executeScriptWithReturn(code: String): String

  /** Runs JavaScript in the browser; the listener gets its result on the JavaFX application thread. */
  def executeScriptWithListener(code: String, listener: ScriptResultListener): Unit

  /** Runs JavaScript in the browser and keeps its result in a new JavaScript variable. */
  def executeScriptWithVariable(code: String): JSVariable

  /** A JavaScript name that is unique within this WebAPI. */
  def createUniqueJSName(): String

  /** A JavaScript name that starts with `prefix` and is unique within this WebAPI. */
  def createUniqueJSName(prefix: String): String

  /** Makes the browser know the node, so that JavaScript can refer to it. */
  def loadNode(node: Node): Unit

  /** Defines the JavaScript variable `jpro.<name>` as the node's element. */
  def registerValue(name: String, value: Node): Unit

  /** Defines the JavaScript variable `name` as the string. */
  def registerValue(name: String, value: String): Unit

  /** The node's element in the browser. */
  def getElement(node: Node): JSVariable

  /** The element that holds the HTML of the view. */
  def getHTMLViewElement(node: HTMLView): JSVariable

  /** Wraps the node's element in a new element with the tag. */
  def wrapNode(tag: String, node: Node): JSVariable

  /** Defines the JavaScript function `name`, which calls the callback. */
  def registerJavaFunction(name: String, callback: WebCallback): Unit

  /** A JavaScript function that calls the callback, as long as the returned variable is kept. */
  def registerJavaFunction(callback: WebCallback): JSVariable

  /** Loads the script into the page, once per URL. */
  def loadJSFile(url: URL): Unit

  /** Loads the stylesheet into the page, once per URL. */
  def loadCSSFile(url: URL): Unit

  // ---------------------------------------------------------------------------------------------
  // Files, resources and URLs

  /** Makes a local URL reachable from the browser for a while; returns the path to use there. */
  def createPublicFile(url: URL): String

  /** Makes the browser download the URL. */
  def downloadURL(url: URL): Unit

  /** Makes the browser download the URL; `cleanup` runs after the download or once it expired. */
  def downloadURL(url: URL, cleanup: Runnable): Unit

  /** Makes the browser download a resource of the server's class path. */
  def downloadResource(resource: String): Unit

  /** Makes the browser download a resource of the server's class path; `cleanup` runs afterwards. */
  def downloadResource(resource: String, cleanup: Runnable): Unit

  /** Opens a local URL in a new browser tab. */
  def openLocalURL(url: URL): Unit

  /** Opens a resource of the server's class path in a new browser tab. */
  def openLocalResource(resource: String): Unit

  /** Opens the URL in the current tab. */
  def openURL(url: String): Unit

  /** Opens the URL in a new tab. */
  def openURLAsTab(url: String): Unit

  /** Opens the URL in a popup window. */
  def openURLAsPopup(url: String): Unit

  /** Shows the stage in a popup window of the browser. The stage must not have an owner. */
  def openStageAsPopup(stage: Stage): Unit

  /** Shows the stage in a new tab of the browser. The stage must not have an owner. */
  def openStageAsTab(stage: Stage): Unit

  /** Makes the window a new instance of its own; returns the new instance id. */
  def registerWindow(window: Window): String

  /** Makes the node a drop target and file picker for one file. */
  def makeFileUploadNode(node: Node): WebAPI.FileUploader

  /** Makes the node a drop target and file picker for several files. */
  def makeMultiFileUploadNode(node: Node): WebAPI.MultiFileUploader

  /** Wraps a file that exists in the browser as a JavaScript object URL. */
  def createJSFile(objectURL: String, filename: String, size: Long): WebAPI.JSFile

  // ---------------------------------------------------------------------------------------------
  // Rendering and lifecycle

  /** Lays out the scene's root now. */
  def layoutRoot(scene: Scene): Unit

  /** Same as [[layoutRoot]]. */
  def requestLayout(scene: Scene): Unit

  /** Runs the runnable after the next update was sent to the browser. */
  def runAfterUpdate(runnable: Runnable): Unit

  /** Sends the image without lossy compression (PNG instead of JPEG). */
  def setLossless(image: Image, value: Boolean): Unit

  /** Closes the instance. */
  def closeInstance(): Unit

  /** The listener runs when the instance closes; at once if it is closed already. */
  def addInstanceCloseListener(listener: InstanceCloseListener): Unit

  def removeInstanceCloseListener(listener: InstanceCloseListener): Unit
}

object WebAPI {

  /** The server's implementation of the static part of the API. */
  private lazy val impl: WebAPIStatic = com.dalnodor.WebAPIImpl.WebAPIStaticImpl

  /** The WebAPI of the window; owned windows and popups give the WebAPI of their root window. */
  def getWebAPI(window: Window): WebAPI = com.dalnodor.WebAPIImpl.getWebAPI(window)

  /** Information about the server. */
  def getServerInfo(): ServerInfo = impl.getServerInfo()

  /** Makes the node a drop target and file picker for one file. */
  def makeFileUploadNodeStatic(node: Node): FileUploader = impl.makeFileUploadNodeStatic(node)

  /** Makes the node a drop target and file picker for several files. */
  def makeMultiFileUploadNodeStatic(node: Node): MultiFileUploader = impl.makeMultiFileUploadNodeStatic(node)

  /** Sends the image without lossy compression (PNG instead of JPEG). */
  def setLosslessStatic(image: Image, value: Boolean): Unit = impl.setLosslessStatic(image, value)

  /** An image of the given size whose pixels the browser loads from `url`; the server never loads them. */
  def createVirtualImage(url: String, w: Int, h: Int): Image = impl.createVirtualImage(url, w, h)

  /** Like `createVirtualImage(url, w, h)`, with the browser loading the image through the server. */
  def createVirtualImage(url: String, w: Int, h: Int, jproServerAsProxy: Boolean): Image =
    impl.createVirtualImage(url, w, h, jproServerAsProxy)

  /** The part of the API that does not belong to one window; the server implements it. */
  trait WebAPIStatic {
    def getServerInfo(): ServerInfo
    def makeFileUploadNodeStatic(node: Node): FileUploader
    def makeMultiFileUploadNodeStatic(node: Node): MultiFileUploader
    def setLosslessStatic(image: Image, value: Boolean): Unit
    def createVirtualImage(url: String, w: Int, h: Int): Image
    def createVirtualImage(url: String, w: Int, h: Int, jproServerAsProxy: Boolean): Image
  }

  /** Called with the name of the file the user selected. */
  @FunctionalInterface
  trait FileSelectedListener {
    def handle(filename: String): Unit
  }

  /** A file that the user selected in the browser. */
  trait JSFile {
    def getFilename(): String

    def getFileSize(): Long

    /** The object URL of the file in the browser. */
    def getObjectURL(): JSVariable

    /** Upload progress, from 0 to 1. */
    def progressProperty(): ReadOnlyDoubleProperty

    /** The uploaded file on the server; null until the upload finished. */
    def uploadedFileProperty(): ReadOnlyObjectProperty[File]

    /** Starts the upload to the server; later calls do nothing. */
    def uploadFile(): Unit

    /** Starts the upload if needed; completes with the uploaded file. */
    def getUploadedFileFuture(): CompletableFuture[File]
  }

  /** What both uploaders share: the files a node accepts, by drop or by a click on it. */
  trait FileDropTarget {
    /** File extensions the picker offers, e.g. `.png`. Empty means all. */
    def supportedExtensions(): ObservableList[String]

    def selectFileOnDropProperty(): BooleanProperty

    def selectFileOnClickProperty(): BooleanProperty

    /** True while files are dragged over the node. */
    def fileDragOverProperty(): BooleanProperty

    /** The types of the files that are dragged over the node. */
    def getFilesDragOverTypes(): ObservableList[String]
  }

  /** A node that accepts one file, by drop or by a click that opens the browser's file picker. */
  trait FileUploader extends FileDropTarget {

    /** Whether the browser creates an object URL for the selected file. */
    def shouldCreateObjectURLProperty(): BooleanProperty

    def onFileSelectedProperty(): ObjectProperty[FileSelectedListener]

    /** The name of the selected file; empty when none is selected. */
    def selectedFileProperty(): ReadOnlyStringProperty

    def selectedFileSizeProperty(): ReadOnlyIntegerProperty

    /** The selected file. */
    def jsFileProperty(): ReadOnlyObjectProperty[JSFile]

    /** The object URL of the selected file. */
    def objectURLProperty(): ObjectProperty[JSVariable]

    /** Upload progress of the selected file, from 0 to 1. */
    def progressProperty(): ReadOnlyDoubleProperty

    /** The uploaded file on the server; null until the upload finished. */
    def uploadedFileProperty(): ReadOnlyObjectProperty[File]

    /** Uploads the selected file; throws if none is selected. */
    def uploadFile(): Unit
  }

  /** A node that accepts files, by drop or by a click that opens the browser's file picker. */
  trait MultiFileUploader extends FileDropTarget {

    /** Whether the browser creates object URLs for the selected files. */
    def shouldCreateObjectURLProperty(): BooleanProperty

    /** SINGLE or MULTIPLE files per selection. */
    def selectionModeProperty(): ObjectProperty[SelectionMode]

    /** Called with all files of a selection. */
    def onFilesSelectedProperty(): ObjectProperty[Consumer[java.util.List[JSFile]]]
  }
}
