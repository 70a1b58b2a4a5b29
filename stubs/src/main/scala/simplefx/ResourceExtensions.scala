// Stand-in for the simplefx library's extension members on images, media, effects, transforms and path elements, written from the project's callers.
package simplefx

import javafx.geometry.Point3D
import javafx.scene.ImageCursor
import javafx.scene.effect._
import javafx.scene.image.Image
import javafx.scene.media.{AudioEqualizer, EqualizerBand, Media, MediaException, MediaPlayer, VideoTrack}
import javafx.scene.paint.{Color, Paint}
import javafx.scene.shape._
import javafx.scene.transform.{Rotate, Transform}
import scala.jdk.CollectionConverters._
import scala.reflect.ClassTag
import simplefx.core.{Bindable, ROBindable}
import simplefx.macros.Extension
import Ext._

class ImageExtension(i: Image) {
  def whBindable: ROBindable[(Double, Double)] = roDbl2(i, "wh")(i.widthProperty, i.heightProperty)
  def wh: (Double, Double) = whBindable.v
  def progress: Double = roDbl(i, "progress")(i.progressProperty).v
  def onDirty: () => Unit = dirtyHook(i).callback
  def onDirty_=(f: () => Unit): Unit = dirtyHook(i).callback = f
}

class MediaPlayerExtension(p: MediaPlayer) {
  def currentTimeBindable: ROBindable[Time] = ro(p, "currentTime")(time(p.getCurrentTime))(Seq(p.currentTimeProperty))
  def currentTime: Time = currentTimeBindable.v
  def totalDuration: Time = ro(p, "totalDuration")(time(p.getTotalDuration))(Seq(p.totalDurationProperty)).v
  def statusBindable: ROBindable[MediaPlayer.Status] = roProp(p, "status")(p.statusProperty)
  def status: MediaPlayer.Status = statusBindable.v
  def balanceBindable: Bindable[Double] = dbl(p, "balance")(p.balanceProperty)
  def volumeBindable: Bindable[Double] = dbl(p, "volume")(p.volumeProperty)
  def cycleCountBindable: Bindable[Int] = int(p, "cycleCount")(p.cycleCountProperty)
  def errorBindable: ROBindable[MediaException] = roProp(p, "error")(p.errorProperty)
  def error: MediaException = errorBindable.v
}

class MediaExtension(m: Media) {
  /** Whether the media has a video track or a picture width. */
  def isVideoBindable: ROBindable[Boolean] =
    ro(m, "isVideo")(m.getTracks.asScala.exists(_.isInstanceOf[VideoTrack]) || m.getWidth > 0)(Seq(m.getTracks, m.widthProperty))
  def isVideo(): Boolean = isVideoBindable.v
}

class AudioEqualizerExtension(e: AudioEqualizer) {
  def enabledBindable: Bindable[Boolean] = bool(e, "enabled")(e.enabledProperty)
  def bandsBindable: Bindable[List[EqualizerBand]] = list(e, "bands")(e.getBands)
}

class EqualizerBandExtension(b: EqualizerBand) {
  def bandwidthBindable: Bindable[Double] = dbl(b, "bandwidth")(b.bandwidthProperty)
  def centerFrequencyBindable: Bindable[Double] = dbl(b, "centerFrequency")(b.centerFrequencyProperty)
  def gainBindable: Bindable[Double] = dbl(b, "gain")(b.gainProperty)
}

class ImageCursorExtension(c: ImageCursor) {
  def hotspotBindable: ROBindable[(Double, Double)] = roDbl2(c, "hotspot")(c.hotspotXProperty, c.hotspotYProperty)
  def hotspotX: Double = roDbl(c, "hotspotX")(c.hotspotXProperty).v
  def hotspotY: Double = roDbl(c, "hotspotY")(c.hotspotYProperty).v
  def imageBindable: ROBindable[Image] = roProp(c, "image")(c.imageProperty)
  def image: Image = imageBindable.v
}

class TransformExtension(t: Transform) {
  /** Increases on every change of the transform; reading it in a binding follows the changes. */
  def changeCounter(): Int = Ext.changeCounter(t).v
}

class RotateExtension(r: Rotate) extends TransformExtension(r) {
  def angleBindable: Bindable[Double] = dbl(r, "angle")(r.angleProperty)
  def axisBindable: Bindable[Point3D] = prop(r, "axis")(r.axisProperty)
}

