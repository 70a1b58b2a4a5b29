// Stand-in for the simplefx library's ReflectionUtil, written from the project's callers.
package simplefx.util

import java.lang.reflect.{Executable, Field, InvocationTargetException, Modifier}
import scala.language.dynamics

class ReflectionUtil(loader: ClassLoader) {
  import ReflectionUtil._

  implicit def HelperReflection(x: Any): ReflectionUtil.HelperReflection = new ReflectionUtil.HelperReflection(x)

  private def load(className: String): Class[_] = Class.forName(className, true, loader)

  def callNew(className: String, args: Any*): AnyRef = construct(load(className), args)

  def callStatic(className: String, method: String, args: Any*): AnyRef =
    invoke(load(className), null, method, args).asInstanceOf[AnyRef]

  def selectStatic(className: String, field: String): AnyRef = getField(load(className), null, field).asInstanceOf[AnyRef]

  def updateStatic(className: String, field: String, value: Any): Unit = setField(load(className), null, field, value)
}

object ReflectionUtil {

  implicit class HelperReflection(x: Any) {
    def useReflection: ReflectiveAccess = new ReflectiveAccess(x)
  }

  final class ReflectiveAccess(reflTarget: Any) extends Dynamic {
    private def reflTargetRef: AnyRef = {
      if (reflTarget == null) throw new NullPointerException("useReflection on null")
      reflTarget.asInstanceOf[AnyRef]
    }
    def selectDynamic(name: String): AnyRef = getField(reflTargetRef.getClass, reflTargetRef, name).asInstanceOf[AnyRef]
    def updateDynamic(name: String)(value: Any): Unit = setField(reflTargetRef.getClass, reflTargetRef, name, value)
    def applyDynamic(name: String)(args: Any*): Any = invoke(reflTargetRef.getClass, reflTargetRef, name, args)
  }

  def updateStatic(className: String, field: String, value: Any): Unit = {
    val loader = Option(Thread.currentThread.getContextClassLoader).getOrElse(getClass.getClassLoader)
    val cls = try Class.forName(className, true, loader) catch { case _: ClassNotFoundException => Class.forName(className) }
    setField(cls, null, field, value)
  }

  private def hierarchy(cls: Class[_]): Iterator[Class[_]] = Iterator.iterate[Class[_]](cls)(_.getSuperclass).takeWhile(_ != null)

  private def interfaces(cls: Class[_]): Seq[Class[_]] = {
    val res = scala.collection.mutable.LinkedHashSet.empty[Class[_]]
    def add(c: Class[_]): Unit = c.getInterfaces.foreach { i => if (res.add(i)) add(i) }
    hierarchy(cls).foreach(add)
    res.toSeq
  }

  // The JDK hides some fields (e.g. ClassLoader.scl) from getDeclaredFields; the raw list still has them.
  private lazy val declaredFields0 = {
    val m = classOf[Class[_]].getDeclaredMethod("getDeclaredFields0", classOf[Boolean])
    m.setAccessible(true)
    m
  }

  private def findField(cls: Class[_], name: String): Field = {
    val found = hierarchy(cls).flatMap(_.getDeclaredFields.find(_.getName == name)).nextOption()
      .orElse(hierarchy(cls).flatMap(c => scala.util.Try(declaredFields0.invoke(c, java.lang.Boolean.FALSE).asInstanceOf[Array[Field]])
        .getOrElse(Array.empty[Field]).find(_.getName == name)).nextOption())
      .getOrElse(throw new NoSuchFieldException(s"${cls.getName}.$name (JDK-hidden fields need --add-opens java.base/java.lang=ALL-UNNAMED)"))
    found.setAccessible(true)
    found
  }

  private def getField(cls: Class[_], obj: AnyRef, name: String): Any = findField(cls, name).get(obj)

  private def setField(cls: Class[_], obj: AnyRef, name: String, value: Any): Unit =
    findField(cls, name).set(obj, value.asInstanceOf[AnyRef])

  private val boxes: Map[Class[_], Class[_]] = Map(
    java.lang.Boolean.TYPE -> classOf[java.lang.Boolean], java.lang.Character.TYPE -> classOf[java.lang.Character],
    java.lang.Byte.TYPE -> classOf[java.lang.Byte], java.lang.Short.TYPE -> classOf[java.lang.Short],
    java.lang.Integer.TYPE -> classOf[java.lang.Integer], java.lang.Long.TYPE -> classOf[java.lang.Long],
    java.lang.Float.TYPE -> classOf[java.lang.Float], java.lang.Double.TYPE -> classOf[java.lang.Double])

  private val widenings: Map[Class[_], Set[Class[_]]] = {
    val short = Set[Class[_]](classOf[java.lang.Byte])
    val int = short ++ Set(classOf[java.lang.Short], classOf[java.lang.Character])
    val long = int + classOf[java.lang.Integer]
    val float = long + classOf[java.lang.Long]
    val double = float + classOf[java.lang.Float]
    Map(java.lang.Short.TYPE -> short, java.lang.Integer.TYPE -> int, java.lang.Long.TYPE -> long,
      java.lang.Float.TYPE -> float, java.lang.Double.TYPE -> double)
  }

  // None if the argument does not fit; otherwise 0 for an exact fit and 1 for a widening or subtype fit.
  private def fit(param: Class[_], arg: Any): Option[Int] = {
    if (arg == null) (if (param.isPrimitive) None else Some(1))
    else {
      val ac = arg.getClass
      if (param.isPrimitive) {
        if (boxes(param) == ac) Some(0)
        else if (widenings.getOrElse(param, Set.empty[Class[_]]).contains(ac)) Some(1)
        else None
      } else if (param == ac) Some(0)
      else if (param.isInstance(arg)) Some(1)
      else None
    }
  }

  private def score(e: Executable, args: Seq[Any]): Option[Int] = {
    if (e.getParameterCount != args.length) None
    else {
      val fits = e.getParameterTypes.toSeq.zip(args).map { case (p, a) => fit(p, a) }
      if (fits.forall(_.isDefined)) Some(fits.flatten.sum + (if (e.isSynthetic) 1000 else 0)) else None
    }
  }

  private def choose[E <: Executable](candidates: Seq[E], args: Seq[Any], what: => String): E = {
    val scored = candidates.flatMap(c => score(c, args).map(_ -> c)).sortBy(_._1).map(_._2)
    scored.find(_.trySetAccessible()).orElse(scored.headOption).getOrElse {
      throw new NoSuchMethodException(s"$what with ${args.length} argument(s) " +
        args.map(a => if (a == null) "null" else a.getClass.getName).mkString("(", ", ", ")"))
    }
  }

  private def unwrap[T](f: => T): T =
    try f catch { case e: InvocationTargetException if e.getCause != null => throw e.getCause }

  private def invoke(cls: Class[_], obj: AnyRef, name: String, args: Seq[Any]): Any = {
    val candidates = (hierarchy(cls).toSeq ++ interfaces(cls)).flatMap(_.getDeclaredMethods.filter { m =>
      m.getName == name && (obj != null || Modifier.isStatic(m.getModifiers))
    })
    val m = choose(candidates, args, s"${cls.getName}.$name")
    unwrap(m.invoke(obj, args.map(_.asInstanceOf[AnyRef]): _*))
  }

  private def construct(cls: Class[_], args: Seq[Any]): AnyRef = {
    val c = choose(cls.getDeclaredConstructors.toSeq, args, s"new ${cls.getName}")
    unwrap(c.newInstance(args.map(_.asInstanceOf[AnyRef]): _*)).asInstanceOf[AnyRef]
  }
}
