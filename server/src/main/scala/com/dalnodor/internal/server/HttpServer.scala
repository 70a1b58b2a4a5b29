/*
 * Serves apps over Undertow. Each WebSocket connection creates its WebSocketView from its first
 * parsed client message on the JavaFX thread, and later messages and closes reach that view there.
 * Plain HTTP requests run in blocking mode on worker threads. They stream registered public files,
 * allowed resources or uploaded bytes, or render a one-off snapshot.
 */
package com.dalnodor.internal.server

import java.io.File
import java.net.{InetSocketAddress, URL}
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.dalnodor.WebAPIImpl
import com.dalnodor.internal.communicator.{ViewImpl, ViewSnapshot}
import com.dalnodor.internal.config.ApplicationStarter.{AppDef, ErrorInitializeApplicationException}
import com.dalnodor.internal.config.Config
import com.dalnodor.meta.stream.UtilResource
import io.undertow.server.{HttpHandler, HttpServerExchange}
import io.undertow.util.{Headers, StatusCodes}
import io.undertow.websockets.WebSocketConnectionCallback
import io.undertow.websockets.core._
import io.undertow.websockets.spi.WebSocketHttpExchange
import io.undertow.{Handlers, Undertow}
import org.slf4j.LoggerFactory
import p.Data.Input.{ClientInfo, ClientMessageInput, Headers => ClientHeaders}
import p.Data.ServerMessage
import p.JSON
import p.SharedUtil.CloseReason
import simplefx.core._

import scala.jdk.CollectionConverters._

/**
 * One view per WebSocket connection: the app's scene goes to the client as JSON, and the client's
 * messages go back into the app.
 */
class WebSocketView(appDef: AppDef, clientInfo: ClientInfo, channel: WebSocketChannel)
  extends ViewImpl(appDef, clientInfo) {

  def send(output: ServerMessage): Unit = {
    // The frame is queued without waiting; the null callback means nothing is told of completion
    // or failure.
    val text = JSON.writeServerMessage(output)
    // counted for the view's statistics (raw and zipped bytes sent)
    GZip.compress(text.getBytes("UTF-8"))
    WebSockets.sendText(text, channel, null)
  }

  override def closeConnection(reason: String, code: Int): Unit =
    // Always closes with the normal-closure code, whatever code is passed. The reason is cut to
    // 120 characters because a close frame carries only a short payload.
    if (channel.isOpen) WebSockets.sendClose(CloseMessage.NORMAL_CLOSURE, reason.take(120), channel, null)
}

/**
 * The HTTP and WebSocket routes:
 * - WebSocket on /jpro/ws/APP, /jpro/stage/ID and /test/MODE/APP: APP is resolved by
 *   Config.getAppDef, so it may be an app name, an instance id, "id!app", "app!" or "!app";
 * - /resources/URL and /resourcesdownload/URL: the files WebAPI.createPublicFile registered;
 * - /jpro/resource/URL (images, as UtilResource.simplifyAndEncode writes them) and /jpro/url/URL
 *   (fonts and media, as UtilResource.encodeURL writes them): class path resources, the server's
 *   generated images, and image, font and media files;
 * - POST /jpro/upload/ID: the bytes of the file the client was asked to upload;
 * - POST /jpro/snapshot/APP: the first complete frame of the app for the posted client message.
 */
class HttpServer(host: String, requestedPort: Int) {

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  /**
   * Upgrade requests go to webSocketCallback; every other request falls through to handleRequest,
   * run off the IO thread.
   */
  private val undertow = Undertow.builder()
    .addHttpListener(requestedPort, host)
    .setHandler(Handlers.websocket(webSocketCallback, blocking(handleRequest)))
    .build()
  // Listening starts in the constructor, so a new HttpServer is already serving until stop is
  // called.
  undertow.start()

  /**
   * Reads the bound address of the first listener, so it reports the real port even when the
   * system chose it.
   */
  def port: Int = undertow.getListenerInfo.get(0).getAddress.asInstanceOf[InetSocketAddress].getPort

  def stop(): Unit = undertow.stop()

  /**
   * "/jpro/ws/foo" splits into "", "jpro", "ws", "foo" and gives Some("foo"). A trailing slash is
   * dropped by split, but "/jpro/ws/a/b" gives None.
   */
  private def appName(path: String): Option[String] = path.split("/").toList match {
    case "" :: "jpro" :: ("ws" | "stage") :: name :: Nil => Some(name)
    case "" :: "test" :: _ :: name :: Nil => Some(name)
    case _ => None
  }

