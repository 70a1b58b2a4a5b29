package com.dalnodor.meta.media

import javafx.beans.property.{ObjectProperty, SimpleObjectProperty}
import javafx.scene.Parent
import javafx.scene.media.MediaPlayer

import simplefx.core._

/**
 * A node without content whose MediaPlayer is played as audio by the client. Put it anywhere in
 * the scene; the player is streamed while the node is in a scene.
 *
 * It is a Parent but not a Region, so the serializer does not take it for a layout node.
 */
class AudioView(initialPlayer: MediaPlayer) extends Parent {

  def this() = this(null)

  private val mediaPlayerProp = new SimpleObjectProperty[MediaPlayer](this, "mediaPlayer", initialPlayer)

  def mediaPlayerProperty(): ObjectProperty[MediaPlayer] = mediaPlayerProp
  def getMediaPlayer: MediaPlayer = mediaPlayerProp.get
  def setMediaPlayer(player: MediaPlayer): Unit = mediaPlayerProp.set(player)

  /**
   * The same value as mediaPlayerProperty, as a bindable (the property is its storage).
   */
  @Bind var mediaPlayer: MediaPlayer = mediaPlayerProperty()
}
