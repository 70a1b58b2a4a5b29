/*
 * Reads the "jpro" Typesafe config, first from the system class loader, then from the "jpro" and
 * "jpro.default" resources as fallbacks, and exposes its settings as values grouped in nested
 * objects, next to a few JavaFX and Monocle system-property checks. It also turns the
 * "jpro.applications" section, or a parsed string, into a map keyed by lower-cased app name. It
 * wraps that map in a Config whose getAppDef maps an app name to an ApplicationDefinition by
 * trying several name forms in a fixed order, some of which call getAppDef again on a shorter
 * name.
 */
package com.dalnodor.internal.config

import java.io.File

import scala.util.Try
import scala.collection.JavaConverters._
import com.typesafe.config._
import com.dalnodor.internal.config.ApplicationStarter._

import simplefx.all._

object Config {
  
  def AFK_TIME = 60 s
  
  object JavaFXVersion {
    // Runs first so that the javafx.runtime.version property read on the next line has been set.
    com.sun.javafx.runtime.VersionInfo.setupSystemProperties()
    val JavaFXVersion = System.getProperty("javafx.runtime.version")
    /**
     * Prefix checks on the version string, so for example "17.0.2" sets only is17.
     */
    val is11 = JavaFXVersion.startsWith("11")
    val is17 = JavaFXVersion.startsWith("17")
    val is18 = JavaFXVersion.startsWith("18")
    val is19 = JavaFXVersion.startsWith("19")
    val is20 = JavaFXVersion.startsWith("20")
  }
  
  
  /**
   * Needs exactly "Headless", case-sensitive, whereas monocleEnabled below is true for any
   * non-empty value, so "headless" enables Monocle but leaves isHeadless false.
   */
  val isHeadless = System.getProperty("monocle.platform") == "Headless"

  object JavaFX {
    val monocleEnabled = System.getProperty("monocle.platform", "").toLowerCase() != ""
  }

  /**
   * With withFallback, a key in an earlier source wins and later sources only fill keys that are
   * absent, so every key read in JPRO must exist in at least one of the three.
   */
  val jpro_conf = ConfigFactory.load(ClassLoader.getSystemClassLoader, "jpro")
    .withFallback( ConfigFactory.load("jpro") )
    .withFallback( ConfigFactory.load("jpro.default") )
  
  object JPRO {
    val mode = jpro_conf.getString("jpro.mode")
    /**
     * Returns None when the key is absent instead of throwing, so canvasRenderOnServer can tell
     * "not set" apart from an explicit true or false.
     */
    def getOptionBoolean(x: String) = if (!jpro_conf.hasPath(x)) None else Some(jpro_conf.getBoolean(x))

    val sbtdevelopment = jpro_conf.getBoolean("jpro.sbtdevelopment")
    val force_shutdown = jpro_conf.getBoolean("jpro.forceShutdown")
    val restart = jpro_conf.getBoolean("jpro.restart")

    val detectFreezeAfter = jpro_conf.getInt("jpro.detectFreezeAfter")
    val freezeCommand = jpro_conf.getString("jpro.freezeCommand")
    
    val forceGCEvery = jpro_conf.getInt("jpro.forceGCEvery")

    val logConsole = jpro_conf.getBoolean("jpro.logConsole")

    val internalLogJUL = jpro_conf.getBoolean("jpro.internal.logJUL")

    val logToJUL = jpro_conf.getBoolean("jpro.logToJUL")
    val logToJsonFormat = jpro_conf.getBoolean("jpro.logToJsonFormat")
    val isUnitTest = jpro_conf.getBoolean("jpro.isUnitTest")

    val logMemUsageAfter = jpro_conf.getInt("jpro.logMemUsageAfter")
    val logAllMemUsage = jpro_conf.getBoolean("jpro.logAllMemUsage")
    
    val logSentData = jpro_conf.getBoolean("jpro.logSentData")

    val logSentPackageInfo = jpro_conf.getBoolean("jpro.logSentPackageInfo")

    val preventSystemExit = jpro_conf.getBoolean("jpro.preventSystemExit")

    val showPopups = jpro_conf.getBoolean("jpro.showPopups")

    val monocleFrameBufferWorkaround = jpro_conf.getBoolean("jpro.monocleFrameBufferWorkaround")
    
    val reduceInputKeyBindings = jpro_conf.getBoolean("jpro.reduceInputKeyBindings")
    
    val adminUsername = jpro_conf.getString("jpro.adminUsername")
    val adminPassword = jpro_conf.getString("jpro.adminPassword")
    val apiKey = jpro_conf.getString("jpro.apiKey")
    val maxSessions = jpro_conf.getInt("jpro.maxSessions")

    val minimumMemoryLeftInPercentage = jpro_conf.getDouble("jpro.minimumMemoryLeftInPercentage")