  private def webSocketCallback: WebSocketConnectionCallback = (exchange: WebSocketHttpExchange, channel: WebSocketChannel) => {
    val path = new java.net.URI(exchange.getRequestURI).getPath
    val appDef = appName(path).flatMap(Config.resolveConfig().getAppDef)
    // An unknown app is closed with 4004, and its channel never gets a receive listener.
    if (appDef.isEmpty) {
      WebSockets.sendClose(4004, "Unknown application: " + path, channel, null)
    } else {
      // Stays null until the first message arrives; only code run through runLater reads or writes
      // it.
      var view: WebSocketView = null
      val headers = exchange.getRequestHeaders.asScala.map { case (k, v) => k -> v.asScala.toList }.toMap
      // "a=1; b=2=3" gives a -> "1" and b -> "2=3". Pieces without '=' are dropped, and a repeated
      // name keeps its last value.
      val cookies = headers.collect { case (k, v) if k.equalsIgnoreCase("Cookie") => v }.flatten
        .flatMap(_.split(";")).map(_.trim.split("=", 2)).collect { case Array(k, v) => k -> v }.toMap
      // Taken from the socket peer, not from any forwarding header.
      val remoteAddr = channel.getSourceAddress.getAddress.getHostAddress

      def start(message: ClientMessageInput, size: Int): Unit = {
        // The client info comes from the first message plus the connection's address, headers and
        // cookies; text.length is passed as the message size.
        val info = ViewSnapshot.getInfo(message).copy(remoteAddr = remoteAddr,
          headers = ClientHeaders(headers), websocketCookies = cookies)
        try {
          view = new WebSocketView(appDef.get, info, channel)
          view.receiveInput(message, size)
        } catch {
          case e: ErrorInitializeApplicationException =>
            logger.warn(e.getMessage)
            WebSockets.sendClose(4000, e.usermsg, channel, null)
          case e: Throwable =>
            logger.error("Couldn't start the view", e)
            WebSockets.sendClose(CloseMessage.UNEXPECTED_ERROR, "Couldn't start the application", channel, null)
        }
      }

      channel.getReceiveSetter.set(new AbstractReceiveListener {
        override def onFullTextMessage(ch: WebSocketChannel, message: BufferedTextMessage): Unit = {
          val text = message.getData
          JSON.readClientMessage(text) match {
            // A malformed message is dropped and the connection stays open.
            case Left(e) => logger.warn(s"Malformed client message: ${e.getMessage}")
            // Because view is created and read only on the JavaFX thread, the first parsed message
            // starts the view. Later messages reach the view only while it is active.
            case Right(input) => runLater(withStart {
              if (view == null) start(input, text.length)
              else if (view.active) view.receiveInput(input, text.length)
            })
          }
        }

        // a connection that ends without a close frame gets a made-up 1001 in onCloseMessage
        private var closeFrame = false

        override def onFullCloseMessage(ch: WebSocketChannel, message: BufferedBinaryMessage): Unit = {
          closeFrame = true
          super.onFullCloseMessage(ch, message)
        }

        override def onCloseMessage(cm: CloseMessage, ch: WebSocketChannel): Unit = {
          // A client sends 1001 when it goes away, e.g. when its page is closed. Only a real 1001
          // frame counts as tabClosed; any other close counts as disconnected.
          val reason = if (closeFrame && cm.getCode == CloseMessage.GOING_AWAY) CloseReason.tabClosed else CloseReason.disconnected
          runLater(withStart(if (view != null && view.active) view.dispose(reason)))
        }
      })
      // Covers connections that end without passing through onCloseMessage; a view that is no
      // longer active is left alone.
      channel.addCloseTask(_ => runLater(withStart(if (view != null && view.active) view.dispose(CloseReason.disconnected))))
      // Receives stay suspended until resumed, so no message arrives before the listener is set.
      channel.resumeReceives()
    }
  }

  private def blocking(f: HttpServerExchange => Unit): HttpHandler = (exchange: HttpServerExchange) => {
    // The IO thread must not block: dispatch re-runs this handler on a worker thread, where
    // startBlocking lets f use the request and response streams.
    if (exchange.isInIoThread) exchange.dispatch(blocking(f))
    else {
      exchange.startBlocking()
      f(exchange)
    }
  }

