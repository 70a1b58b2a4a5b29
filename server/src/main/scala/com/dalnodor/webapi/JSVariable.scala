package com.dalnodor.webapi

import java.lang.ref.Cleaner

import javafx.application.Platform
import org.slf4j.LoggerFactory

/**
 * A handle to a JavaScript expression or variable in the browser, for example the result of
 * `WebAPI.executeScriptWithVariable`. Use [[getName]] to refer to it in further scripts.
 *
 * With `cleanupJS`, that script is run through `webAPI.executeScript` once the handle is no longer
 * reachable on the server, e.g. to revoke an object URL.
 */
class JSVariable(webAPI: WebAPI, name: String, cleanupJS: String) {

  def this(webAPI: WebAPI, name: String) = this(webAPI, name, null)

  if (cleanupJS != null) {
    JSVariable.cleaner.register(this, new JSVariable.Cleanup(webAPI, cleanupJS))
  }

  /** The JavaScript expression that refers to the variable. */
  def getName: String = name

  override def toString: String = name
}

object JSVariable {
  private lazy val logger = LoggerFactory.getLogger(classOf[JSVariable].getName)

  private lazy val cleaner: Cleaner = Cleaner.create()

  /** Must not refer to the JSVariable, or it would never become unreachable. */
  private final class Cleanup(webAPI: WebAPI, js: String) extends Runnable {
    override def run(): Unit = {
      try {
        Platform.runLater { () =>
          try {
            webAPI.executeScript(js)
          } catch {
            case e: Throwable => logger.debug(s"Cleanup script of a JSVariable failed: $js", e)
          }
        }
      } catch {
        // the JavaFX toolkit is not running (any more)
        case e: IllegalStateException => logger.debug(s"Cleanup script of a JSVariable skipped: $js", e)
      }
    }
  }
}
