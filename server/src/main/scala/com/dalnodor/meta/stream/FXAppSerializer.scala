package com.dalnodor.meta.stream

import com.dalnodor.internal.config.Config
import com.dalnodor.meta.tk.SceneInputListener
import javafx.scene.Scene
import org.slf4j.LoggerFactory
import p.Data
import simplefx.all._
import simplefx.core
import simplefx.core._
import simplefx.util.ReflectionUtil.HelperReflection

/**
  * Streams the scene of the given window through an FXSerializer
  * and feeds the received input events into that scene while active.
  */
class FXAppSerializer(val stage: Window, userid: String = "", pixelRatio: Double = 1.0) {

  def this(app: simplefx.application.impl.SimpleFXAppObject) = this(stage = app.stage())

  def this(app: simplefx.application.impl.SimpleFXAppObject, userid: String) = this(stage = app.stage(), userid = userid)

  lazy val logger = LoggerFactory.getLogger(this.getClass.getName)

  assert(stage != null, "FXAppSerializer, stage was null!")

  /**
   * Though lazy, this is forced during construction by deltaStream.
   */
  lazy val serializer = FXSerializer(pixelRatio)
  val deltaStream = serializer.deltaStream
  val inputStream = core.inFX {
    core.createEventEmitter[Data.Input.InputToken]
  }
  serializer.activeBindable <-- active
  val cleanupDetector = serializer.detector

  var disps = List.empty[core.Disposer]

  // Each activation prepends new disposers, and the list is disposed and emptied when the condition
  // turns false, e.g. when the stage is hidden, so showing it again doesn't listen twice.
  when(active && stage.showing && stage.scene != null) --> {
    disps ::= scenePropBindable ==> {
      new SceneInputListener(inputStream, sceneProp)
    }
    disps ::= scenePropBindable --> {
      serializer.transferScene(userid, sceneProp)
    }
    // When enabled, the focus is reasserted every 0.2 s while active.
    if (Config.JPRO.setFocusFrequently) {
      disps ::= every(0.2.s) --> {
        // Mark the stage and its platform window as focused
        stage.useReflection.setFocused(true)
        val peer = stage.useReflection.peer
        if(peer != null) {
          val pwindow = peer.useReflection.platformWindow;
          if(pwindow != null) {
            pwindow.useReflection.isFocused = true
          } else {
            // A missing platform window logs a warning, while a missing peer is only traced.
            logger.warn("On setting focus to window: platformWindow was null")
          }
        } else {
          logger.trace("On setting focus to window: peer was null")
        }
      }
    }
    assert(stage != null)
  }

  when(!(active && stage.showing && stage.scene != null)) --> {
    disps.foreach(_.dispose())
    disps = Nil
  }

  /**
   * Starts false, so nothing is listened to or transferred until set.
   */
  @Bind var active: Boolean = false

  @Bind val sceneProp: Scene = <*>(stage.sceneProperty)

}
