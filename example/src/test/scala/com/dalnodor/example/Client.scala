/*
 * Wraps a Java HttpClient WebSocket to the test server and queues each complete text message for
 * the tests. Fragments are joined in the listener before they are queued, and the close code and
 * reason end up in a future. `receiveUntil` drains the queue against a deadline. The companion
 * starts the server lazily and builds client messages in the browser's format.
 */
package com.dalnodor.example

import java.net.URI
import java.net.http.{HttpClient, WebSocket}
import java.util.concurrent.{CompletableFuture, CompletionStage, LinkedBlockingQueue, TimeUnit}

import com.dalnodor.internal.server.JProInitializer

/** A client of the server's WebSocket, as the browser client speaks to it. */
class Client(path: String) {
  /**
   * Complete messages, filled by the socket's listener thread and taken by the test thread.
   */
  val messages = new LinkedBlockingQueue[String]()
  val closed = new CompletableFuture[(Int, String)]()
  /**
   * Holds the fragments of the message being received; only the listener touches it.
   */
  private val text = new StringBuilder

  /**
   * Connecting blocks the constructor for up to 10 s, so a `Client` is ready to send as soon as it
   * exists.
   */
  val socket: WebSocket = HttpClient.newHttpClient().newWebSocketBuilder()
    .buildAsync(URI.create(s"ws://127.0.0.1:${Client.server.port}$path"), new WebSocket.Listener {
      // Fragments are appended until `last` is true, then the whole message is queued and the
      // builder cleared. Each call requests one more message; without that, delivery would stop
      // after the first message. Returning null marks the data as already used.
      override def onText(ws: WebSocket, data: CharSequence, last: Boolean): CompletionStage[_] = {
        text.append(data)
        if (last) {
          messages.add(text.toString)
          text.clear()
        }
        ws.request(1)
        null
      }
      override def onClose(ws: WebSocket, code: Int, reason: String): CompletionStage[_] = {
        // Lets tests wait for the close code and reason the server sends, for example 4004 for an
        // unknown app.
        closed.complete((code, reason))
        null
      }
    }).get(10, TimeUnit.SECONDS)

  /**
   * Sends one whole text frame and waits for it to be written.
   */
  def send(json: String): Unit = socket.sendText(json, true).get(10, TimeUnit.SECONDS)

  /** The messages received until one satisfies p. */
  def receiveUntil(p: String => Boolean, seconds: Int = 20): List[String] = {
    // One deadline covers the whole wait, so many messages in a row can't stretch it.
    val deadline = System.currentTimeMillis() + seconds * 1000
    var received = List.empty[String]
    // `received` holds the newest message first, so only the message just taken is tested.
    while (!received.headOption.exists(p)) {
      // Once the deadline has passed the timeout is zero or negative, `poll` returns null at once,
      // and the failure lists everything received so far.
      val m = messages.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)
      if (m == null) throw new AssertionError(s"no matching message in $seconds s, got: ${received.reverse.mkString("\n")}")
      received ::= m
    }
    // Gives the messages oldest first, so the matching one is last.
    received.reverse
  }
}

object Client {
  /**
   * The server starts when it is first used, which is when the first `Client` builds its URL or an
   * HTTP test reads the port.
   */
  lazy val server = JProInitializer.start()

  /**
   * The ClientInfo token a browser sends first, with an 800 by 600 window.
   */
  val clientInfo = """{"$type":"ClientInfo","browserURL":"http://127.0.0.1/","browserWidth":800,"browserHeight":600}"""
  /**
   * Puts the given tokens in the `input` array next to empty stats, for example
   * `message(clientInfo)` sends one ClientInfo.
   */
  def message(tokens: String*) = s"""{"input":[${tokens.mkString(",")}],"stats":{}}"""
}
