// Stand-in for the simplefx library's macros, written from the project's callers.
package simplefx.macros

import scala.annotation.StaticAnnotation
import scala.annotation.compileTimeOnly
import scala.language.experimental.macros
import scala.reflect.macros.whitebox

object BindMacros {

  /** Expands `@Bind var x: T = init` into a lazy `xBindable`, the getter `x` and the setter `x_=`. */
  def expand(c: whitebox.Context)(annottees: Seq[c.Expr[Any]], reactive: Boolean): c.Expr[Any] = {
    import c.universe._
    val core = q"_root_.simplefx.core"
    val owner = c.internal.enclosingOwner
    val isMember = owner.isClass || owner.isModuleClass
    val LessMinus = TermName("<--").encodedName
    val Star = TermName("<*>").encodedName

    def expandOne(t: Tree): List[Tree] = t match {
      case ValDef(mods, name, tpt, rhs) =>
        val bname = TermName(name.decodedName.toString + "Bindable")
        val setter = TermName(name.decodedName.toString + "_=").encodedName.toTermName
        // the type of `new C {...}` is taken as C, so that the getter needs no inferred type
        val tpt0 = if (tpt.nonEmpty) tpt else rhs match {
          case Block(List(ClassDef(_, _, _, Template(parent :: _, _, _))), Apply(Select(New(Ident(_)), _), _)) =>
            def strip(t: Tree): Tree = t match {
              case Apply(f, _) => strip(f)
              case t => t
            }
            strip(parent).duplicate
          case _ => tpt
        }
        val typed = tpt0.nonEmpty
        def T = tpt0.duplicate
        val flags = List(Flag.OVERRIDE, Flag.PRIVATE, Flag.PROTECTED, Flag.FINAL).filter(mods.hasFlag).foldLeft(NoFlags)(_ | _)
        val accessMods = Modifiers(flags, mods.privateWithin, Nil)
        val lazyMods = Modifiers(flags | Flag.LAZY, mods.privateWithin, Nil)
        var readOnly = false
        val init: Tree = rhs match {
          case Apply(Ident(n), List(e)) if n == LessMinus =>
            if (typed) q"$core.Var.cheap[$T]($e)" else q"$core.Var.cheap($e)"
          case Apply(Ident(n), List(e)) if n == Star =>
            readOnly = true
            q"$core.<*>($e)"
          case Apply(Select(start, n), List(e)) if n == LessMinus =>
            if (typed) q"$core.initBound[$T]($start, $e)" else q"$core.initBound($start, $e)"
          case e if reactive =>
            if (typed) q"$core.Var.cheap[$T]($e)" else q"$core.Var.cheap($e)"
          // literals and empty collections are typed as the declared type
          case e @ (Literal(_) | Apply(Ident(TermName("Map" | "List" | "Set" | "Seq")), Nil) | Ident(TermName("Nil" | "None"))) if typed =>
            q"$core.Var[$T]($e)"
          case e =>
            if (typed) q"$core.bindableOf[$T]($e)" else q"$core.bindableOf($e)"
        }
        val body = if (isMember) q"$core.withDetectDisposer($core.DefaultDetectDisposer)($init)" else init
        val btpe = if (!typed) TypeTree() else if (readOnly) tq"$core.ROBindable[$T]" else tq"$core.Bindable[$T]"
        val bindable = q"$lazyMods val $bname: $btpe = $body"
        val getter = if (typed) q"$accessMods def $name: $T = $bname.v" else q"$accessMods def $name = $bname.v"
        val setterDef =
          if (mods.hasFlag(Flag.MUTABLE) && !readOnly) {
            val vt = if (typed) T else tq"$bname.tt"
            List(q"$accessMods def $setter(value: $vt): Unit = $bname.set(value)")
          } else Nil
        bindable :: getter :: setterDef
      case other => List(other)
    }
    val out = annottees.map(_.tree).toList.flatMap(expandOne)
    c.Expr[Any](if (out.size == 1) out.head else q"..$out")
  }