  private def handleRequest(exchange: HttpServerExchange): Unit = {
    val path = exchange.getRequestPath
    // the encoded URLs are taken from the path as sent, e.g. a %20 stays %20
    val rawPath = exchange.getRequestURI
    def prefixed(prefix: String) = path.startsWith(prefix)
    if (prefixed("/resources/") || prefixed("/resourcesdownload/")) {
      val download = prefixed("/resourcesdownload/")
      // indexOf('/', 1) finds the slash after the first segment, so "/resources/abc" and
      // "/resourcesdownload/abc" both leave "abc".
      val url = UtilResource.expandAndDecode(rawPath.drop(rawPath.indexOf('/', 1) + 1))
      // A URL that was never registered as public gets the same 404 as an unknown path.
      if (!WebAPIImpl.isPublicURL(url)) notFound(exchange)
      else {
        if (download) {
          // The file name is the last URL segment, e.g. ".../report.pdf" gives
          // filename="report.pdf".
          val name = url.split("/").last
          exchange.getResponseHeaders.put(Headers.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"")
        }
        val in = new URL(url).openStream()
        try in.transferTo(exchange.getOutputStream) finally in.close()
        exchange.endExchange()
        // Cleanup runs only for downloads, after the response has ended.
        if (download) inFX(WebAPIImpl.cleanup(url))
      }
    } else if (prefixed("/jpro/resource/") || prefixed("/jpro/url/")) {
      // The search starts at index 6, past "/jpro/", so "/jpro/resource/x" and "/jpro/url/x" both
      // leave "x".
      val rest = rawPath.drop(rawPath.indexOf('/', "/jpro/".length) + 1)
      val url = if (prefixed("/jpro/url/")) UtilResource.decodeURL(rest) else UtilResource.expandAndDecode(rest)
      if (!servable(url)) notFound(exchange)
      else {
        val in = new URL(url).openStream()
        try in.transferTo(exchange.getOutputStream) finally in.close()
      }
    } else if (prefixed("/jpro/upload/") && exchange.getRequestMethod.toString == "POST") {
      val id = path.drop("/jpro/upload/".length).toLong
      // The file is looked up on the JavaFX thread; a failed or null lookup gives a 404.
      val file = scala.util.Try(inFX(WebAPIImpl.getJSFileByID(id))).getOrElse(null) match {
        case null => null
        case jsFile =>
          // Each upload gets a fresh temporary directory, so equal names never collide. Slashes
          // and backslashes become '_', so "a/b.txt" is stored as "a_b.txt".
          val f = new File(Files.createTempDirectory("jpro-upload").toFile, jsFile.getFilename.replaceAll("[/\\\\]", "_"))
          Files.copy(exchange.getInputStream, f.toPath)
          // The file is handed over only after the whole request body has been copied.
          inFX {
            jsFile.progress = 1.0
            jsFile.uploadedFile = f
          }
          f
      }
      if (file == null) notFound(exchange) else exchange.getResponseSender.send("uploaded")
    } else if (prefixed("/jpro/snapshot/") && exchange.getRequestMethod.toString == "POST") {
      val text = new String(exchange.getInputStream.readAllBytes(), "UTF-8")
      // The app part of the path is resolved the same way as a WebSocket app name.
      val appDef = Config.resolveConfig().getAppDef(path.drop("/jpro/snapshot/".length))
      (appDef, JSON.readClientMessage(text)) match {
        case (Some(app), Right(message)) => try {
          // Blocks this worker thread for up to 20 seconds while the JavaFX thread builds the
          // snapshot.
          val snapshot = scala.concurrent.Await.result(
            inFX(ViewSnapshot.getSnapshot(app, message)), scala.concurrent.duration.Duration(20, TimeUnit.SECONDS))
          exchange.getResponseHeaders.put(Headers.CONTENT_TYPE, "application/json")
          exchange.getResponseSender.send(JSON.writeServerMessage(snapshot))
        } catch {
          case e: ErrorInitializeApplicationException =>
            logger.warn(e.getMessage)
            exchange.setStatusCode(StatusCodes.SERVICE_UNAVAILABLE)
            exchange.getResponseSender.send(e.usermsg)
        }
        // An unknown app or an unparsable body gives 400.
        case _ =>
          exchange.setStatusCode(StatusCodes.BAD_REQUEST)
          exchange.getResponseSender.send("unknown application or malformed client message")
      }
    } else if (appName(path).isDefined) {
      // A plain HTTP request on a WebSocket route gets a hint instead of a 404.
      exchange.setStatusCode(StatusCodes.BAD_REQUEST)
      exchange.getResponseSender.send("connect with a WebSocket")
    } else notFound(exchange)
  }

  /**
   * Case-insensitive, and it must match the whole name: "Logo.PNG" matches, "a.png.txt" does not.
   */
  private val servedFiles = "(?i).*\\.(png|jpe?g|gif|bmp|ttf|otf|ttc|mp3|mp4|m4a|m4v|wav|aiff?|flv|fxm|m3u8)".r

  private def servable(url: String): Boolean =
    // Any jar: URL is served. A file: URL is served only if it lies directly in the temp directory
    // with a jpro- or +JXF name, or has a listed extension. Every other scheme is refused.
    url.startsWith("jar:") || (url.startsWith("file:") && {
      val file = new File(new java.net.URI(url))
      // Both sides are canonical, so links or relative parts in either path do not break the
      // comparison.
      val tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile
      // JavaFX copies a font that it loads from a jar or a stream to +JXF...tmp
      (file.getParentFile.getCanonicalFile == tmp && (file.getName.startsWith("jpro-") || file.getName.startsWith("+JXF"))) ||
        servedFiles.matches(file.getName)
    })

  private def notFound(exchange: HttpServerExchange): Unit = {
    exchange.setStatusCode(StatusCodes.NOT_FOUND)
    exchange.getResponseSender.send("not found")
  }
}
