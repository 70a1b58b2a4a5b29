/*
 * Tests how the server finds, shares, keeps and closes app instances, and how the restarter reacts
 * to a stalled FX thread. `connect` reads the instance id from the first messages, `running` looks
 * it up in `ServerInfo` on the FX thread, and `eventually` polls a condition until a deadline. The
 * close-strategy test sets a global strategy and puts the default back in a finally block, so
 * later tests see the default.
 */
package com.dalnodor.example

import java.io.{File, FileOutputStream}
import java.util.concurrent.TimeUnit
import java.util.jar.{Attributes, JarOutputStream, Manifest}

import com.dalnodor.internal.config.CloseInstanceStrategyAPI
import com.dalnodor.internal.server.Restarter
import com.dalnodor.internal.stats.ServerInfo
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import simplefx.core.{inFX, runLater}

class InstanceTest {

  /**
   * `(?s)` lets `.*` span line breaks, so the pattern matches a whole message that holds an
   * instance id.
   */
  val InstanceID = """(?s).*"instanceID":"(\d+)".*""".r

  /** Connects to the app and gives its instance id. */
  def connect(app: String): (Client, String) = {
    val client = new Client("/jpro/ws/" + app)
    client.send(Client.message(Client.clientInfo))
    val received = client.receiveUntil(_.contains("\"result\":{"))
    // Fails with a match error if no message before the result holds an id.
    val InstanceID(id) = received.find(InstanceID.matches(_)).get
    (client, id)
  }

  /**
   * Instances are read on the FX thread.
   */
  def running(id: String): Boolean = inFX(ServerInfo.instances.exists(_.instanceID == id))

  /**
   * `p` is by-name, so it is evaluated again on every 100 ms poll; the assertion fails once the
   * deadline has passed.
   */
  def eventually(p: => Boolean, seconds: Int = 15): Unit = {
    val deadline = System.currentTimeMillis() + seconds * 1000
    while (!p) {
      assertTrue(System.currentTimeMillis() < deadline, s"condition not met in $seconds s")
      Thread.sleep(100)
    }
  }

  @Test def lookupVariants(): Unit = {
    connect("objectform")
    val folder = new File("apps/folderapp")
    folder.mkdirs()
    // Writes empty jars that hold only a manifest with a main class, naming them a.jar and b.jar
    // in order.
    def jars(mains: String*): Unit = for ((main, name) <- mains.zip(List("a.jar", "b.jar"))) {
      val manifest = new Manifest()
      manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
      manifest.getMainAttributes.put(Attributes.Name.MAIN_CLASS, main)
      new JarOutputStream(new FileOutputStream(new File(folder, name)), manifest).close()
    }
    // the manifest read first names a class that isn't an Application
    jars(classOf[InputTest].getName, classOf[InputTestApp].getName)
    // `File.list` gives no fixed order, so when b.jar is listed first the two classes are swapped
    // to keep the non-Application class in the first-listed jar.
    if (folder.list.head == "b.jar") jars(classOf[InputTestApp].getName, classOf[InputTest].getName)
    // The apps folder is removed even if the connect fails.
    try connect("folderapp") finally {
      folder.listFiles.foreach(_.delete())
      folder.delete()
      new File("apps").delete()
    }
    // The number before "!" matches no running instance, yet a connect still gets an instance of
    // inputtest.
    val (_, started) = connect("999999!inputtest")
    assertTrue(running(started), "the fallback started an instance")
    // For both spellings, connecting twice gives the same instance.
    for (singleton <- List("inputtest!", "!inputtest")) {
      val (_, first) = connect(singleton)
      val (_, second) = connect(singleton)
      assertEquals(first, second)
    }
  }

  @Test def twoClientsShareOneInstance(): Unit = {
    val (first, id) = connect("inputtest")
    val (second, joined) = connect(id)
    assertEquals(id, joined)
    first.send(Client.message("""{"$type":"MouseEventToken","type":"MouseMoved","x":55,"y":66,"button":0,"synthesized":false,"shiftDown":false,"controlDown":false,"altDown":false,"metaDown":false,"primaryDown":false,"middleDown":false,"secondaryDown":false}"""))
    second.receiveUntil(_.contains("\"mousePos\":[55,66]"))
  }

  @Test def closesAfterADisconnectWithAShortConfiguredDelay(): Unit = {
    // The strategy turns the disconnect time into a close with reason "disconnected", so an
    // aborted socket should end the instance.
    CloseInstanceStrategyAPI.setStrategy((_, _, disconnected, _, _) => disconnected.map(t => (t, "disconnected")))
    try {
      val (client, id) = connect("inputtest")
      // `abort` drops the connection with no close handshake.
      client.socket.abort()
      eventually(!running(id))
    } finally CloseInstanceStrategyAPI.setStrategy(CloseInstanceStrategyAPI.DefaultStrategy)
  }

  @Test def droppedConnectionKeepsTheInstanceForAReconnect(): Unit = {
    val (client, id) = connect("inputtest")
    client.socket.abort()
    // With the default strategy the instance must outlive a 2.5 s gap and accept a reconnect by
    // its id.
    Thread.sleep(2500)
    assertTrue(running(id), "a dropped connection isn't a closed tab")
    assertEquals(id, connect(id)._2)
  }

  @Test def memoryIsLoggedAfterAClosedTab(): Unit = {
    val (client, id) = connect("inputtest")
    val instance = inFX(ServerInfo.instances.find(_.instanceID == id).get)
    // Close code 1001 is the WebSocket "going away" code.
    client.socket.sendClose(1001, "").get(10, TimeUnit.SECONDS)
    eventually(!running(id))
    // `cleanupDetector` is expected to reach null within 5 s of the instance closing.
    eventually(inFX(instance.cleanupDetector == null), 5)
  }

  @Test def snapshotGivesTheFirstFrameAndEndsTheInstance(): Unit = {
    val response = new WebAPITest().http("/jpro/snapshot/inputtest", Client.message(Client.clientInfo).getBytes)
    val body = new String(response.body)
    assertTrue(body.contains("\"value\":\"Press\""), body.take(300))
    // The same pattern reads the id from the whole snapshot body.
    val InstanceID(id) = body
    eventually(!running(id))
  }

  @Test def restarterRunsTheFreezeCommandAfterAStall(): Unit = {
    val ran = new File("target/restarter-ran")
    ran.delete()
    new Restarter().start()
    // Six quiet seconds must not make the restarter write its file.
    Thread.sleep(6000)
    assertFalse(ran.exists(), "no stall, no restart")
    // Sleeping on the FX thread for 8 s stalls it, after which the file should appear within 20 s.
    runLater(Thread.sleep(8000))
    eventually(ran.exists(), 20)
  }
}
