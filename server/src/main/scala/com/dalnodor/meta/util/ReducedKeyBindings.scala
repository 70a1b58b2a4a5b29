package com.dalnodor.meta.util

import javafx.scene.input.{ KeyEvent, KeyCode }
import com.sun.javafx.scene.control.inputmap.{InputMap, KeyBinding => FXKeyBinding}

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

  /**
   * A key binding as JavaFX 8 wrote them: key (null for any), event type and action name. JavaFX 9+
   * bindings carry a handler instead of a name, so mappingFor gives each action its handler.
   */
  class KeyBinding(code: KeyCode, eventType: javafx.event.EventType[KeyEvent], val action: String) {
    def this(code: KeyCode, action: String) = this(code, KeyEvent.KEY_PRESSED, action)
    val binding = new FXKeyBinding(code, eventType)
    def shift(): KeyBinding = { binding.shift(); this }
    def ctrl(): KeyBinding = { binding.ctrl(); this }
  }

  /**
   * JavaFX 9+ keeps the bindings per control, in the InputMap of its skin's behavior. Replaces every
   * key mapping there (child input maps included) by this table (TEXT_AREA_BINDINGS for text areas);
   * mouse and context menu mappings stay. Needs the control's skin.
   */
  def install(x: javafx.scene.control.TextInputControl): Unit = {
    val behavior = invoke(x.getSkin, "getBehavior").asInstanceOf[com.sun.javafx.scene.control.behavior.BehaviorBase[_]]
    val inputMap = behavior.getInputMap
    def onlyKeyMappings(map: InputMap[_]): Boolean =
      map.getMappings.stream.allMatch(_.isInstanceOf[InputMap.KeyMapping]) && map.getChildInputMaps.stream.allMatch(onlyKeyMappings(_))
    def removeKeyMappings(map: InputMap[_]): Unit = {
      map.getMappings.removeIf(_.isInstanceOf[InputMap.KeyMapping])
      // a child map keeps answering for mappings removed from it, so key-only child maps go whole
      map.getChildInputMaps.removeIf(onlyKeyMappings(_))
      map.getChildInputMaps.forEach(child => removeKeyMappings(child))
    }
    removeKeyMappings(inputMap)
    val bindings = if (x.isInstanceOf[javafx.scene.control.TextArea]) TEXT_AREA_BINDINGS else TEXT_INPUT_BINDINGS
    bindings.forEach(b => inputMap.getMappings.add(mappingFor(x, behavior, b)))
  }

  private def mappingFor(x: javafx.scene.control.TextInputControl, behavior: AnyRef, b: KeyBinding): InputMap.KeyMapping = {
    val handler: javafx.event.EventHandler[KeyEvent] = e => b.action match {
      case "Fire" => invoke(behavior, "fire", e) // fires the text field's action; nothing for text areas
      case "TraverseNext" => com.sun.javafx.scene.control.behavior.FocusTraversalInputMap.traverseNext(e)
      case "TraversePrevious" => com.sun.javafx.scene.control.behavior.FocusTraversalInputMap.traversePrevious(e)
      case "ToParent" => if (x.getParent != null) x.getParent.fireEvent(e) // the parent sees it, e.g. ESC for a cancel button
      case _ => // "" and "Consume": only consumed
    }
    new InputMap.KeyMapping(b.binding, handler)
  }

  /** Calls a method of any visibility, declared in the class of target or a superclass. */
  private def invoke(target: AnyRef, name: String, args: AnyRef*): AnyRef = {
    val m = Iterator.iterate[Class[_]](target.getClass)(_.getSuperclass).takeWhile(_ != null)
      .flatMap(_.getDeclaredMethods.find(m => m.getName == name && m.getParameterCount == args.length)).next()
    m.setAccessible(true)
    try m.invoke(target, args: _*)
    catch { case e: java.lang.reflect.InvocationTargetException if e.getCause != null => throw e.getCause }
  }
}
