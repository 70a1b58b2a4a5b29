/*
 * Turns an application definition into a running InstanceImpl, either by finding an existing
 * instance by ID or by building a JavaFX Application through a chosen class loader. getApplication
 * dispatches: ID lookups search ServerInfo.instances and may fall back to another definition,
 * while main-class definitions go through the singleton cache or straight to requestApplication.
 * requestApplication refuses sessions on low memory or too many sessions, then startApplication
 * resolves the main class, constructs it reflectively and starts it on the JavaFX thread.
 * singletonAppCache is mutable state shared by all callers.
 */
package com.dalnodor.internal.config

import java.io.File

import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.WebAPIImpl

import scala.reflect.internal.util.ScalaClassLoader
import scala.util.Using
import javafx.application.{Application, Preloader}
import simplefx.core._
import simplefx.all._
import simplefx.util.ReflectionUtil
import simplefx.util.ReflectionUtil._
import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.meta.gc.GCInfo

import org.slf4j.LoggerFactory
import p.Data.Input.ClientInfo

object ApplicationStarter {

  /**
    * Contains everything needed to start a new "Application": "By-main class" and "By-application ID"
    *
    * 1) [[ApplicationDefinition]]:
    *    ID and Main-class.
    *
    * 2) Start it with classloader:
    *    find javafx application, start it on the javafx thread and make some reflection magic
    */

  lazy val logger = LoggerFactory.getLogger(getClass.getName)

  type AppDef = ApplicationDefinition

  /**
   * logmsg becomes the exception message for logs, while usermsg is the text shown to the user and
   * may contain HTML line breaks.
   */
  class ErrorInitializeApplicationException(logmsg: String, val usermsg: String) extends Exception(logmsg)

  /* ---------------------------- starting app ---------------------------- */
  abstract class ApplicationDefinition
  // The application is defined by application ID. If the app couldn't be found, use the fallback
  case class AppByID(id: String, or: Option[ApplicationDefinition]) extends ApplicationDefinition

  /**
   * Case-class equality over all five fields lets this serve as a key in singletonAppCache, so
   * definitions differing in any field get separate cached instances.
   */
  case class AppByMain(name: String,
                       application: String, preloader: Option[String],
                       classLoaderDef: ClassLoaderDef, singletonApp:Boolean = false) extends ApplicationDefinition

  abstract class ClassLoaderDef
  case class NamedClassLoader(x: String) extends ClassLoaderDef
  case class DirectoryClassLoader(dir: File) extends ClassLoaderDef

  def getApplication(appDef: ApplicationDefinition, newInstanceID: Option[String] = None): InstanceImpl = {
    appDef match {
      case AppByID(id, or) =>
        // Both values are lazy, so the fallback, which may start a whole application, is forced
        // only by orElse when no instance has this ID.
        lazy val instanceByID = ServerInfo.instances.filter(_.instanceID == id).headOption
        lazy val fallbackInstance: Option[InstanceImpl] = or.map(getApplication(_, newInstanceID))
        val result = instanceByID orElse fallbackInstance
        // With no match and no fallback this fails with an AssertionError naming the definition.
        assert(result.isDefined, "Couldn't find the instance for: " + appDef)
        result.get.asInstanceOf[InstanceImpl]
      case appByMain:AppByMain =>
        if(appByMain.singletonApp){
          startSingletonApplication(appByMain, newInstanceID)
        } else {
          requestApplication(appByMain, newInstanceID)
        }
    }
  }

  /**
   * Only the names "system" and "jpro" are matched; any other NamedClassLoader raises a
   * MatchError.
   */
  def getLoader(x: ClassLoaderDef): ClassLoader = {
    x match {
      case NamedClassLoader("system") =>
        if (Config.JPRO.sbtdevelopment) this.getClass.getClassLoader else ClassLoader.getSystemClassLoader
      case NamedClassLoader("jpro") => this.getClass.getClassLoader
      case DirectoryClassLoader(dir) =>
        // we found a directory: load every file in it
        new ScalaClassLoader.URLClassLoader(dir.listFiles.map(_.toURI.toURL), classOf[Application].getClassLoader)
    }
  }

  /**
   * Maps each singleton definition to the last instance started for it; an inactive entry is
   * overwritten, not removed.
   */
  var singletonAppCache = Map[AppByMain,InstanceImpl]()

  def startSingletonApplication(appDef:AppByMain, newInstanceID:Option[String]): InstanceImpl = {
    lazy val newvalue = {
      val res = requestApplication(appDef, newInstanceID)
      singletonAppCache = singletonAppCache + (appDef -> res)
      res
    }

    // A cached instance is reused only while active; otherwise newvalue is forced, starting a
    // fresh instance and storing it.
    singletonAppCache.get(appDef) filter (_.active) getOrElse {
      newvalue
    }
  }

  def requestApplication(appDef:AppByMain, newInstanceID:Option[String]): InstanceImpl = {
    def checkRam() : Unit = {
      
      // Example: usedMemoryPercent 0.85 gives freeMem 15.0; with a minimum of 20 the session is
      // rejected.
      val freeMem = 100*(1.0 - GCInfo.usedMemoryPercent)//get the percentage of free space left in the memory first
      val minMem = Config.JPRO.minimumMemoryLeftInPercentage//minimum amount of memory which has to be left
      
      if (freeMem < minMem) {
        throw new ErrorInitializeApplicationException(
          s"New Session denied, because of not enough RAM (free: $freeMem, min $minMem)",
          "Too much memory used,<br/>please try again later!")
      }
    }
    def checkMaxSessionsConfig() = {
      //if you SET maxSessions to a negative value, you can start an infinite number of sessions
      val maxSessions = Config.JPRO.maxSessions
      // Example: maxSessions 10 with 10 running instances rejects the next session; 0 rejects
      // every session.
      if (maxSessions >= 0 &&
        ServerInfo.instances.size >= maxSessions) {
        throw new ErrorInitializeApplicationException(
          s"reached maximum amount of concurrent sessions: ${maxSessions}",
          "Max number connections reached,<br/>please try again later!")
      }
    }

    checkRam(); checkMaxSessionsConfig()

    startApplication(appDef, newInstanceID)
  }

