/*
 * Checks that the example app's scene streams to a client and that an unknown app name is refused
 * with code 4004.
 */
package com.dalnodor.example

import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import p.Data._
import p.JSON

class ServerTest {

  @Test def servesTheExampleAppsScene(): Unit = {
    val client = new Client("/jpro/ws/example")
    client.send(Client.message(Client.clientInfo))
    val received = client.receiveUntil(_.contains("\"result\":{"))
    assertTrue(received.exists(_.contains("Hello from the server")), "the label's text is streamed")
    // Every message up to the result must parse as `ServerMessageData`; `.get` fails otherwise.
    val messages = received.map(JSON.readServerMessage(_).toOption.get.asInstanceOf[ServerMessageData])
    val adds = messages.flatMap(_.adds)
    // The last message's result names the scene's id, which is looked up among the parts added
    // across all the messages.
    val Some(Result(_, ID(sceneID))) = messages.last.result
    assertTrue(adds(sceneID).isInstanceOf[ScenePart], "the result names the scene")
    client.socket.sendClose(1000, "done")
  }

  @Test def refusesAnUnknownApp(): Unit = {
    val client = new Client("/jpro/ws/nosuchapp")
    // The socket is closed without a ClientInfo being sent.
    val (code, reason) = client.closed.get(10, TimeUnit.SECONDS)
    assertEquals(4004, code)
    assertTrue(reason.contains("nosuchapp"))
  }
}
