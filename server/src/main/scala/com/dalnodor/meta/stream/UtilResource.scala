package com.dalnodor.meta.stream

import java.awt.image.BufferedImage
import java.io._
import java.lang.ref.WeakReference
import java.net.URL
import java.util
import java.nio.IntBuffer;

import javax.imageio.{IIOImage, ImageIO}
import javafx.beans.property.ReadOnlyObjectPropertyBase
import sun.awt.image.IntegerComponentRaster
import com.dalnodor.internal.jvmabstraction.API._
import com.dalnodor.internal.config.Config
import javafx.embed.swing.SwingFXUtils
import javafx.scene.Node
import javafx.scene.image.{Image, PixelFormat, PixelReader, WritablePixelFormat}
import org.apache.commons.codec.digest.DigestUtils
import simplefx.core._
import simplefx.experimental._
import simplefx.all._
import simplefx.util.ReflectionUtil._

import scala.collection.JavaConverters._
import scala.io.Source

object UtilResource {

  /**
   * Each build-info value falls back to "no info" (the build time to 0) when its classpath resource is absent.
   */
  val JProVersion = if(getClass.getResource("/jpro/info/jpro.version")!=null) Source.fromURL(getClass.getResource("/jpro/info/jpro.version")).mkString.trim else "no info"
  val gitCommit = if(getClass.getResource("/jpro/info/latestGitCommit")!=null) Source.fromURL(getClass.getResource("/jpro/info/latestGitCommit")).mkString.trim else "no info"
  /**
   * Only this value is parsed, so a present resource whose text is not a number makes toLong throw
   * during object initialisation; the absent case parses "0" to 0.
   */
  val buildTime = (if(getClass.getResource("/jpro/info/buildTime")!=null) Source.fromURL(getClass.getResource("/jpro/info/buildTime")).mkString.trim else "0").toLong

  /**
   * Triggers needed to find out the relative folder of a resource inside a jar or folder.
   */
  private val cpTriggers = List("jar!", "classes", "main")

  def fixFile(x: String) = "file://" + x.drop("file:".length)

  /**
   * URL of the working directory; File.toURI ends it with "/" when the directory exists, so the
   * shortcut swaps a whole path prefix.
   */
  private val local = new File("").getAbsoluteFile.toURI.toURL.toString
  private val home = new File(System.getProperty("user.home")).getAbsoluteFile.toURI.toURL.toString

  /**
   * Shortcuts used to simplify and expand urls.
   */
  private val shortcuts = List(
    local -> "local://",
    ("jar:" + fixFile(local)) -> "jar:local://",
    home -> "home://",
    ("jar:" + fixFile(home)) -> "jar:home://"
  )

  /**
   * Value class, so calls on a String add no wrapper allocation.
   */
  implicit class ExtStr(val x: String) extends AnyVal {
    /**
     * A single replaceAllLiterally pass leaves matches that its own output creates, so passes
     * repeat until one changes nothing: "///" with "//"→"/1/" gives "/1//" and then "/1/1/".
     */
    def replaceRepeatedly(oldString: String, newString: String): String = {
      var current = x
      var r = current.replaceAllLiterally(oldString, newString)
      while (r != current) {
        current = r
        r = current.replaceAllLiterally(oldString, newString)
      }
      r
    }
  }

  def simplifyAndEncode(x: String): String = {
    if (x.startsWith("data:")) return x
    encodeSlashes(simplifyURL(x))
  }

  /**
   * Undoes simplifyAndEncode in reverse order. Encoding "a/1//b" gives "a/11/1/b"; decoding turns
   * "/1/" back into "//" and then "/11" into "/1", giving "a/1//b" again.
   */
  def expandAndDecode(x: String): String = {
    expandURL(decodeSlashes(x))
  }

  /**
   * Encodes "//" (even repeated ones) into a "readable" version.
   */
  def encodeSlashes(x: String): String = x.replaceAllLiterally("/1", "/11").replaceRepeatedly("//", "/1/")

  /**
   * Decodes strings encoded with encodeSlashes.
   */
  def decodeSlashes(x: String): String = x.replaceRepeatedly("/1/", "//").replaceAllLiterally("/11", "/1")

  def simplifyURL(x: String): String = {
    cpTriggers.collectFirst(Function.unlift((cpTrigger: String) => {
      val split = x.split(cpTrigger)
      if (split.length > 1) {
        val cp = split.last
        val url = classOf[Node].getResource(cp)
        if (url != null && x == url.toString) Some("cp://" + cp)
        else None
      } else None
    })).getOrElse {
      shortcuts.collectFirst {
        case (prefix, shortcut) if x.startsWith(prefix) => shortcut + x.drop(prefix.length)
      }.getOrElse(x)
    }
  }

