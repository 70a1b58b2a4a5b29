/*
 * Defines two selection modes, SINGLE (ordinal 0) and MULTIPLE (ordinal 1), in the manner of a
 * Java enum, with lookup by name.
 */
package com.dalnodor.webapi

/** Whether a file selection holds one file (SINGLE) or several (MULTIPLE). */
final class SelectionMode private (modeName: String, val ordinal: Int) {
  def name(): String = modeName

  override def toString: String = modeName
}

object SelectionMode {
  val SINGLE: SelectionMode = new SelectionMode("SINGLE", 0)
  val MULTIPLE: SelectionMode = new SelectionMode("MULTIPLE", 1)

  def values(): Array[SelectionMode] = Array(SINGLE, MULTIPLE)

  /**
   * The name must match exactly and case matters, so "single" throws IllegalArgumentException.
   */
  def valueOf(name: String): SelectionMode =
    values().find(_.name() == name).getOrElse(throw new IllegalArgumentException("No SelectionMode " + name))
}
