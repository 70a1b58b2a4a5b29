/*
 * Tests the WebAPI a started app gets: client info and cookies, script calls and Java callbacks,
 * file upload, public files, stages opened as popups and closing an instance. Each test connects
 * to the webapitest app with its own ClientInfo and then drives the API on the FX thread. Helpers
 * send plain HTTP requests to the same server and poll FX-thread conditions.
 */
package com.dalnodor.example

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.nio.file.Files
import java.util.concurrent.{CompletableFuture, TimeUnit}

import com.dalnodor.WebAPIImpl
import com.dalnodor.WebAPIImpl._
import com.dalnodor.webapi.WebAPI
import javafx.scene.Scene
import javafx.scene.control.Label
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simplefx.core.inFX

class WebAPITest {

  /**
   * ClientInfo with a port in the URL, languages and two cookies, which `clientInfoAndCookies`
   * reads back.
   */
  val info = """{"$type":"ClientInfo","browserURL":"http://example.org:1234/app","language":"de","languages":["de","en"],"cookies":"a=1; b=2","browserWidth":800,"browserHeight":600}"""

  def connect(): (Client, WebAPITestApp, WebAPI) = {
    WebAPITestApp.last = null
    val client = new Client("/jpro/ws/webapitest")
    client.send(Client.message(info))
    client.receiveUntil(_.contains("\"result\":{"))
    // `last` was cleared before connecting, so this is the instance started for this client.
    val app = WebAPITestApp.last
    (client, app, app.getWebAPI())
  }

  /**
   * Sends a GET when there is no body and a POST with the bytes otherwise, and returns the
   * response body as bytes.
   */
  def http(path: String, body: Array[Byte] = null): HttpResponse[Array[Byte]] = {
    val request = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${Client.server.port}$path"))
    HttpClient.newHttpClient().send(
      if (body == null) request.GET().build() else request.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
      HttpResponse.BodyHandlers.ofByteArray())
  }

  /**
   * Evaluates `p` on the FX thread every 50 ms and fails after 10 s.
   */
  def eventually(p: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 10000
    while (!inFX(p)) {
      assertTrue(System.currentTimeMillis() < deadline, "condition not met in 10 s")
      Thread.sleep(50)
    }
  }

  @Test def clientInfoAndCookies(): Unit = {
    val (client, _, api) = connect()
    inFX {
      assertEquals("http://example.org:1234/app", api.getBrowserURL())
      // The server is the host and port taken from the browser URL.
      assertEquals("example.org:1234", api.getServer())
      assertEquals("de", api.getLanguage())
      assertEquals(java.util.List.of("de", "en"), api.getLanguages())
      assertEquals(600, api.getBrowserSize().getHeight)
      assertFalse(api.isMobile())
      assertEquals("2", api.getCookies().get("b"))
    }
    // The new cookie string replaces the old set, so b disappears and a reads 5.
    client.send(Client.message("""{"$type":"UpdateCookies","cookies":"a=5"}""", """{"$type":"ChangedDarkMode","dark":true}"""))
    eventually(api.getCookies().get("a") == "5" && !api.getCookies().containsKey("b") && api.isDarkMode())
    client.send(Client.message("""{"$type":"UpdateCookies","cookies":"garbage"}"""))
    inFX(api.setCookie("c", "3"))
    // Waits until the server has sent the new cookie to the browser.
    client.receiveUntil(_.contains("""{"$type":"SetCookie","key":"c","value":"3"}"""))
    // After the string "garbage" arrived as the cookies, a is still expected to read 5.
    inFX(assertEquals("5", api.getCookies().get("a")))
  }

