/*
 * Checks the JSON protocol from both sides. A real first server message must read and write back
 * to the same text, a client message must read into the expected tokens, and bad input must be
 * refused without closing the view.
 */
package com.dalnodor.example

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import p.Data.Input._
import p.JSON

class ProtocolTest {

  @Test def firstMessageOfARealSceneReadsBackEqual(): Unit = {
    val client = new Client("/jpro/ws/example")
    client.send(Client.message(Client.clientInfo))
    // Takes the very first message, whatever it holds.
    val first = client.receiveUntil(_ => true).head
    val read = JSON.readServerMessage(first)
    assertTrue(read.isRight, read.toString)
    // Writing the parsed message must give back exactly the received string.
    assertEquals(first, JSON.writeServerMessage(read.toOption.get))
    client.socket.sendClose(1000, "done")
  }

  @Test def clientMessageReadsIntoInputTokens(): Unit = {
    val press = """{"$type":"MouseEventToken","type":"MousePressed","x":30,"y":40,"button":1,"synthesized":false,"shiftDown":false,"controlDown":false,"altDown":false,"metaDown":false,"primaryDown":true,"middleDown":false,"secondaryDown":false}"""
    JSON.readClientMessage(Client.message(Client.clientInfo, press)) match {
      // Only the mouse event's type, position, button and `primaryDown` are matched; the other
      // fields are wildcards.
      case Right(ClientMessageInput(List(info: ClientInfo, MouseEventToken(MousePressed, 30, 40, MouseButtonPrimary, _, _, _, _, _, true, _, _)), _)) =>
        assertEquals(800, info.browserWidth)
      case other => fail(s"unexpected $other")
    }
  }

  @Test def malformedClientMessageIsRejectedAndTheViewGoesOn(): Unit = {
    // An unknown token type gives Left instead of throwing.
    assertTrue(JSON.readClientMessage("""{"input":[{"$type":"NoSuchToken"}],"stats":{}}""").isLeft)
    val client = new Client("/jpro/ws/example")
    client.send(Client.message(Client.clientInfo))
    client.receiveUntil(_.contains("\"result\":{"))
    // Text that isn't JSON must be dropped while the size change after it is still handled.
    client.send("{not json")
    client.send(Client.message("""{"$type":"ChangedSize","width":500,"height":420}"""))
    client.receiveUntil(_.contains("\"x\":500,\"y\":420"))
    // The socket must still be open after the bad message.
    assertFalse(client.closed.isDone)
    client.socket.sendClose(1000, "done")
  }
}