    val realMain = jpro_conf.getString("jpro.realMain")

    val workaroundWindowPosition = jpro_conf.getBoolean("jpro.workaroundWindowPosition")

    val skipLayoutBoundsForGroup = jpro_conf.getBoolean("jpro.skipLayoutBoundsForGroup")
    
    val logCloseInstanceStrategy = jpro_conf.getBoolean("jpro.logCloseInstanceStrategy")

    val logResourceAccess = jpro_conf.getBoolean("jpro.logResourceAccess")
    
    val logUserInputEvents = jpro_conf.getBoolean("jpro.logUserInputEvents")

    val optimizeUserInput = jpro_conf.getBoolean("jpro.optimizeUserInput")

    val disableJProPopupAutoFix = jpro_conf.getBoolean("jpro.disableJProPopupAutoFix")
    val autoFixAllPopups = jpro_conf.getBoolean("jpro.autoFixAllPopups")
    
    /**
     * As a nested object it is initialised only on first access, so a missing "jpro.license"
     * section fails only when license is first read, not when JPRO loads.
     */
    object license {
      val config = jpro_conf.getConfig("jpro.license")
      val username = config.getString("username")
      val password = config.getString("password")
      val licensenumber = config.getString("licensenumber")
    }
    
    val workaroundPeerClearDirtyChildren = jpro_conf.getBoolean("jpro.workaroundPeerClearDirtyChildren")
    
    val deployment = jpro_conf.getString("jpro.deployment")
    val imageWorkaroundFiletype = jpro_conf.getString("jpro.imageWorkaroundFiletype")
    val imageWorkaroundLosslessUntilPixels = jpro_conf.getInt("jpro.imageWorkaroundLosslessUntilPixels")

    val loggerResource = jpro_conf.getString("jpro.logger.resource")
    val loggerFile = jpro_conf.getString("jpro.logger.file")
    val loggerUrl = jpro_conf.getString("jpro.logger.url")

    val canvasRenderOnServer = getOptionBoolean("jpro.canvasRenderOnServer")
    val canvasLogDetails = jpro_conf.getBoolean("jpro.canvasLogDetails")
    val deleteBufferOfImage = jpro_conf.getBoolean("jpro.deleteBufferOfImage")
    val useHighResImages = jpro_conf.getBoolean("jpro.useHighResImages")
    val trackStatistics = jpro_conf.getBoolean("jpro.trackStatistics")
    val setFocusFrequently = jpro_conf.getBoolean("jpro.setFocusFrequently")
    val addInstanceID = jpro_conf.getBoolean("jpro.addInstanceID")
    /**
     * An explicit null in the config gives a Scala null here, but a missing key still throws,
     * because getIsNull requires the path to exist.
     */
    val onJVMStartup = if (jpro_conf.getIsNull("jpro.onJVMStartup")) null else jpro_conf.getString("jpro.onJVMStartup")
    val onJVMShutdown = if (jpro_conf.getIsNull("jpro.onJVMShutdown")) null else jpro_conf.getString("jpro.onJVMShutdown")
    val onFXStartup = if (jpro_conf.getIsNull("jpro.onFXStartup")) null else jpro_conf.getString("jpro.onFXStartup")
    val statusUpdateTime = jpro_conf.getDouble("jpro.statusUpdateTime")

    val linkUnownedWindowsToFirstInstance = jpro_conf.getBoolean("jpro.linkUnownedWindowsToFirstInstance")
  }

 
  /**
   * Builds a new Config on each call, but all of them share the one lazily built configMap.
   */
  def resolveConfig(): Config	= configFromMap(configMap)
  
  /**
   * Takes the top-level entries of "jpro.applications" and lower-cases their keys, so lookups
   * ignore case, and two keys that differ only in case keep just one entry.
   */
  lazy val configMap: Map[String, ConfigValue] = {
    val apps = jpro_conf.getConfig("jpro.applications")
    apps.root.entrySet().asScala.map(entry => (entry.getKey().toLowerCase(), entry.getValue())).toMap
  }

  lazy val availableApps = configMap.toList.map(_._1).sorted

  /**
   * Expects a HOCON string shaped like the applications section, with app names as top-level keys,
   * and lower-cases them the same way.
   */
  def configFromString(configStr: String): Config = {
    configFromMap(
      ConfigFactory.parseString(configStr).root.entrySet().asScala
        .map(entry => (entry.getKey().toLowerCase(), entry.getValue())).toMap
    )
  }