  def bind(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = expand(c)(annottees, reactive = false)
  def bindable(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = expand(c)(annottees, reactive = true)

  /** Adds to `class ExtFoo(x: Foo)` the cached implicit conversion `toExtFoo(x: Foo): ExtFoo`. */
  def extension(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    import c.universe._
    val trees = annottees.map(_.tree).toList
    val conv = trees.collect {
      case ClassDef(_, name, Nil, Template(_, _, body)) =>
        val param = body.collectFirst {
          case ValDef(mods, pname, ptpt, _) if mods.hasFlag(Flag.PARAMACCESSOR) => ptpt
        }.getOrElse(c.abort(c.enclosingPosition, "an extension class takes the extended object"))
        val marker = TermName(c.freshName(name.decodedName.toString + "Marker"))
        val convName = TermName("to" + name.decodedName.toString)
        List(
          q"private[this] final val $marker = new _root_.java.lang.Object",
          q"""final implicit def $convName(x: $param): $name =
                _root_.simplefx.macros.Extension.cached(x, $marker)(new $name(x))""")
    }.flatten
    c.Expr[Any](q"..${trees ++ conv}")
  }

  /** Selects a member of the innermost enclosing class: `childrenBindable` means `this.childrenBindable`. */
  def thisMember(c: whitebox.Context): c.Tree = {
    import c.universe._
    val name = c.macroApplication match {
      case Select(_, n) => n
      case Ident(n) => n
      case t => c.abort(c.enclosingPosition, s"unexpected $t")
    }
    q"${enclosingThis(c)}.${name.toTermName}"
  }

  def thisMemberApply(c: whitebox.Context)(value: c.Tree): c.Tree = {
    import c.universe._
    val name = c.macroApplication match {
      case Apply(Select(_, n), _) => n
      case Apply(Ident(n), _) => n
      case t => c.abort(c.enclosingPosition, s"unexpected $t")
    }
    q"${enclosingThis(c)}.${name.toTermName}($value)"
  }

  private def enclosingThis(c: whitebox.Context): c.Tree = {
    import c.universe._
    var o = c.internal.enclosingOwner
    while (o != NoSymbol && !o.isClass) o = o.owner
    if (o == NoSymbol) c.abort(c.enclosingPosition, "no enclosing class")
    This(o)
  }

  /** `getter <-- e` binds the bindable behind the getter: `q.x <-- e` means `q.xBindable <-- e`; `:=` likewise. */
  def bindGetter(c: whitebox.Context)(e: c.Tree): c.Tree = {
    import c.universe._
    val op = c.macroApplication match {
      case Apply(Select(_, n), _) => n.toTermName
      case t => c.abort(c.enclosingPosition, s"unexpected $t")
    }
    val receiver = c.prefix.tree match {
      case Apply(_, List(r)) => r
      case t => c.abort(c.enclosingPosition, s"unexpected $t")
    }
    def bname(n: Name) = TermName(n.decodedName.toString + "Bindable")
    receiver match {
      case Select(q, n) => q"$q.${bname(n)}.$op($e)"
      case Ident(n) => q"${bname(n)}.$op($e)"
      case t => c.abort(c.enclosingPosition, s"cannot bind $t")
    }
  }
}

/** Adds the cached implicit conversion `toExtFoo` for `class ExtFoo(x: Foo)`. */
@compileTimeOnly("enable -Ymacro-annotations")
class Extension extends StaticAnnotation {
  def macroTransform(annottees: Any*): Any = macro BindMacros.extension
}

object Extension {
  /** Per-object maps for objects that have no properties of their own, e.g. images and media players. */
  val weakMap: java.util.Map[AnyRef, java.lang.ref.WeakReference[java.util.HashMap[AnyRef, AnyRef]]] =
    java.util.Collections.synchronizedMap(new java.util.WeakHashMap())

  /** Keeps map reachable from x, through a listener on the observable that prop gives. */
  def setRef[T](x: T, map: java.util.HashMap[AnyRef, AnyRef], prop: T => javafx.beans.Observable): Unit =
    prop(x).addListener(new javafx.beans.InvalidationListener {
      val ref = map
      def invalidated(o: javafx.beans.Observable): Unit = ()
    })

  def setRefProp(f: javafx.scene.image.Image => javafx.beans.Observable): javafx.scene.image.Image => javafx.beans.Observable = f

  /** The map in which extensions of x are kept. */
  def mapOf(x: AnyRef): java.util.Map[AnyRef, AnyRef] = x match {
    case n: javafx.scene.Node => n.getProperties
    case s: javafx.scene.Scene => s.getProperties
    case w: javafx.stage.Window => w.getProperties
    case _ => weakMap.synchronized {
      val ref = weakMap.get(x)
      val existing = if (ref == null) null else ref.get()
      if (existing != null) existing
      else anchorOf(x) match {
        case null => strongMaps.computeIfAbsent(x, _ => new java.util.HashMap[AnyRef, AnyRef])
        case anchor =>
          val map = new java.util.HashMap[AnyRef, AnyRef]
          setRef[AnyRef](x, map, _ => anchor)
          weakMap.put(x, new java.lang.ref.WeakReference(map))
          map
      }
    }
  }
  private val strongMaps = new java.util.WeakHashMap[AnyRef, java.util.Map[AnyRef, AnyRef]]

  /** A JavaFX property of x, to hang x's map on, so that the map lives as long as x and no longer. */
  private def anchorOf(x: AnyRef): javafx.beans.Observable = anchors.get(x.getClass) match {
    case null => null
    case m => try m.invoke(x).asInstanceOf[javafx.beans.Observable] catch { case _: Exception => null }
  }
  private val anchors = new ClassValue[java.lang.reflect.Method] {
    def computeValue(c: Class[_]): java.lang.reflect.Method = c.getMethods.find { m =>
      m.getParameterCount == 0 && !java.lang.reflect.Modifier.isStatic(m.getModifiers) &&
        m.getName.endsWith("Property") && classOf[javafx.beans.Observable].isAssignableFrom(m.getReturnType)
    }.orNull
  }

  /** One extension per object and marker, built without tracking and under the root disposal context. */
  def cached[T](x: AnyRef, marker: AnyRef)(create: => T): T = {
    import simplefx.core.{transaction, withGetter, withDetectDisposer, DefaultBindableGetter, DefaultDetectDisposer}
    val map = mapOf(x)
    map.get(marker) match {
      case e if e != null => e.asInstanceOf[T]
      case _ =>
        transaction {
          val e = withGetter(DefaultBindableGetter)(withDetectDisposer(DefaultDetectDisposer)(create))
          map.put(marker, e.asInstanceOf[AnyRef])
          e
        }
    }
  }
}
