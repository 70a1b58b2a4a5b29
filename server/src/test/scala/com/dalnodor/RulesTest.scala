/*
 * Checks four server behaviours through their public entry points. It tests how Config resolves
 * app lookup strings, and that UtilResource's URL encodings give back their input. It also checks
 * that CleanupDetector's counters agree after registration from two threads while a third drains,
 * and what DefaultStrategy decides for different close instants. Each test builds its own inputs,
 * so the tests share no state and need no order.
 */
package com.dalnodor

import java.time.Instant

import com.dalnodor.internal.config.ApplicationStarter.{AppByID, AppByMain, NamedClassLoader}
import com.dalnodor.internal.config.{CloseInstanceStrategyAPI, Config}
import com.dalnodor.meta.gc.CleanupDetector
import com.dalnodor.meta.stream.UtilResource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RulesTest {

  @Test def appLookupRules(): Unit = {
    val config = Config.configFromString("""MyApp = "com.example.App", other { class = "com.example.Other", classloader = "jpro" }""")
    // A bare string entry gets the "system" classloader, and the key is stored lowercased, so
    // "MYAPP" finds the entry written as "MyApp".
    assertEquals(Some(AppByMain("myapp", "com.example.App", None, NamedClassLoader("system"))), config.getAppDef("MYAPP"))
    assertEquals(Some(AppByMain("other", "com.example.Other", None, NamedClassLoader("jpro"))), config.getAppDef("other"))
    // An all-digit name that is not configured still resolves, as an id with no app behind it.
    assertEquals(Some(AppByID("123", None)), config.getAppDef("123"))
    assertEquals(Some(AppByID("12", config.getAppDef("myapp"))), config.getAppDef("12!myapp"))
    // An id of 0 before "!" gives the plain app definition, while "12!" keeps id 12 and wraps the
    // app.
    assertEquals(config.getAppDef("myapp"), config.getAppDef("0!myapp"))
    // A "!" on either side of the name marks the app as a singleton.
    assertEquals(Some(true), config.getAppDef("myapp!").collect { case a: AppByMain => a.singletonApp })
    assertEquals(config.getAppDef("myapp!"), config.getAppDef("!myapp"))
    assertEquals(None, config.getAppDef("../myapp"))
    assertEquals(None, config.getAppDef("unknown"))
    // A lone id with "!" but no app name resolves to nothing.
    assertEquals(None, config.getAppDef("5!"))
    assertEquals(None, config.getAppDef("!5"))
  }

  @Test def resourceURLsDecodeToWhatWasEncoded(): Unit = {
    for (url <- List("file:/tmp/jpro-1.png", "http://host//a///b", "jar:file:/x/app.jar!/img/a b.png")) {
      assertEquals(url, UtilResource.expandAndDecode(UtilResource.simplifyAndEncode(url)))
    }
    val font = "file:/usr/share/fonts/a b+c%d*2.ttf"
    assertEquals(font, UtilResource.decodeURL(UtilResource.encodeURL(font)))
  }

  @Test def cleanupsRegisteredFromTwoThreadsWhileOneDrainsAreAllCounted(): Unit = {
    val detector = new CleanupDetector.SimplePhantomBasedCleanupDetector[Int]
    @volatile var done = false
    var found = 0
    // The drain thread keeps summing what check finds until done is set; found is read only after
    // join, which makes its writes visible here.
    val drain = new Thread(() => while (!done) found += detector.check(0)(_ => ()))
    val threads = List.fill(2)(new Thread(() => for (i <- 0 until 100000) detector.register(new Object, i)))
    drain.start()
    threads.foreach(_.start())
    threads.foreach(_.join())
    done = true
    drain.join()
    // Two threads register 100000 objects each, 200000 in all; the cleanups left must equal those
    // not drained, and so must the container's size.
    assertEquals(200000, detector.registeredCleanup)
    assertEquals(200000 - found, detector.cleanupsLeft)
    assertEquals(detector.cleanupsLeft, detector.container.size)
  }

  @Test def defaultCloseStrategy(): Unit = {
    val start = Instant.ofEpochSecond(1000)
    val t = Instant.ofEpochSecond(2000)
    val strategy = CloseInstanceStrategyAPI.DefaultStrategy
    // With only the last two instants given, no close time results.
    assertEquals(None, strategy.getInstanceAliveInstant(start, None, None, Some(t), Some(t)))
    assertEquals(Some((t, "tabClosed")), strategy.getInstanceAliveInstant(start, Some(t), Some(t), None, None))
    // With only a disconnect at t, the instance lives 60 s longer: 2000 + 60 gives 2060.
    assertEquals(Some((t.plusSeconds(60), "disconnected")), strategy.getInstanceAliveInstant(start, None, Some(t), None, None))
  }
}