  def expandURL(x: String): String = {
    if (x.startsWith("cp://")) {
      classOf[Node].getResource(x.drop("cp://".length)).toString
    } else {
      shortcuts.collectFirst {
        case (prefix, shortcut) if x.startsWith(shortcut) => prefix + x.drop(shortcut.length)
      }.getOrElse(x)
    }
  }

  /**
   * "*" is escaped first, so each marker the later steps insert stays distinct from an escaped
   * literal star.
   */
  def encodeURL(x: String): String = {
    x
      .replace("*", "*1")
      .replace("%", "*2")
      .replace("+", "*3")
      .replace(" ", "*4")
  }
  /**
   * "*1" must be replaced last: "*2" encodes to "*12", and replacing "*1" first would turn that
   * into "*2" and then "%".
   */
  def decodeURL(x: String): String = {
    x
      .replace("*4", " ")
      .replace("*3", "+")
      .replace("*2", "%")
      .replace("*1", "*")
  }

  private[this] final val extensionMarker = new Object
  /**
   * Caches one ExtImageView per view in the view's extension map under a private marker, so later
   * conversions return the same instance and its bindings.
   */
  final implicit def toExtImageView(imageView: ImageView): ExtImageView = {
    val map = imageView.extensionMap
    map.get(extensionMarker) match {
      case x if x != null =>
        x.asInstanceOf[ExtImageView]
      case _ =>
        val extension = withGetter(DefaultBindableGetter)(withDetectDisposer(DefaultDetectDisposer)(new ExtImageView(imageView)))
        map.put(extensionMarker, extension)
        extension
    }
  }

  import simplefx.macros.Extension
  private[this] final val imageMarker = new Object
  /**
   * Each image gets a side map held weakly in Extension.weakMap and registered with the image
   * through its progress property. The ExtImage is created once per image and stored in that map.
   */
  final implicit def toExtImage(x: Image): ExtImage = {
    if (!Extension.weakMap.containsKey(x)) {
      val map = new util.HashMap[AnyRef, AnyRef]
      Extension.setRef(x, map, Extension.setRefProp(_.progressProperty()))
      Extension.weakMap.put(x, new WeakReference(map))
    }
    val map = Extension.weakMap.get(x).get()
    map.get(imageMarker) match {
      case v if v != null => v.asInstanceOf[ExtImage]
      case _ =>
        val extension = new ExtImage(x)
        map.put(imageMarker, extension)
        extension
    }
  }

  trait ImageInfo {
    def normalURL: String
    def highResURL: String
    def infowhBindable: ROBindable[Double2]
    def infowh: Double2
  }

  /**
   * imageInfo starts as this object, which computes its URLs lazily; after the image turns dirty
   * it is swapped for a fresh ImageInfo.
   */
  class ExtImage(img: Image) extends ImageInfo {

    @Bind var imageInfo: ImageInfo = this
    /**
     * Read by imgToFile: true writes PNG, false writes JPEG.
     */
    var lossless: Boolean = true
    var updateRequested = false

    img.onDirty = () => {
      // image can get dirty multiple times a frame. The image is not really updated until the next frame.
      // to avoid creating multiple files for the image, we force the update in the next frame
      if (!updateRequested) {
        updateRequested = true
        nextFrame --> {
          // normalURL is a def, so each read calls imgToFile again. Because the file name is the
          // content hash, unchanged pixels map to the same file.
          imageInfo = new ImageInfo {
            def normalURL = imgToFile(img, true)
            def highResURL = normalURL
            @Bind val infowh: Double2 = img.wh
          }
          updateRequested = false
        }
      }
    }

    /**
     * Assignment to the bound property happens only on the application thread; calls from other
     * threads are deferred with runLater.
     */
    def setImageInfo(x: ImageInfo): Unit = {
      if (isApplicationThread) {
        imageInfo = x
      } else {
        runLater {
          imageInfo = x
        }
      }
    }
    /**
     * Computed once per ExtImage. makeWebCompatible runs first, because it may replace an image's
     * missing or broken URL with a temp-file URL before _getURL is read.
     */
    lazy val normalURL: String = {

      if (img.progress != 1.0) {
      }
      makeWebCompatible(img)
      val url = img._getURL
      if (url.startsWith("http")) url else UtilResource.simplifyAndEncode(url) // don't change the url of online resources for now
    }
    lazy val highResURL: String = {
      val url = normalURL
      val highResCandidate =
        if (!url.startsWith("file:")) null
        else if (url.endsWith(".png")) url.dropRight(".png".length) + "@2x.png"
        else if (url.endsWith(".jpg")) url.dropRight(".jpg".length) + "@2x.jpg"
        else null
      if (highResCandidate != null && doesURLExist(highResCandidate)) highResCandidate else url
    }

