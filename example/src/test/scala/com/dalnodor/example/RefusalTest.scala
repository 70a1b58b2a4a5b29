/*
 * Checks that the session limit refuses both a WebSocket view and a snapshot request, with the
 * same reason text.
 */
package com.dalnodor.example

import java.util.concurrent.TimeUnit

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** Runs with jpro.maxSessions = 0 (see the pom). */
class RefusalTest {
  @Test def maxSessionsRefusesANewInstance(): Unit = {
    val client = new Client("/jpro/ws/example")
    client.send(Client.message(Client.clientInfo))
    // The server closes the socket with code 4000 and a reason.
    val (code, reason) = client.closed.get(20, TimeUnit.SECONDS)
    assertEquals(4000, code)
    assertTrue(reason.startsWith("Max number connections reached"), reason)
    val snapshot = new WebAPITest().http("/jpro/snapshot/example", Client.message(Client.clientInfo).getBytes)
    // A snapshot gets HTTP 503, and its body carries the same reason as the socket close.
    assertEquals(503, snapshot.statusCode)
    assertEquals(reason, new String(snapshot.body))
  }
}
