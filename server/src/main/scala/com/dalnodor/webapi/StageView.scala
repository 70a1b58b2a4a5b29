package com.dalnodor.webapi

import javafx.beans.InvalidationListener
import javafx.beans.property.{ObjectProperty, SimpleObjectProperty}
import javafx.beans.value.{ChangeListener, ObservableValue}
import javafx.scene.Scene
import javafx.stage.Stage

import javafx.scene.layout.Region

/**
 * Shows the scene of another stage inside this node, like a SubScene. The browser renders the
 * stage's scene in place of this node and sends the input on it to that scene; the stage's popups
 * show in this node's window.
 *
 * The preferred size is the size of the stage's scene.
 */
class StageView(initialStage: Stage) extends Region {

  def this() = this(null)

  private lazy val _stage: ObjectProperty[Stage] = new SimpleObjectProperty[Stage](this, "stage", null)

  def stageProperty(): ObjectProperty[Stage] = _stage
  def getStage(): Stage = _stage.get()
  def setStage(value: Stage): Unit = _stage.set(value)

  // Layout follows the size of the current scene of the current stage.
  private val sizeListener: InvalidationListener = _ => requestLayout()
  private val sceneListener: ChangeListener[Scene] = (_: ObservableValue[_ <: Scene], oldScene: Scene, newScene: Scene) => {
    if (oldScene != null) {
      oldScene.widthProperty().removeListener(sizeListener)
      oldScene.heightProperty().removeListener(sizeListener)
    }
    if (newScene != null) {
      newScene.widthProperty().addListener(sizeListener)
      newScene.heightProperty().addListener(sizeListener)
    }
    requestLayout()
  }
  _stage.addListener((_: ObservableValue[_ <: Stage], oldStage: Stage, newStage: Stage) => {
    if (oldStage != null) {
      oldStage.sceneProperty().removeListener(sceneListener)
      sceneListener.changed(null, oldStage.getScene, null)
    }
    if (newStage != null) {
      newStage.sceneProperty().addListener(sceneListener)
      sceneListener.changed(null, null, newStage.getScene)
    }
    requestLayout()
  })
  _stage.set(initialStage)

  private def currentScene: Scene = if (getStage() == null) null else getStage().getScene

  override protected def computePrefWidth(height: Double): Double = {
    val s = currentScene
    snappedLeftInset() + snappedRightInset() + (if (s == null) 0.0 else s.getWidth)
  }

  override protected def computePrefHeight(width: Double): Double = {
    val s = currentScene
    snappedTopInset() + snappedBottomInset() + (if (s == null) 0.0 else s.getHeight)
  }
}
