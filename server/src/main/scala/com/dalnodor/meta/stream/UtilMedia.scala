package com.dalnodor.meta.stream

import Util._

import simplefx.all._
import simplefx.experimental._
import scala.language.implicitConversions

object UtilMedia {

  @extension
  class ExtMediaView(x: MediaView) {
    private def extended: MediaView = x

    // once the view is shown, register it with every player it gets
    runLater {
      when(x.stageOpen) ==> {
        x.mediaPlayerBindable ==> { player =>
          // The bound player can be null.
          if (player != null) player.viewsBindable <++ (x)
        }
      }
    }

    def activateMediaView(): Unit = {}
  }

  @extension
  class ExtMediaPlayer(x: MediaPlayer) {
    private def extended: MediaPlayer = x

    @Bind var views: List[MediaView] = List.empty

    // a player without any view for 3 minutes is disposed
    @Bind private var active: Boolean = true
    when(active) ==> {
      when(views.isEmpty) ==> {
        in(3.m) --> {
          Util.logger.info("disposing lost mediaplayer! ... previous state: " + x.status)
          x.stop()
          x.dispose()
          // Clearing active keeps a disposed player from being disposed again.
          active = false
        }
      }
    }

    // time of the last change of the status and of the current time
    @Bind var statusChange: Time = time <-- (if (extended.status != prev(extended.status)) time else prev(statusChange))
    @Bind var currentTimeChange: Time = time <-- (if (extended.currentTime != prev(extended.currentTime)) time else prev(currentTimeChange))
    // playing, but the current time doesn't move
    @Bind var bug1detected: Boolean = false <-- (
      extended.currentTime != null && extended.totalDuration != null && extended.currentTime <= extended.totalDuration - 0.1.s &&
        time - statusChange > 0.4.s && extended.status == MediaPlayer.Status.PLAYING && time - currentTimeChange > 0.2.s
    )
    // The 0.1 s margin excludes a finished clip; the 0.4 s gives playback time to start.
    when(bug1detected) ==> {
      in(1.s) --> {
        Util.logger.info("detected bug: Playing while beeing paused ...")
        Util.logger.info("using workaround")

        fixbug1()
      }
    }

    // restarts the player and seeks back to the time it was at
    def fixbug1(): Unit = {
      // Captured before stop, which resets the position to the start.
      val previousTime = x.currentTime
      onceWhen(extended.status == MediaPlayer.Status.STOPPED) --> {
        // Registered before play, so the seek runs once playback has actually resumed.
        onceWhen(extended.status == MediaPlayer.Status.PLAYING) --> {
          x.seek(previousTime)
        }
        x.play()
      }
      // Stop runs only after both handlers are registered, so the STOPPED transition it causes is
      // not missed.
      x.stop()
    }

    extended.errorBindable -->* {
      Util.logger.error("got mediaplayer error: " + extended.error)
    }

    def activateMediaPlayer(): Unit = {}
  }
}
