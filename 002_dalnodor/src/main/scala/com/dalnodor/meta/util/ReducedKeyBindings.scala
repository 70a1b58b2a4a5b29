package com.dalnodor.meta.util

import javafx.scene.input.{ KeyEvent, KeyCode }
import com.sun.javafx.scene.control.behavior.KeyBinding;

object ReducedKeyBindings {

  private val BINDINGS = new java.util.ArrayList[KeyBinding]()

    BINDINGS.add(new KeyBinding(KeyCode.ENTER, KeyEvent.KEY_PRESSED, "Fire"));

    BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraverseNext"));
    BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraversePrevious").shift());
    // Ctrl+Tab and Ctrl+Shift+Tab traverse like Tab and Shift+Tab.
    BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraverseNext").ctrl());
    BINDINGS.add(new KeyBinding(KeyCode.TAB, "TraversePrevious").shift().ctrl());
    
    BINDINGS.add(new KeyBinding(KeyCode.ESCAPE, "ToParent"));
    BINDINGS.add(new KeyBinding(KeyCode.F10, "ToParent"));
    BINDINGS.add(new KeyBinding(KeyCode.UP, ""));
    BINDINGS.add(new KeyBinding(KeyCode.DOWN, ""));
    BINDINGS.add(new KeyBinding(KeyCode.LEFT, ""));
    BINDINGS.add(new KeyBinding(KeyCode.RIGHT, ""));
    BINDINGS.add(new KeyBinding(KeyCode.UP, "").shift());
    BINDINGS.add(new KeyBinding(KeyCode.DOWN, "").shift());
    BINDINGS.add(new KeyBinding(KeyCode.LEFT, "").shift());
    BINDINGS.add(new KeyBinding(KeyCode.RIGHT, "").shift());

  /**
   * This returns the same list object, so anything added through TEXT_INPUT_BINDINGS also lands in
   * BINDINGS.
   */
  def TEXT_INPUT_BINDINGS: java.util.ArrayList[KeyBinding] = BINDINGS;
  
  val TEXT_AREA_BINDINGS = new java.util.ArrayList[KeyBinding]();

  // consume every other key press
  TEXT_INPUT_BINDINGS.add(new KeyBinding(null, KeyEvent.KEY_PRESSED, "Consume"));

  // Copied after the catch-all Consume binding was added, so text areas get it too. Later changes
  // to BINDINGS do not reach this copy.
  TEXT_AREA_BINDINGS.addAll(BINDINGS);
}
