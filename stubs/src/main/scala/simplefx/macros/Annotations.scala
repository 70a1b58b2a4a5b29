// Stand-in for the simplefx library's annotations, written from the project's callers. They are
// root imports of the program's module (-Yimports), so that the files find them whichever of
// simplefx.core, simplefx.all and simplefx.experimental they import.
package simplefx.macros

import scala.annotation.{StaticAnnotation, compileTimeOnly}
import scala.language.experimental.macros

object Annotations {
  /** `@Bind var x = init`: a lazy `xBindable` with the getter and setter; a plain initializer is the initial value. */
  @compileTimeOnly("enable -Ymacro-annotations")
  class Bind extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro BindMacros.bind
  }

  /** Like `@Bind`, with JavaFX properties and lists as initializers. */
  @compileTimeOnly("enable -Ymacro-annotations")
  class EnhancedBindable extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro BindMacros.bind
  }

  /** Like `@Bind`, but the initializer is a binding that follows what it reads. */
  @compileTimeOnly("enable -Ymacro-annotations")
  class bindable extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro BindMacros.bindable
  }

  @compileTimeOnly("enable -Ymacro-annotations")
  class extension extends StaticAnnotation {
    def macroTransform(annottees: Any*): Any = macro BindMacros.extension
  }

}
