/*
 * Sets up headless JavaFX through Monocle by reflection when the config enables it. It installs a
 * MonoclePlatformFactory as the Glass platform factory unless one is already set, then gives the
 * native platform a headless screen. All of this runs in the object's body, so referencing the
 * object once does the setup.
 */
package com.dalnodor.internal.server

import org.slf4j.LoggerFactory
import simplefx.util.ReflectionUtil
import com.dalnodor.internal.config.Config

object MonocleInitializer {

  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  /**
   * value is by-name, so it is only evaluated when the static field is still null, and the lazy
   * inst is never built otherwise.
   */
  def setIfNull(clazz: String)(name:String)(value: => Any): Unit = {
    if(refl.selectStatic(clazz,name) == null){
      refl.updateStatic(clazz,name, value)
    }
  }

  /**
   * Must be set before the block below runs, because statements in an object body run in order.
   */
  val refl = new ReflectionUtil(getClass.getClassLoader)
  import refl._

  if(Config.JavaFX.monocleEnabled) {
    lazy val inst: Object = refl.callNew("com.sun.glass.ui.monocle.MonoclePlatformFactory")
    lazy val nativePlatform: Object = refl.callStatic("com.sun.glass.ui.monocle.NativePlatformFactory", "getNativePlatform")
    setIfNull("com.sun.glass.ui.PlatformFactory")("instance")(inst)

    // These scale the base 1280x800 size to a 10240 x 24000 screen.
    val factorW = 8
    val factorH = 30

    // The workaround builds a 1280x800 screen, then overwrites its size fields by reflection;
    // JavaFX 11 stores a single screen, while other versions take a list.
    if(Config.JPRO.monocleFrameBufferWorkaround){
      val screen = refl.callNew("com.sun.glass.ui.monocle.HeadlessScreen", 1280:Integer,800:Integer,1:Integer)
      screen.useReflection.width = 1280 * factorW
      screen.useReflection.height = 800 * factorH
      screen.useReflection.depth = 32

      if(!Config.JavaFXVersion.is11) {
        nativePlatform.useReflection.screens = new java.util.ArrayList[Object](1)
        nativePlatform.useReflection.screens.useReflection.add(screen)
      } else {
        nativePlatform.useReflection.screen = screen
      }
    } else {
      // Without the workaround, the scaled size and depth go straight to the constructor.
      nativePlatform.useReflection.screen = refl.callNew("com.sun.glass.ui.monocle.HeadlessScreen", (1280 * factorW):Integer, (800 * factorH):Integer, 32:Integer)
    }
  }

  /**
   * Empty on purpose: calling it only forces the object's body to run.
   */
  def initialize = {}
}
