package com.dalnodor.webapi

import javafx.application.Application

/**
 * An application that gets the [[WebAPI]] of its stage. The server calls [[setWebAPI]] before
 * `init` and `start`.
 */
abstract class JProApplication extends Application {

  private var webAPI: WebAPI = null

  def setWebAPI(webAPI: WebAPI): Unit = {
    this.webAPI = webAPI
  }

  /** The WebAPI of this application; null when it does not run on the server. */
  def getWebAPI(): WebAPI = webAPI
}
