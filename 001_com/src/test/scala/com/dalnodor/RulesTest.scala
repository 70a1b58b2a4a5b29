package com.dalnodor

import java.time.Instant

import com.dalnodor.internal.config.ApplicationStarter.{AppByID, AppByMain, NamedClassLoader}
import com.dalnodor.internal.config.{CloseInstanceStrategyAPI, Config}
import com.dalnodor.meta.stream.UtilResource
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RulesTest {

  @Test def appLookupRules(): Unit = {
    val config = Config.configFromString("""MyApp = "com.example.App", other { class = "com.example.Other", classloader = "jpro" }""")
    assertEquals(Some(AppByMain("myapp", "com.example.App", None, NamedClassLoader("system"))), config.getAppDef("MYAPP"))
    assertEquals(Some(AppByMain("other", "com.example.Other", None, NamedClassLoader("jpro"))), config.getAppDef("other"))
    assertEquals(Some(AppByID("123", None)), config.getAppDef("123"))
    assertEquals(Some(AppByID("12", config.getAppDef("myapp"))), config.getAppDef("12!myapp"))
    assertEquals(config.getAppDef("myapp"), config.getAppDef("0!myapp"))
    assertEquals(Some(true), config.getAppDef("myapp!").collect { case a: AppByMain => a.singletonApp })
    assertEquals(config.getAppDef("myapp!"), config.getAppDef("!myapp"))
    assertEquals(None, config.getAppDef("../myapp"))
    assertEquals(None, config.getAppDef("unknown"))
  }

  @Test def resourceURLsDecodeToWhatWasEncoded(): Unit = {
    for (url <- List("file:/tmp/jpro-1.png", "http://host//a///b", "jar:file:/x/app.jar!/img/a b.png")) {
      assertEquals(url, UtilResource.expandAndDecode(UtilResource.simplifyAndEncode(url)))
    }
    val font = "file:/usr/share/fonts/a b+c%d*2.ttf"
    assertEquals(font, UtilResource.decodeURL(UtilResource.encodeURL(font)))
  }

  @Test def defaultCloseStrategy(): Unit = {
    val start = Instant.ofEpochSecond(1000)
    val t = Instant.ofEpochSecond(2000)
    val strategy = CloseInstanceStrategyAPI.DefaultStrategy
    assertEquals(None, strategy.getInstanceAliveInstant(start, None, None, Some(t), Some(t)))
    assertEquals(Some((t, "tabClosed")), strategy.getInstanceAliveInstant(start, Some(t), Some(t), None, None))
    assertEquals(Some((t.plusSeconds(60), "disconnected")), strategy.getInstanceAliveInstant(start, None, Some(t), None, None))
  }
}
