// Stand-in for the simplefx library: the cached bindables behind its extension members, written from the project's callers.
package simplefx

import javafx.beans.{InvalidationListener, Observable}
import javafx.beans.property._
import javafx.beans.value.ObservableValue
import javafx.collections.{FXCollections, ObservableList}
import javafx.event.{EventHandler, EventType, Event => FXEvent}
import javafx.scene.Node
import javafx.scene.control.TableView
import javafx.scene.image.Image
import javafx.scene.input.{MouseButton, MouseEvent}
import javafx.scene.transform.{Affine, Transform, TransformChangedEvent}
import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag
import simplefx.core.{Bindable, Disposer, PropertyBindable, ROBindable, Var}
import simplefx.macros.Extension

/** Bindables over JavaFX values, each kept once per object and member in the object's extension map. */
private[simplefx] object Ext {

  def cached[T <: AnyRef](x: AnyRef, name: String)(create: => T): T = {
    val map = Extension.mapOf(x)
    val key = "simplefx." + name
    map.get(key) match {
      case null =>
        val b = core.withTracker(null)(core.withContext(null)(create))
        map.put(key, b)
        b
      case b => b.asInstanceOf[T]
    }
  }

  def listen(obs: Observable*): (() => Unit) => Disposer = f => {
    val l: InvalidationListener = _ => f()
    obs.foreach(_.addListener(l))
    Disposer(obs.foreach(_.removeListener(l)))
  }

  private def readOnly[T](name: String): T => Unit = _ => throw new UnsupportedOperationException(s"$name is read-only")

  def prop[T](x: AnyRef, name: String)(p: => Property[T]): Bindable[T] = cached(x, name) {
    val q = p
    new PropertyBindable[T](() => q.getValue, q.setValue(_), listen(q))
  }

  def roProp[T](x: AnyRef, name: String)(p: => ObservableValue[T]): ROBindable[T] = cached(x, name) {
    val q = p
    new PropertyBindable[T](() => q.getValue, readOnly(name), listen(q))
  }

  def dbl(x: AnyRef, name: String)(p: => DoubleProperty): Bindable[Double] = cached(x, name) {
    val q = p
    new PropertyBindable[Double](() => q.get, q.set(_), listen(q))
  }

  def roDbl(x: AnyRef, name: String)(p: => ReadOnlyDoubleProperty): ROBindable[Double] = cached(x, name) {
    val q = p
    new PropertyBindable[Double](() => q.get, readOnly(name), listen(q))
  }

  def bool(x: AnyRef, name: String)(p: => BooleanProperty): Bindable[Boolean] = cached(x, name) {
    val q = p
    new PropertyBindable[Boolean](() => q.get, q.set(_), listen(q))
  }

  def roBool(x: AnyRef, name: String)(p: => ReadOnlyBooleanProperty): ROBindable[Boolean] = cached(x, name) {
    val q = p
    new PropertyBindable[Boolean](() => q.get, readOnly(name), listen(q))
  }

  def int(x: AnyRef, name: String)(p: => IntegerProperty): Bindable[Int] = cached(x, name) {
    val q = p
    new PropertyBindable[Int](() => q.get, q.set(_), listen(q))
  }

  def roInt(x: AnyRef, name: String)(p: => ReadOnlyIntegerProperty): ROBindable[Int] = cached(x, name) {
    val q = p
    new PropertyBindable[Int](() => q.get, readOnly(name), listen(q))
  }

  /** A value computed from several observables. */
  def ro[T](x: AnyRef, name: String)(get: => T)(obs: => Seq[Observable]): ROBindable[T] =
    cached(x, name)(new PropertyBindable[T](() => get, readOnly(name), f => listen(obs: _*)(f)))

  /** A value over several observables; a write notifies once, after all of them are set. */
  def multi[T](x: AnyRef, name: String)(get: => T)(set: T => Unit)(obs: => Seq[Observable]): Bindable[T] = cached(x, name) {
    var muted = false
    var changed: () => Unit = () => ()
    new PropertyBindable[T](() => get, v => {
      muted = true
      try set(v) finally muted = false
      changed()
    }, f => {
      changed = f
      val os = obs
      val l: InvalidationListener = _ => if (!muted) f()
      os.foreach(_.addListener(l))
      Disposer(os.foreach(_.removeListener(l)))
    })
  }

  def dbl2(x: AnyRef, name: String)(a: => DoubleProperty, b: => DoubleProperty): Bindable[(Double, Double)] =
    multi(x, name)((a.get, b.get))(v => { a.set(v._1); b.set(v._2) })(Seq(a, b))

  def roDbl2(x: AnyRef, name: String)(a: => ReadOnlyDoubleProperty, b: => ReadOnlyDoubleProperty): ROBindable[(Double, Double)] =
    ro(x, name)((a.get, b.get))(Seq(a, b))

  def dbl3(x: AnyRef, name: String)(a: => DoubleProperty, b: => DoubleProperty, c: => DoubleProperty): Bindable[(Double, Double, Double)] =
    multi(x, name)((a.get, b.get, c.get))(v => { a.set(v._1); b.set(v._2); c.set(v._3) })(Seq(a, b, c))

  def list[T](x: AnyRef, name: String)(l: => ObservableList[T]): Bindable[List[T]] = cached(x, name) {
    val ol = l
    new PropertyBindable[List[T]](() => ol.asScala.toList, sync(ol, _), listen(ol))
  }

  def roList[T](x: AnyRef, name: String)(l: => ObservableList[T]): ROBindable[List[T]] = cached(x, name) {
    val ol = l
    new PropertyBindable[List[T]](() => ol.asScala.toList, readOnly(name), listen(ol))
  }

  def doubles(x: AnyRef, name: String)(l: => ObservableList[java.lang.Double]): Bindable[List[Double]] = cached(x, name) {
    val ol = l
    new PropertyBindable[List[Double]](() => ol.asScala.toList.map(_.doubleValue), v => sync(ol, v.map(Double.box)), listen(ol))
  }

  /** Brings ol to v with one change: an insertion, a removal, or else setAll. */
  def sync[T](ol: ObservableList[T], v: Seq[T]): Unit = {
    val old = ol.asScala.toVector
    val nw = v.toVector
    var p = 0
    while (p < old.size && p < nw.size && old(p) == nw(p)) p += 1
    var s = 0
    while (s < old.size - p && s < nw.size - p && old(old.size - 1 - s) == nw(nw.size - 1 - s)) s += 1
    val removed = old.size - p - s
    val added = nw.slice(p, nw.size - s)
    if (removed == 0 && added.nonEmpty) ol.addAll(p, added.asJava)
    else if (removed > 0 && added.isEmpty) ol.remove(p, p + removed)
    else if (removed > 0) ol.setAll(nw.asJava)
  }

  /** The items of a table view, following replacements of its items list. */
  def items[S](t: TableView[S]): Bindable[List[S]] = cached(t, "items") {
    new PropertyBindable[List[S]](
      () => Option(t.getItems).map(_.asScala.toList).getOrElse(Nil),
      v => if (t.getItems == null) t.setItems(FXCollections.observableArrayList(v.asJava)) else sync(t.getItems, v),
      f => {
        val l: InvalidationListener = _ => f()
        var current: ObservableList[S] = null
        def move(): Unit = {
          if (current != null) current.removeListener(l)
          current = t.getItems
          if (current != null) current.addListener(l)
        }
        val pl: InvalidationListener = _ => { move(); f() }
        move()
        t.itemsProperty.addListener(pl)
        Disposer {
          t.itemsProperty.removeListener(pl)
          if (current != null) current.removeListener(l)
        }
      })
  }

  def events[T <: FXEvent](n: Node, t: EventType[T]): core.Event[T] = new core.Event[T] {
    def subscribe(f: T => Unit): Disposer = {
      val h: EventHandler[T] = e => f(e)
      n.addEventHandler(t, h)
      Disposer(n.removeEventHandler(t, h))
    }
  }

  /**
   * The position of the last mouse event over n (moved, dragged, pressed, ...), in n's coordinates,
   * followed from the first access on. The filter is on MouseEvent.ANY, which JavaFX visits after
   * the filters of the specific type, so a first access from a MOUSE_PRESSED filter sees that press.
   */
  def mousePosition(n: Node): ROBindable[(Double, Double)] = cached(n, "mousePosition") {
    val v = Var((0.0, 0.0))
    val h: EventHandler[MouseEvent] = e => v := ((e.getX, e.getY))
    n.addEventFilter(MouseEvent.ANY, h)
    v
  }

  /** Whether button b went down over n and is not released yet. */
  def mousePressed(n: Node, b: MouseButton): ROBindable[Boolean] = cached(n, "mousePressed." + b) {
    val v = Var(false)
    val press: EventHandler[MouseEvent] = e => if (e.getButton == b) v := true
    val release: EventHandler[MouseEvent] = e => if (e.getButton == b) v := false
    n.addEventFilter(MouseEvent.MOUSE_PRESSED, press)
    n.addEventFilter(MouseEvent.MOUSE_RELEASED, release)
    v
  }

  /** Counts the changes of a transform, from its TRANSFORM_CHANGED events. */
  def changeCounter(t: Transform): ROBindable[Int] = cached(t, "changeCounter") {
    val v = Var(0)
    val h: EventHandler[TransformChangedEvent] = _ => v := v.getSilent() + 1
    t.addEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, h)
    v
  }

  /** The concatenation of a node's transforms: a new object after every change of the list or of a transform in it. */
  def transforms(n: Node): ROBindable[Transform] = cached(n, "transform") {
    def concat(): Transform = n.getTransforms.asScala.toList match {
      case Nil => new Affine
      case t :: Nil => t.clone()
      case t :: ts => ts.foldLeft(t)(_ createConcatenation _)
    }
    val v = Var[Transform](concat())
    val changed: EventHandler[TransformChangedEvent] = _ => v := concat()
    var watched = List.empty[Transform]
    def watch(): Unit = {
      watched.foreach(_.removeEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, changed))
      watched = n.getTransforms.asScala.toList
      watched.foreach(_.addEventHandler(TransformChangedEvent.TRANSFORM_CHANGED, changed))
    }
    watch()
    val l: InvalidationListener = _ => {
      watch()
      v := concat()
    }
    n.getTransforms.addListener(l)
    v
  }

  /** Calls its callback whenever the image's pixels change (the image's platform image fires on every write). */
  final class DirtyHook(img: Image) {
    @volatile var callback: () => Unit = null
    private[this] val l: InvalidationListener = _ => {
      val f = callback
      if (f != null) core.transaction(f())
    }
    com.sun.javafx.tk.Toolkit.getImageAccessor.getImageProperty(img).addListener(l)
  }

  def dirtyHook(img: Image): DirtyHook = cached(img, "onDirty")(new DirtyHook(img))

  def time(d: javafx.util.Duration): Time = if (d == null) null else Time(d.toMillis * 1e6)

  /** Builds `new T(x)` through T's one-argument constructor that accepts x. */
  def construct[T](x: AnyRef)(implicit ct: ClassTag[T]): T = {
    val c = ct.runtimeClass.getConstructors.find { c =>
      c.getParameterCount == 1 && c.getParameterTypes()(0).isAssignableFrom(x.getClass)
    }.getOrElse(throw new IllegalArgumentException(s"${ct.runtimeClass.getName} has no constructor taking ${x.getClass.getName}"))
    try c.newInstance(x).asInstanceOf[T] catch {
      case e: java.lang.reflect.InvocationTargetException => throw e.getCause
    }
  }
}
