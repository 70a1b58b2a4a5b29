/*
 * Tests how generated content reaches the browser: a generated image's URL, canvas frames kept for
 * a later view, a context menu popup and HTML view updates. `connect` opens the contenttest app
 * and gives back both the messages received up to the first result and the app instance that
 * started.
 */
package com.dalnodor.example

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simplefx.core.inFX

class ContentTest {

  def connect(): (Client, List[String], ContentTestApp) = {
    // Cleared first so that the instance read afterwards can't be one left over from an earlier
    // test.
    ContentTestApp.last = null
    val client = new Client("/jpro/ws/contenttest")
    client.send(Client.message(Client.clientInfo))
    val received = client.receiveUntil(_.contains("\"result\":{"))
    (client, received, ContentTestApp.last)
  }

  @Test def generatedImageGetsAURLThatTheServerServes(): Unit = {
    val (_, received, _) = connect()
    // Finds the `file:` URL of a generated PNG named `jpro-` followed by hex digits.
    val ImageURL = """(?s).*"(file:[^"]*jpro-[0-9a-f]+\.png)".*""".r
    // `.get` fails the test if no message carries such a URL.
    val ImageURL(url) = received.find(ImageURL.matches(_)).get
    val response = new WebAPITest().http("/jpro/resource/" + url)
    assertEquals(200, response.statusCode)
    // Bytes 1 to 3 of a PNG file's signature spell "PNG".
    assertEquals("PNG", new String(response.body.slice(1, 4)))
  }

  @Test def canvasDrawingGivesFramesThatASecondViewSeesAllSinceTheLastResize(): Unit = {
    val (client, received, app) = connect()
    assertTrue(received.exists(_.contains("\"CanvasPart\"")))
    client.receiveUntil(_.contains("\"DCanvasFrame\""))
    // Resizing starts a new history of canvas drawing, and text drawn after it marks the frame to
    // wait for.
    inFX { app.canvas.setWidth(60); app.canvas.setHeight(70); app.canvas.getGraphicsContext2D.fillText("after the resize", 5, 40) }
    client.receiveUntil(_.contains("after the resize"))
    inFX(app.canvas.getGraphicsContext2D.fillText("later", 5, 40))
    client.receiveUntil(_.contains("later"))
    // Reuses `InstanceTest`'s pattern to read the instance id from the first messages.
    val InstanceID = new InstanceTest().InstanceID
    val InstanceID(id) = received.find(InstanceID.matches(_)).get
    val second = new Client("/jpro/ws/" + id)
    second.send(Client.message(Client.clientInfo))
    val seen = second.receiveUntil(_.contains("\"result\":{"))
    // The second view should get exactly two frames, the one after the resize and the "later" one;
    // the blue square drawn before the resize is not sent again.
    assertEquals(2, seen.map("\"DCanvasFrame\"".r.findAllIn(_).size).sum, "the drawings since the resize are kept")
    assertTrue(seen.exists(_.contains("after the resize")))
  }

  @Test def shownContextMenuGivesAPopupPart(): Unit = {
    val (client, _, app) = connect()
    // Shows the menu below the label so that it opens as a popup.
    inFX(app.menu.show(app.label, javafx.geometry.Side.BOTTOM, 0, 0))
    client.receiveUntil(m => m.contains("\"PopupPart\"") && m.contains("the menu item"))
  }

  @Test def changedHTMLViewContentGivesAnUpdate(): Unit = {
    val (client, received, app) = connect()
    assertTrue(received.exists(_.contains("<b>first</b>")))
    inFX(app.html.setContent("<i>second</i>"))
    client.receiveUntil(_.contains("<i>second</i>"))
  }
}
