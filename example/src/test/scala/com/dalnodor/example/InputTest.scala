/*
 * Sends browser input tokens (mouse, text input, key, scroll and touch) to the inputtest app and
 * checks the label changes `InputTestApp` makes. `connect` stores the first messages in
 * `received`, and the token builders give the JSON that `Client.message` wraps.
 */
package com.dalnodor.example

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simplefx.core.inFX

class InputTest {

  /**
   * The messages up to the first result of the last `connect`, which
   * `textInputEditsTheFocusedFieldUnlessItIsStale` reads for the field's id.
   */
  var received = List.empty[String]

  def connect(): Client = {
    InputTestApp.last = null
    val client = new Client("/jpro/ws/inputtest")
    client.send(Client.message(Client.clientInfo))
    received = client.receiveUntil(_.contains("\"result\":{"))
    client
  }

  def mouse(tpe: String, x: Int, y: Int, down: Boolean) =
    // `$$` writes a literal `$` inside the interpolated string; `down` sets only the primary
    // button's state.
    s"""{"$$type":"MouseEventToken","type":"$tpe","x":$x,"y":$y,"button":1,"synthesized":false,"shiftDown":false,"controlDown":false,"altDown":false,"metaDown":false,"primaryDown":$down,"middleDown":false,"secondaryDown":false}"""

  def textInput(text: String, id: Int, version: (Int, Int)) =
    // `version` is written as a two-element array, which the server compares to refuse stale
    // input.
    s"""{"$$type":"TextInputToken","textInput":{"text":"$text","selection":[0,0],"id":$id,"version":[${version._1},${version._2}]}}"""

  @Test def clickOnTheButtonChangesTheLabel(): Unit = {
    val client = connect()
    // The move, press and release all go to (20, 40), the point the tests use for the button.
    client.send(Client.message(mouse("MouseMoved", 20, 40, false), mouse("MousePressed", 20, 40, true), mouse("MouseReleased", 20, 40, false)))
    client.receiveUntil(_.contains("\"value\":\"clicked\""))
  }

  @Test def clickAfterTheStageIsShownAgainRunsOnce(): Unit = {
    val client = connect()
    val app = InputTestApp.last
    inFX(app.stage.hide())
    // Hiding and showing the stage again must not add a second handler: one click must raise
    // `clicks` by exactly 1.
    inFX(app.stage.show())
    client.send(Client.message(mouse("MousePressed", 20, 40, true), mouse("MouseReleased", 20, 40, false)))
    client.receiveUntil(_.contains("\"value\":\"clicked\""))
    // Gives a duplicate click, if there were one, time to arrive before counting.
    Thread.sleep(500)
    assertEquals(1, inFX(app.clicks))
  }

  @Test def textInputEditsTheFocusedFieldUnlessItIsStale(): Unit = {
    val client = connect()
    // Reads the id and version of the field still holding "edit me"; `last` takes the newest such
    // state.
    val Info = """(?s).*"textInput":\{"text":"edit me","selection":\[\d+,\d+\],"id":(\d+),"version":\[(\d+),(\d+)\]\}.*""".r
    val Info(id, v1, v2) = received.filter(Info.matches(_)).last
    val version = (v1.toInt, v2.toInt)
    client.send(Client.message(textInput("typed", id.toInt, version)))
    client.receiveUntil(_.contains("\"text\":\"typed\""))
    // Input sent a second time with the same version is still accepted.
    client.send(Client.message(textInput("typedY", id.toInt, version)))
    client.receiveUntil(_.contains("\"text\":\"typedY\""))
    // Lowering the second number of the version by one makes the input stale.
    client.send(Client.message(textInput("stale", id.toInt, (version._1, version._2 - 1))))
    // The resize is a marker: once its 390 by 310 size comes back, the stale input has been
    // handled or dropped.
    client.send(Client.message("""{"$type":"ChangedSize","width":390,"height":310}"""))
    val after = client.receiveUntil(_.contains("\"x\":390,\"y\":310"))
    assertFalse(after.exists(_.contains("stale")), "a stale text input is refused")
  }

  @Test def keyPressReachesTheKeyHandler(): Unit = {
    val client = connect()
    client.send(Client.message("""{"$type":"KeyEventToken","tpe":"KeyPressed","character":"a","code":65,"shift":false,"control":false,"alt":false,"meta":false}"""))
    // Key code 65 maps to KeyCode A, which the scene's key filter writes as "key A".
    client.receiveUntil(_.contains("\"value\":\"key A\""))
  }

  @Test def scrollReachesTheScrollHandler(): Unit = {
    val client = connect()
    // The scroll over the main scene reaches its handler, which writes "scrolled" and the delta.
    client.send(Client.message("""{"$type":"ScrollEventToken","scroll":[0,30],"x":100,"y":150,"shift":false,"control":false,"alt":false,"meta":false}"""))
    client.receiveUntil(_.contains("\"value\":\"scrolled"))
  }

  @Test def controlScrollOverAStageViewReachesItsSceneWithControlDown(): Unit = {
    val client = connect()
    // (20, 110) lies over the StageView, so the inner scene's handler gets the scroll and shows
    // that control was held.
    client.send(Client.message("""{"$type":"ScrollEventToken","scroll":[0,30],"x":20,"y":110,"shift":false,"control":true,"alt":false,"meta":false}"""))
    client.receiveUntil(_.contains("\"value\":\"inner scroll, control true\""))
  }

  @Test def scrollOverAPopupKeptInsideTheWindowReachesTheNodeUnderThePointer(): Unit = {
    val client = connect()
    val app = InputTestApp.last
    val width = inFX(app.stage.getScene.getWidth)
    // 100 wide at 20 from the right edge, the popup is shown 80 further left
    inFX(app.popup.show(app.stage, app.stage.getX + width - 20, app.stage.getY + 10))
    client.receiveUntil(_.contains("\"PopupPart\""))
    client.send(Client.message(s"""{"$$type":"ScrollEventToken","scroll":[0,30],"x":${width - 90},"y":20,"shift":false,"control":false,"alt":false,"meta":false}"""))
    val seen = client.receiveUntil(_.contains("\"value\":\"popup"))
    assertTrue(seen.last.contains("\"value\":\"popup left\""), "the left one is under the pointer")
  }

  @Test def touchTapClicksTheButton(): Unit = {
    val client = connect()
    // One touch point at (20, 40) and then an empty list act as press and release on the button.
    client.send(Client.message("""{"$type":"TouchEventToken","points":[{"id":1,"pos":[20,40]}],"isStill":null}"""))
    client.send(Client.message("""{"$type":"TouchEventToken","points":[],"isStill":null}"""))
    client.receiveUntil(_.contains("\"value\":\"clicked\""))
  }
}