class HLineToExtension(e: HLineTo) {
  def xBindable: Bindable[Double] = dbl(e, "x")(e.xProperty)
}

class VLineToExtension(e: VLineTo) {
  def yBindable: Bindable[Double] = dbl(e, "y")(e.yProperty)
}

class LineToExtension(e: LineTo) {
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
}

class MoveToExtension(e: MoveTo) {
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
}

class QuadCurveToExtension(e: QuadCurveTo) {
  def controlBindable: Bindable[(Double, Double)] = dbl2(e, "control")(e.controlXProperty, e.controlYProperty)
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
}

class CubicCurveToExtension(e: CubicCurveTo) {
  def control1Bindable: Bindable[(Double, Double)] = dbl2(e, "control1")(e.controlX1Property, e.controlY1Property)
  def control2Bindable: Bindable[(Double, Double)] = dbl2(e, "control2")(e.controlX2Property, e.controlY2Property)
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
}

class ArcToExtension(e: ArcTo) {
  def radiusBindable: Bindable[(Double, Double)] = dbl2(e, "radius")(e.radiusXProperty, e.radiusYProperty)
  def XAxisRotationBindable: Bindable[Double] = dbl(e, "XAxisRotation")(e.XAxisRotationProperty)
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
  def largeArcFlagBindable: Bindable[Boolean] = bool(e, "largeArcFlag")(e.largeArcFlagProperty)
  def sweepFlagBindable: Bindable[Boolean] = bool(e, "sweepFlag")(e.sweepFlagProperty)
}

class BloomExtension(e: Bloom) {
  def thresholdBindable: Bindable[Double] = dbl(e, "threshold")(e.thresholdProperty)
}

class BoxBlurExtension(e: BoxBlur) {
  def whBindable: Bindable[(Double, Double)] = dbl2(e, "wh")(e.widthProperty, e.heightProperty)
  def iterationsBindable: Bindable[Int] = int(e, "iterations")(e.iterationsProperty)
}