    /**
     * Any IOException from opening the stream, including a malformed URL, counts as absent.
     */
    def doesURLExist(x: String): Boolean = {
      // TODO: implement me faster (without downloading the whole image obviously)
      try {
        new URL(x).openStream().close()
        true
      } catch {
        case e: IOException =>
          false
      }
    }

    @Bind val infowh: Double2 = <*>(img.whBindable)

  }

  final class ExtImageView(x: ImageView) {
    /**
     * Follows whichever image the view shows now, and is null while it shows none.
     */
    @Bind val imageInfo: ImageInfo = <--(if (x.image != null) x.image.imageInfo else null)
  }

  def getHash(data: Array[Byte]): String = {
    DigestUtils.md5Hex(data)
  }

  /**
   * The name is prefix + 32-char MD5 hex + suffix in java.io.tmpdir, so identical bytes share one
   * file and an existing file is reused without rewriting.
   */
  def createHashedTempFile(prefix: String, suffix: String, data: Array[Byte]): File = {
    val hash = getHash(data)
    val tmpFile = new File(System.getProperty("java.io.tmpdir"), prefix + hash + suffix)
    tmpFile.deleteOnExit()
    if (Config.JPRO.logResourceAccess) {
      Util.logger.info("file url: " + tmpFile.toURI.toURL.toExternalForm)
      Util.logger.info("file hash: " + hash)
    }
    if (!tmpFile.exists()) {
      java.nio.file.Files.write(tmpFile.toPath, data)
    }
    tmpFile
  }
  /**
   * This makes the image's url point to a reachable location in the web.
   * This should only be required if the image is not automatically reachable under its original URL.
   */
  def makeWebCompatible(img: Image): Unit = {
    def isBrokenResource(x: String) = x.startsWith("/") && (getClass.getResource(x) == null)

    // The pixel buffer is dropped only in headless mode with deleteBufferOfImage enabled, because
    // afterwards the temp file is the only copy.
    if (img._getURL == null || isBrokenResource(img._getURL)) {
      img.useReflection.url = imgToFile(img)
      if (Config.isHeadless && Config.JPRO.deleteBufferOfImage) {
        // only remove data which is not needed anymore
        deleteBufferOfImage(img)
      }
    }
  }

  /**
   * A lossless image goes through SwingFXUtils and ImageIO.write as PNG. Other images are copied
   * to an RGB BufferedImage and encoded with the first JPEG writer. Any Throwable is logged and
   * yields "" instead of a URL.
   */
  def imgToFile(img: Image, updating: Boolean = false): String = {
    try {
      lazy val writer = ImageIO.getImageWritersByFormatName("JPEG").asScala.toList.head
      // TODO: add support for retina images
      val lossless = img.lossless
      val bufferedImage = if (lossless) SwingFXUtils.fromFXImage(img, null) else fromFXImageFork(img, null)
      val filetype = if (lossless) "png" else "jpeg"

      if (updating) {
        Util.logger.info("updating writable image, lossless: " + lossless + " filetype: " + filetype + " img: " + img)
      }else{
        Util.logger.info("workaround for image, lossless: " + lossless + " filetype: " + filetype + " img: " + img)
      }

      val baos = new ByteArrayOutputStream()
      val imageOutput = ImageIO.createImageOutputStream(baos)
      writer.setOutput(imageOutput)
      if (lossless) {
        // ImageIO.write returns false when no writer handles the format; the exception this raises
        // is caught below and turns into "".
        if (!ImageIO.write(bufferedImage, filetype, baos)) {
          throw new Exception("ImageIO was unable to write image with the filetype " + filetype);
        }
      } else {
        writer.write(null, new IIOImage(bufferedImage, null, null), null);
      }
      imageOutput.close()
      writer.dispose()
      val bytes = baos.toByteArray
      baos.close()

      createHashedTempFile("jpro-", "." + filetype, bytes).toURI.toURL.toExternalForm
    } catch {
      case e: Throwable =>
        Util.logger.error("Error:", e)
        ""
    }
  }

  def deleteBufferOfImage(img: Image): Unit = {
    // the order of these lines is important
    img.useReflection.inputSource = null
    img.useReflection.platformImagePropertyImpl().asInstanceOf[ReadOnlyObjectPropertyBase[AnyRef]].get.useReflection.pixelBuffer = null
  }