  def configFromMap(map: Map[String, ConfigValue]): Config = new Config {
    // Resolved against the process working directory, not against any configured path.
    private def appfolder(appname: String) = new File("./apps/"+appname)

    // Canonical paths resolve "..", so a name like "../x" lands outside ./apps and gives false;
    // the apps folder itself ("" or ".") is also rejected, and any I/O error in canonicalisation
    // yields false.
    private def isInsideAppsFolder(folder: File): Boolean = Try {
      val base = new File("./apps").getCanonicalFile.toPath
      val target = folder.getCanonicalFile.toPath
      target.startsWith(base) && target != base
    }.getOrElse(false)
    
    // Order matters: "42" matches byID; "42!demo" skips byID because of the "!" and matches
    // byIDOrName; "demo!" fails byIDOrName's two-part split and reaches getMultiViewEnd; "!demo"
    // gets an empty id there and falls through to getMultiViewStart; plain names try the apps
    // folder before the config map.
    def getAppDef(appName: String): Option[ApplicationDefinition] = None.
      orElse(byID(appName)).
      orElse(byIDOrName(appName)).
      orElse(getMultiViewEnd(appName)).
      orElse(getMultiViewStart(appName)).
      orElse(folderApp(appName)).
      orElse(configApp(appName))
      
    private def folderApp(appName: String): Option[ApplicationDefinition] = {
      // The folder is looked up with the name as given, while the resulting app name is
      // lower-cased.
      if (isInsideAppsFolder(appfolder(appName)) && appfolder(appName).exists())
        Some(new AppByMain(appName.toLowerCase(),
           "from-manifest",
           Some("from-manifest"),
           new DirectoryClassLoader(appfolder(appName))
        )) 
      else None
    }
    private def configApp(appName: String): Option[ApplicationDefinition] = byName(appName)
    
    // Accepts only names whose first character is a digit and that contain no "!"; an empty name
    // gives None because headOption is empty.
    private def byID(appName: String): Option[ApplicationDefinition] = if (!appName.headOption.exists(_.isDigit) || appName.contains("!")) None else Some(
        new AppByID(appName, None)
    )
      
    private def byName(x: String): Option[ApplicationDefinition] = {
        // format 1: mainClass
        // format 2: { class: mainClass, classloader: mainClassLoader }
        val appname = x.toLowerCase()
        // The object form must provide both "class" and "classloader" keys, whose values are taken
        // as strings.
        if (map.isDefinedAt(appname)
            && map(appname).valueType() == ConfigValueType.OBJECT) {
          val app = map(appname).asInstanceOf[ConfigObject]
          val classname = app.get("class").unwrapped().toString()
          val classloader = app.get("classloader").unwrapped().toString()
          Some(
              new AppByMain(appname, classname, None, new NamedClassLoader(classloader))
          )
        } else {
          // Any non-object value, for example a string holding a main class name, is used as the
          // class name with the "system" class loader.
          val mainClassOption = map.get(appname)
          mainClassOption.map{ mainClass=>
            val classname = mainClass.unwrapped().toString()
            new AppByMain(appname, classname, None, new NamedClassLoader("system"))
          }
        }
      }

      private def byIDOrName(appName: String): Option[ApplicationDefinition] = Try {
        // The pattern needs exactly two parts; "a!b!c" or "demo!" (trailing empty parts are
        // dropped by split) throw a MatchError, which Try turns into None.
        val id::orelse::Nil = appName.split("!").toList
        // "0" after the "!" means no fallback; any other text is resolved recursively, before the
        // id is checked.
        val fallback = if (orelse == "0") { None } else {
          getAppDef(orelse)
        }
        // "0!demo" returns just the lookup of "demo", while "7!0" gives an AppByID with no
        // fallback.
        if (id=="") {
          None
        } else if (id == "0") {
          fallback
        } else {
          Some(new AppByID(id, fallback))
        }
      }.toOption.flatten
      
      private def getMultiViewStart(appName: String): Option[ApplicationDefinition] = {
        if (appName.startsWith("!")) {
          // Only AppByMain results are kept, so "!42", which resolves to an AppByID, gives None;
          // the copy keeps every field and sets the extra flag to true.
          getAppDef(appName.drop(1)).collect { case x:AppByMain =>
            new AppByMain(x.name, x.application, x.preloader, x.classLoaderDef, true)
          }
        } else None
      }

      private def getMultiViewEnd(appName: String): Option[ApplicationDefinition] = {
        if (appName.endsWith("!")) {
          // Mirror of getMultiViewStart for a trailing "!"; each recursive call is one character
          // shorter, so the recursion ends.
          getAppDef(appName.dropRight(1)).collect { case x:AppByMain =>
            new AppByMain(x.name, x.application, x.preloader, x.classLoaderDef, true)
          }
        } else None
      }

    }

  
  
}

/**
 * The single lookup that configFromMap implements anonymously over an app map.
 */
abstract class Config {
  def getAppDef(x: String): Option[ApplicationDefinition]
}
