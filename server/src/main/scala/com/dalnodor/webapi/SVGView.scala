package com.dalnodor.webapi

import javafx.beans.property.{SimpleStringProperty, StringProperty}
import javafx.scene.layout.Region

/** A region whose content is SVG markup that the browser shows. The server does not render it. */
class SVGView(initialContent: String) extends Region {

  def this() = this("")

  private lazy val _content: StringProperty = new SimpleStringProperty(this, "content", initialContent)

  def contentProperty(): StringProperty = _content
  def getContent(): String = _content.get()
  def setContent(value: String): Unit = _content.set(value)
}