  /**
   * TYPE_INT_RGB is read with the premultiplied ARGB format; any other type throws InternalError.
   */
  private def getAssociatedPixelFormatFork(bimg: BufferedImage): WritablePixelFormat[IntBuffer] = {
    bimg.getType() match {
      case BufferedImage.TYPE_INT_ARGB =>
        PixelFormat.getIntArgbInstance();
      case BufferedImage.TYPE_INT_ARGB_PRE =>
        PixelFormat.getIntArgbPreInstance();
      case BufferedImage.TYPE_INT_RGB =>
        PixelFormat.getIntArgbPreInstance();
      case _ =>
        throw new InternalError("Failed to validate BufferedImage type");
    }
  }

  /**
   * A supplied buffer is reused only if it is TYPE_INT_RGB and at least as large as the image; if
   * larger, it is first cleared. A 100x50 image in a 200x50 buffer fills only the left half.
   * Pixels are written straight into the raster's int array, and sizes are truncated, so 10.7
   * becomes 10.
   */
  def fromFXImageFork(img: Image, _bimg: BufferedImage): BufferedImage = {
    var bimg = _bimg
    val pr: PixelReader = img.getPixelReader()
    if (pr == null) {
      return null;
    }
    val iw = img.getWidth.toInt
    val ih = img.getHeight.toInt
    val prefBimgType = BufferedImage.TYPE_INT_RGB // TODO: for lossless it should be TYPE_INT_ARGB_PRE
    if (bimg != null) {
      val bw = bimg.getWidth();
      val bh = bimg.getHeight();
      if (bw < iw || bh < ih || bimg.getType() != prefBimgType) {
        bimg = null;
      } else if (iw < bw || ih < bh) {
        val g2d = bimg.createGraphics();
        g2d.setComposite(java.awt.AlphaComposite.Clear);
        g2d.fillRect(0, 0, bw, bh);
        g2d.dispose();
      }
    }
    if (bimg == null) {
      bimg = new BufferedImage(iw, ih, prefBimgType);
    }
    val icr = bimg.getRaster().asInstanceOf[IntegerComponentRaster];
    val offset = icr.getDataOffset(0);
    val scan = icr.getScanlineStride();
    val data = icr.getDataStorage();
    val pf = getAssociatedPixelFormatFork(bimg);
    pr.getPixels(0, 0, iw, ih, pf, data, offset, scan);
    return bimg;
  }

  /**
   * After "jar!", doubled slashes are collapsed: "jar:file:/app.jar!/img//a.gif" becomes
   * "jar:file:/app.jar!/img/a.gif". file URLs only get encodeURL escaping, and unrecognised forms
   * log an error and return "".
   */
  def getURLSource(old: String): String = {

    val orig = new URL(old).toURI.normalize.toURL.toString

    if (orig.startsWith("http")) {
      // http should work as is
      return orig
    } else if (orig.startsWith("file")) {
      // TODO: check if file is accessible from http inside the pages root directory
      // TODO: map file location to http link
      return encodeURL(orig)
    } else {
      // packaged in an application, can look like this:
      // jar:file:/path/to/myApp.jar!/path/to/image.gif

      val arr = orig.split("jar!")
      if (arr.isDefinedAt(1)) {
        encodeURL(arr(0) + "jar!" + arr(1).replace("//", "/"))
      } else {
        Util.logger.error("couldn't get path to image from resource: " + orig)
        ""
      }
    }

  }

  /**
   * Starts from a bundled 1x1 image, drops its buffer, and stores w and h in its size properties
   * through reflection. Change events are fired so bound listeners see the new size, and imageInfo
   * is set directly so no temp file is written.
   */
  def createVirtualImageHelper(url: String, w: Double, h: Double): Image = {
    // TODO: this url is not accessable and a bad solution in general
    // find a way to create an image without an url (this requires a somehow "clean" image loader)
    val image = new Image(getClass.getResource("/com/dalnodor/meta/stream/1x1.png").toExternalForm)
    deleteBufferOfImage(image)
    image.useReflection.widthPropertyImpl().useReflection.store(w)
    image.useReflection.heightPropertyImpl().useReflection.store(h)
    image.useReflection.widthPropertyImpl().useReflection.fireValueChangedEvent()
    image.useReflection.heightPropertyImpl().useReflection.fireValueChangedEvent()
    image.useReflection.url = url
    image.setImageInfo(new ImageInfo {
      def normalURL = url
      def highResURL = normalURL
      @Bind val infowh: Double2 = (w, h)
    })
    image
  }
  def createVirtualImage(url: String, w: Double, h: Double): Image = {
    createVirtualImageHelper(url, w, h)
  }
  def createVirtualImage(url: String, w: Double, h: Double, jproServerAsProxy: Boolean): Image = {
    createVirtualImageHelper(if (jproServerAsProxy) "proxy://" + url else url, w, h)
  }
}