  @Test def scriptsAndCallbacks(): Unit = {
    val (client, _, api) = connect()
    val called = new CompletableFuture[String]()
    // Registering makes the server send the function's name and a callback id; answering that id
    // with a result calls the function.
    inFX(api.registerJavaFunction("f", (s: String) => called.complete(s)))
    val Callback = """(?s).*"name":"f","id":(\d+).*""".r
    val Callback(id) = client.receiveUntil(Callback.matches(_)).last
    client.send(Client.message(s"""{"$$type":"CommandResult","id":$id,"result":"hello"}"""))
    assertEquals("hello", called.get(10, TimeUnit.SECONDS))

    // `executeScriptWithReturn` waits for the browser's answer, so it runs on another thread while
    // this one replies.
    val result = CompletableFuture.supplyAsync(() => api.executeScriptWithReturn("6*7"))
    val Script = """(?s).*\{"\$type":"DefaultCommandReturn","id":(\d+),"code":"6\*7"\}.*""".r
    val Script(scriptID) = client.receiveUntil(Script.matches(_)).last
    client.send(Client.message(s"""{"$$type":"CommandResult","id":$scriptID,"result":"42"}"""))
    assertEquals("42", result.get(10, TimeUnit.SECONDS))
  }

  @Test def uploadEndsAsTheUploadedFile(): Unit = {
    val (client, app, _) = connect()
    val nodeID = inFX(app.upload.webAPIID)
    // Tells the server that the upload node, found by its WebAPI id, got the file a.txt.
    client.send(Client.message(s"""{"$$type":"SelectedFiles","id":$nodeID,"files":[{"name":"a.txt","size":5,"objectURL":"blob:1"}]}"""))
    val Upload = """(?s).*\{"\$type":"UploadFile","id":"(\d+)","filename":"a.txt","objectURL":"blob:1"\}.*""".r
    val Upload(fileID) = client.receiveUntil(Upload.matches(_)).last
    // The file's bytes are posted to the upload route for the file id the server sent.
    assertEquals(200, http(s"/jpro/upload/$fileID", "hello".getBytes).statusCode)
    val file = WebAPIImpl.getJSFileByID(fileID.toLong).getUploadedFileFuture().get(10, TimeUnit.SECONDS)
    assertEquals("hello", new String(Files.readAllBytes(file.toPath)))
    // `selected` is the name set by the app's file-selected handler.
    assertEquals("a.txt", app.selected)
  }

  @Test def publicFileIsServedAndOthersAreRefused(): Unit = {
    val (_, _, api) = connect()
    val file = Files.createTempFile("public file", ".txt")
    Files.write(file, "public bytes".getBytes)
    val path = inFX(api.createPublicFile(file.toUri.toURL))
    assertEquals("public bytes", new String(http(path).body))
    val other = Files.createTempFile("private", ".txt")
    // The served path writes the space in the file name as %20. Putting another temp file's name
    // in its place asks for a file that was never made public, which must give 404.
    assertEquals(404, http(path.replace(file.getFileName.toString.replace(" ", "%20"), other.getFileName.toString)).statusCode)
  }

  @Test def stageOpenedAsPopupIsServedAtItsRoute(): Unit = {
    val (client, _, api) = connect()
    inFX {
      val stage = new Stage()
      stage.setScene(new Scene(new Label("the popup stage"), 200, 100))
      api.openStageAsPopup(stage)
    }
    val Open = """(?s).*/jpro/stage/(\d+)'.*""".r
    // The message that opens the popup holds its `/jpro/stage/<id>` route followed by a quote.
    val Open(id) = client.receiveUntil(Open.matches(_)).last
    val popup = new Client(s"/jpro/stage/$id")
    popup.send(Client.message(Client.clientInfo))
    popup.receiveUntil(_.contains("the popup stage"))
  }

  @Test def closeInstanceFromAButtonCallsTheListenersAndClosesTheSocket(): Unit = {
    val (client, _, api) = connect()
    val closed = new CompletableFuture[Boolean]()
    inFX(api.addInstanceCloseListener(() => closed.complete(true)))
    // Pressing and releasing at (10, 10) is taken to hit the close button at the top of the VBox.
    client.send(Client.message(new InputTest().mouse("MousePressed", 10, 10, true), new InputTest().mouse("MouseReleased", 10, 10, false)))
    assertTrue(closed.get(10, TimeUnit.SECONDS))
    // The socket's close reason shows the close came from `closeInstance`.
    assertEquals("WebAPI.closeInstance", client.closed.get(10, TimeUnit.SECONDS)._2)
  }
}