  private def startApplication(appDef:AppByMain, newInstanceID:Option[String]): InstanceImpl = {

    val loader = getLoader(appDef.classLoaderDef)
    val appname = appDef.name
    val refl = new simplefx.util.ReflectionUtil(loader: ClassLoader)
    val (mainClassName:String, preloaderClassNameOption:Option[String]) =
      // "from-manifest" is a sentinel: the main and preloader names then come from manifest
      // entries, and appDef.preloader is not used.
      if(appDef.application == "from-manifest"){
        mainClassFromManifest(loader)
      } else {
        (appDef.application, appDef.preloader)
      }

    if (mainClassName == null) {
      throw new NullPointerException("JPro: mainclass was null: " + appDef)
    }

    val application = refl.callNew(mainClassName)
    val preloader = preloaderClassNameOption.map { name =>
      refl.callNew(name).asInstanceOf[Preloader]
    }

    // The start runs on the JavaFX thread, and the InstanceImpl built by startJApplication is what
    // this method returns.
    core.inFX {
      try {
        // sched records whether this call started the scheduler, so the finally block stops it
        // only in that case.
        val sched = core.tryStartSchedulerStart()
        try {
          application match {
            case japp: Application =>
              ApplicationStarter.startJApplication(appname, japp, newInstanceID)
            case _ =>
              throw new Exception(s"Can't start ${application} with JPro. ${application} does not extend javafx.application.Application")
          }
        }
        finally {
          if (sched) {
            core.tryStartSchedulerStop(sched)
          }
        }
      } catch {
        case e: Throwable =>
          core.getLogger().logException(e)
          throw e
      }
    }
  }

  def startJApplication(appname:String, japp: javafx.application.Application, newInstanceID: Option[String] = None): InstanceImpl = {
    val applicationStage = new javafx.stage.Stage()

    // Registration with WebAPIImpl happens before init and start, keeping JavaFX's order of init
    // before start.
    def start(id: String, clientInfo: ClientInfo) = {
      WebAPIImpl.registerApplication(id, Some(japp), applicationStage, clientInfo)
      japp.init()
      japp.start(applicationStage)
    }
    val onDispose = () => {
      // stop runs 0.1 seconds after dispose is triggered, not synchronously.
      in(0.1 s) --> {
        japp.stop()
      }
    }

    // start and onDispose are handed over without being called; InstanceImpl decides when they
    // run.
    new InstanceImpl(appname, newInstanceID, applicationStage, start _, onDispose)
  }

  def mainClassFromManifest(classLoader: ClassLoader): (String, Option[String]) = {

    import scala.collection.JavaConverters._

    // These static fields are replaced before any manifest class is loaded, so the system class
    // loader and FXMLLoader's default loader point at the application's loader.
    ReflectionUtil.updateStatic("java.lang.ClassLoader", "scl", classLoader)
    ReflectionUtil.updateStatic("javafx.fxml.FXMLLoader", "defaultClassLoader", classLoader)
    import scala.language.reflectiveCalls
    inFX{
      Thread.currentThread()
    }.useReflection.contextClassLoader = classLoader

    // A def, so each use asks the loader again and gets a fresh Enumeration, since one can be
    // iterated only once.
    def resources = classLoader.useReflection.findResources("META-INF/MANIFEST.MF").asInstanceOf[java.util.Enumeration[java.net.URL]]

    def getPropName(name: String) = {
      // Reads every manifest visible to the loader and keeps the value of name from each one that
      // defines it.
      resources.asScala.flatMap {
        manifestResource =>
          val props = new java.util.Properties()
          Using.resource(manifestResource.openStream())(props.load)
          if (props.asScala.isDefinedAt(name))
            Option(props.getProperty(name))
          else
            None
      }.toList
    }
    val preloaders = getPropName("JavaFX-Preloader-Class")
    logger.info("preloaders1: " + preloaders)
    val selectedPreloaders = {
      val fxpreloader = classLoader.loadClass("javafx.application.Preloader")
      // Candidates are checked against Preloader as loaded by the same loader; a listed class that
      // can't be loaded throws ClassNotFoundException.
      preloaders.filter(x => fxpreloader.isAssignableFrom(classLoader.loadClass(x)))
    }

    val mainNames = getPropName("Main-Class")
    val fxMainNames = {
      val fxapplication = classLoader.loadClass("javafx.application.Application")
      mainNames.filter(x => fxapplication.isAssignableFrom(classLoader.loadClass(x)))
    }
    logger.info("all mains: " + mainNames)
    logger.info("fxmains: " + fxMainNames)
    logger.info("preloaders: " + selectedPreloaders)
    logger.info("all urls: " + resources)

    // head throws NoSuchElementException when no Main-Class extends Application; otherwise the
    // first match wins, while the preloader stays optional.
    logger.info("mainName: " + fxMainNames.head)

    (fxMainNames.head, selectedPreloaders.headOption)
  }

}
