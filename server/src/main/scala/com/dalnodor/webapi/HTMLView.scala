package com.dalnodor.webapi

import javafx.beans.property.{BooleanProperty, SimpleBooleanProperty, SimpleStringProperty, StringProperty}
import javafx.scene.layout.Region

/**
 * A region whose content is HTML that the browser shows. The server does not render it.
 *
 * With `blockMouseInput` / `blockKeyboardInput` set, mouse / keyboard input on the HTML stays in
 * the browser and does not reach the JavaFX node.
 */
class HTMLView(initialContent: String) extends Region {

  def this() = this("")

  private lazy val _content: StringProperty = new SimpleStringProperty(this, "content", initialContent)
  private lazy val _blockMouseInput: BooleanProperty = new SimpleBooleanProperty(this, "blockMouseInput", false)
  private lazy val _blockKeyboardInput: BooleanProperty = new SimpleBooleanProperty(this, "blockKeyboardInput", false)

  def contentProperty(): StringProperty = _content
  def getContent(): String = _content.get()
  def setContent(value: String): Unit = _content.set(value)

  def blockMouseInputProperty(): BooleanProperty = _blockMouseInput
  def isBlockMouseInput(): Boolean = _blockMouseInput.get()
  def setBlockMouseInput(value: Boolean): Unit = _blockMouseInput.set(value)

  def blockKeyboardInputProperty(): BooleanProperty = _blockKeyboardInput
  def isBlockKeyboardInput(): Boolean = _blockKeyboardInput.get()
  def setBlockKeyboardInput(value: Boolean): Unit = _blockKeyboardInput.set(value)
}
