/*
 * Declares a serializer that turns JavaFX scenes and nodes into a stream of Delta events, plus a
 * factory for the default implementation. The active flag and the created and collected node
 * counters each have a getter/setter pair and a bindable form.
 */
package com.dalnodor.meta.stream

import p.Data._

import simplefx.all._
import simplefx.core._

object FXSerializer {
  /**
   * The parameter has a different name so the overriding val does not refer to itself; the ratio
   * defaults to 1.0.
   */
  def apply(_pixelRatio: Double = 1d): FXSerializer = new FXSerializerImpl {
    override val pixelRatio = _pixelRatio
  }
}

trait FXSerializer {
  type MSActive = B[Boolean]
  def activeBindable: MSActive

  def active: Boolean
  def active_=(value: Boolean): Unit
  type MSNodesCreated = B[Int]
  def nodesCreatedBindable: MSNodesCreated

  def nodesCreated: Int
  def nodesCreated_=(value: Int): Unit
  type MSNodesCollected = B[Int]
  def nodesCollectedBindable: MSNodesCollected

  def nodesCollected: Int
  def nodesCollected_=(value: Int): Unit
  def pixelRatio: Double
  def deltaStream: EventEmitter[Delta]

  def transferScene(userid: String, scene: Scene): Unit
  def loadNode(node: javafx.scene.Node): ID[NodeToken]
  type DetectorType = com.dalnodor.meta.gc.CleanupDetector.SimplePhantomBasedCleanupDetector[Int]
  def detector: DetectorType
}