class DropShadowExtension(e: DropShadow) {
  def blurTypeBindable: Bindable[BlurType] = prop(e, "blurType")(e.blurTypeProperty)
  def colorBindable: Bindable[Color] = prop(e, "color")(e.colorProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(e, "wh")(e.widthProperty, e.heightProperty)
  def spreadBindable: Bindable[Double] = dbl(e, "spread")(e.spreadProperty)
  def offsetBindable: Bindable[(Double, Double)] = dbl2(e, "offset")(e.offsetXProperty, e.offsetYProperty)
}

class GaussianBlurExtension(e: GaussianBlur) {
  def radiusBindable: Bindable[Double] = dbl(e, "radius")(e.radiusProperty)
}

class GlowExtension(e: Glow) {
  def levelBindable: Bindable[Double] = dbl(e, "level")(e.levelProperty)
}

class InnerShadowExtension(e: InnerShadow) {
  def blurTypeBindable: Bindable[BlurType] = prop(e, "blurType")(e.blurTypeProperty)
  def colorBindable: Bindable[Color] = prop(e, "color")(e.colorProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(e, "wh")(e.widthProperty, e.heightProperty)
  def chokeBindable: Bindable[Double] = dbl(e, "choke")(e.chokeProperty)
  def offsetBindable: Bindable[(Double, Double)] = dbl2(e, "offset")(e.offsetXProperty, e.offsetYProperty)
}

class MotionBlurExtension(e: MotionBlur) {
  def angleBindable: Bindable[Double] = dbl(e, "angle")(e.angleProperty)
  def radiusBindable: Bindable[Double] = dbl(e, "radius")(e.radiusProperty)
}

class PerspectiveTransformExtension(e: PerspectiveTransform) {
  def ulBindable: Bindable[(Double, Double)] = dbl2(e, "ul")(e.ulxProperty, e.ulyProperty)
  def urBindable: Bindable[(Double, Double)] = dbl2(e, "ur")(e.urxProperty, e.uryProperty)
  def lrBindable: Bindable[(Double, Double)] = dbl2(e, "lr")(e.lrxProperty, e.lryProperty)
  def llBindable: Bindable[(Double, Double)] = dbl2(e, "ll")(e.llxProperty, e.llyProperty)
}

class ReflectionExtension(e: Reflection) {
  def topOffsetBindable: Bindable[Double] = dbl(e, "topOffset")(e.topOffsetProperty)
  def fractionBindable: Bindable[Double] = dbl(e, "fraction")(e.fractionProperty)
  /** The opacity where the reflection starts (topOpacity); it fades out towards bottomOpacity. */
  def opacityBindable: Bindable[Double] = dbl(e, "opacity")(e.topOpacityProperty)
}

class SepiaToneExtension(e: SepiaTone) {
  def levelBindable: Bindable[Double] = dbl(e, "level")(e.levelProperty)
}

class ShadowExtension(e: Shadow) {
  def blurTypeBindable: Bindable[BlurType] = prop(e, "blurType")(e.blurTypeProperty)
  def colorBindable: Bindable[Color] = prop(e, "color")(e.colorProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(e, "wh")(e.widthProperty, e.heightProperty)
}

class ColorAdjustExtension(e: ColorAdjust) {
  def hueBindable: Bindable[Double] = dbl(e, "hue")(e.hueProperty)
  def saturationBindable: Bindable[Double] = dbl(e, "saturation")(e.saturationProperty)
  def brightnessBindable: Bindable[Double] = dbl(e, "brightness")(e.brightnessProperty)
  def contrastBindable: Bindable[Double] = dbl(e, "contrast")(e.contrastProperty)
}

class LightingExtension(e: Lighting) {
  def lightBindable: Bindable[Light] = prop(e, "light")(e.lightProperty)
  def diffuseConstantBindable: Bindable[Double] = dbl(e, "diffuseConstant")(e.diffuseConstantProperty)
  def specularConstantBindable: Bindable[Double] = dbl(e, "specularConstant")(e.specularConstantProperty)
  def specularExponentBindable: Bindable[Double] = dbl(e, "specularExponent")(e.specularExponentProperty)
  def surfaceScaleBindable: Bindable[Double] = dbl(e, "surfaceScale")(e.surfaceScaleProperty)
  def bumpInputBindable: Bindable[Effect] = prop(e, "bumpInput")(e.bumpInputProperty)
}

class BlendExtension(e: Blend) {
  def modeBindable: Bindable[BlendMode] = prop(e, "mode")(e.modeProperty)
  def bottomInputBindable: Bindable[Effect] = prop(e, "bottomInput")(e.bottomInputProperty)
  def topInputBindable: Bindable[Effect] = prop(e, "topInput")(e.topInputProperty)
}

class ColorInputExtension(e: ColorInput) {
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
  def whBindable: Bindable[(Double, Double)] = dbl2(e, "wh")(e.widthProperty, e.heightProperty)
  def paintBindable: Bindable[Paint] = prop(e, "paint")(e.paintProperty)
}

class ImageInputExtension(e: ImageInput) {
  def sourceBindable: Bindable[Image] = prop(e, "source")(e.sourceProperty)
  def xyBindable: Bindable[(Double, Double)] = dbl2(e, "xy")(e.xProperty, e.yProperty)
}

class LightExtension(l: Light) {
  def colorBindable: Bindable[Color] = prop(l, "color")(l.colorProperty)
}

class PointLightExtension(l: Light.Point) extends LightExtension(l) {
  def xyzBindable: Bindable[(Double, Double, Double)] = dbl3(l, "xyz")(l.xProperty, l.yProperty, l.zProperty)
}

class SpotLightExtension(l: Light.Spot) extends PointLightExtension(l) {
  def specularExponentBindable: Bindable[Double] = dbl(l, "specularExponent")(l.specularExponentProperty)
}

class DistantLightExtension(l: Light.Distant) extends LightExtension(l) {
  def azimuthBindable: Bindable[Double] = dbl(l, "azimuth")(l.azimuthProperty)
  def elevationBindable: Bindable[Double] = dbl(l, "elevation")(l.elevationProperty)
}

class AnyRefExtension(x: AnyRef) {
  /** The one `new T(x)` of this object, built on first use like the extension classes. */
  def extension[T <: AnyRef](implicit ct: ClassTag[T]): T = Extension.cached(x, ct.runtimeClass)(construct[T](x))
}
