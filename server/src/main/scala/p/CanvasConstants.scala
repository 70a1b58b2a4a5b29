package p

/**
 * Opcodes of the JavaFX 21 canvas command buffer (com.sun.javafx.sg.prism.NGCanvas), the first
 * byte of each canvas frame.
 */
object CanvasConstants {
  final val RESET: Byte = 70
  final val SET_DIMS: Byte = 71
}
