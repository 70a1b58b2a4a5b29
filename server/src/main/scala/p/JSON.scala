/*
 * Turns the protocol types of Data into JSON text and back with upickle. Four entry points wrap
 * write and read: server messages go both ways without extra checks, while a decoded client
 * message is also walked by noNulls and refused if any value in it is null. Each type reachable
 * from ServerMessage or ClientMessageInput has its own implicit ReadWriter below, derived by
 * macroRW, which finds the codecs of fields and subtypes among these implicits. They are lazy
 * vals, so they may refer to one another in any order, and a new type in Data needs its own line
 * here.
 */
package p

import scala.util.Try

import upickle.default._

import p.Data._
import p.Data.Input._

/**
 * upickle codecs of the protocol and its entry points. A sealed trait's subtypes are written as
 * objects tagged with "$type" and the simple class name; case objects are written as plain strings.
 */
object JSON {
  /**
   * Writes compact text with no indentation; adds becomes an array in order, so its position i
   * stands for id startID + i.
   */
  def writeServerMessage(message: ServerMessage): String = write(message)
  /**
   * Try catches only non-fatal exceptions, so malformed text and wrong shapes become a Left while
   * fatal errors still propagate; there is no null check here, unlike readClientMessage.
   */
  def readServerMessage(text: String): Either[Throwable, ServerMessage] = Try(read[ServerMessage](text)).toEither

  /**
   * Uses the same ClientMessageInput codec as readClientMessage.
   */
  def writeClientMessage(message: ClientMessageInput): String = write(message)

  /** Reads a client's text; malformed JSON, a wrong shape or a null anywhere in it gives a Left. */
  def readClientMessage(text: String): Either[Throwable, ClientMessageInput] =
    // filterOrElse runs noNulls only on a Right: a parse failure keeps its own exception, and only
    // a decoded message that contains a null gets the IllegalArgumentException.
    Try(read[ClientMessageInput](text)).toEither.filterOrElse(noNulls,
      new IllegalArgumentException("client message contains null"))

  /**
   * Walks a decoded value depth first. Iterable is tested before Product, so a List is checked
   * element by element instead of through its head and tail, and a Map entry by entry, each entry
   * being a tuple whose key and value are checked as a Product. None has no elements and passes;
   * strings, numbers and booleans end the walk. Example:
   * ClientMessageInput(List(KeyEventToken(KeyTyped, null, 65, ...)), Map()) reaches the null
   * character through the List and the token's fields and returns false.
   */
  private def noNulls(x: Any): Boolean = x match {
    case null => false
    case x: Iterable[_] => x.forall(noNulls)
    case x: Product => x.productIterator.forall(noNulls)
    case _ => true
  }

  /**
   * Covers every Token subtype, tagged by class name. The codecs refer to each other, for instance
   * DList elements are written as Tokens; with plain vals, one that refers to a codec declared
   * further down would read null while the object initializes.
   */
  implicit lazy val tokenRW: ReadWriter[Token] = macroRW
  implicit lazy val nodeTokenRW: ReadWriter[NodeToken] = macroRW

  // ID and DList are covariant; one codec serves every element type.
  private lazy val idTokenRW: ReadWriter[ID[Token]] = macroRW
  /**
   * The cast holds because T is only a compile-time marker: ID stores just its Int, so one codec
   * writes and reads every ID the same way, and this def hands out that one lazy codec for
   * whatever T the macro asks for.
   */
  implicit def idRW[T]: ReadWriter[ID[T]] = idTokenRW.asInstanceOf[ReadWriter[ID[T]]]
  private lazy val dListTokenRW: ReadWriter[DList[Token]] = macroRW
  /**
   * The same for DList: elements always go through the Token codec, so a DList read back holds
   * Tokens whatever T says.
   */
  implicit def dListRW[T]: ReadWriter[DList[T]] = dListTokenRW.asInstanceOf[ReadWriter[DList[T]]]

  /**
   * The wrapper tokens are written as objects keyed by their field names, such as value for
   * DDouble or nanos for DTime.
   */
  implicit lazy val d2RW: ReadWriter[D2] = macroRW
  implicit lazy val d3RW: ReadWriter[D3] = macroRW
  implicit lazy val dDoubleRW: ReadWriter[DDouble] = macroRW
  implicit lazy val dBooleanRW: ReadWriter[DBoolean] = macroRW
  implicit lazy val dIntRW: ReadWriter[DInt] = macroRW
  implicit lazy val dLongRW: ReadWriter[DLong] = macroRW
  implicit lazy val dStringRW: ReadWriter[DString] = macroRW
  implicit lazy val dOptBooleanRW: ReadWriter[DOptBoolean] = macroRW
  implicit lazy val doubleListRW: ReadWriter[DoubleList] = macroRW
  implicit lazy val dTimeRW: ReadWriter[DTime] = macroRW

  /**
   * Needed for ServerMessageData.result.
   */
  implicit lazy val resultRW: ReadWriter[Result] = macroRW

  /**
   * The gradients also need tuple, List and Double codecs, which come from upickle.default rather
   * than from this object.
   */
  implicit lazy val dPaintRW: ReadWriter[DPaint] = macroRW
  implicit lazy val rgbaRW: ReadWriter[RGBA] = macroRW
  implicit lazy val dLinearGradientRW: ReadWriter[DLinearGradient] = macroRW
  implicit lazy val dRadialGradientRW: ReadWriter[DRadialGradient] = macroRW
  implicit lazy val dImagePatternRW: ReadWriter[DImagePattern] = macroRW
  /**
   * An empty case class, so it gets an object codec, not a string one.
   */
  implicit lazy val dNoFillRW: ReadWriter[DNoFill] = macroRW

  implicit lazy val dCursorRW: ReadWriter[DCursor] = macroRW
  implicit lazy val cursorStandardRW: ReadWriter[CursorStandard] = macroRW
  implicit lazy val cursorImageRW: ReadWriter[CursorImage] = macroRW

  implicit lazy val dFontRW: ReadWriter[DFont] = macroRW
  implicit lazy val dImageRW: ReadWriter[DImage] = macroRW
  implicit lazy val dMediaRW: ReadWriter[DMedia] = macroRW
  /**
   * Relies on the DMedia and DAudioEqualizer codecs beside it, since both are embedded by value.
   */
  implicit lazy val dMediaPlayerRW: ReadWriter[DMediaPlayer] = macroRW
  implicit lazy val dAudioEqualizerRW: ReadWriter[DAudioEqualizer] = macroRW
  implicit lazy val dEqualizerBandRW: ReadWriter[DEqualizerBand] = macroRW
  /**
   * Written as an object with twelve numeric keys named after the matrix fields.
   */
  implicit lazy val dMatrix3DRW: ReadWriter[DMatrix3D] = macroRW
  implicit lazy val dBoundsRW: ReadWriter[DBounds] = macroRW
  implicit lazy val dRectangle2DRW: ReadWriter[DRectangle2D] = macroRW

  /**
   * These classes are not Tokens but are embedded by value in backgrounds and borders, so each
   * needs a codec of its own.
   */
  implicit lazy val dInsetsRW: ReadWriter[DInsets] = macroRW
  implicit lazy val dRadiiCornerRW: ReadWriter[DRadiiCorner] = macroRW
  implicit lazy val dCornerRadiiRW: ReadWriter[DCornerRadii] = macroRW
  implicit lazy val dBackgroundRW: ReadWriter[DBackground] = macroRW
  implicit lazy val dBackgroundFillRW: ReadWriter[DBackgroundFill] = macroRW
  implicit lazy val dBackgroundImageRW: ReadWriter[DBackgroundImage] = macroRW
  implicit lazy val dBackgroundSizeRW: ReadWriter[DBackgroundSize] = macroRW
  implicit lazy val dBackgroundPositionRW: ReadWriter[DBackgroundPosition] = macroRW
  implicit lazy val dBorderRW: ReadWriter[DBorder] = macroRW
  implicit lazy val dBorderStrokeRW: ReadWriter[DBorderStroke] = macroRW
  implicit lazy val dBorderStrokeStyleRW: ReadWriter[DBorderStrokeStyle] = macroRW
  implicit lazy val dBorderWidthsRW: ReadWriter[DBorderWidths] = macroRW
  implicit lazy val dBorderImageRW: ReadWriter[DBorderImage] = macroRW

  implicit lazy val dCanvasFrameRW: ReadWriter[DCanvasFrame] = macroRW
  implicit lazy val dTextRunRW: ReadWriter[DTextRun] = macroRW
  implicit lazy val dTextSelectionRW: ReadWriter[DTextSelection] = macroRW
  implicit lazy val textInputRW: ReadWriter[TextInput] = macroRW
  /**
   * Builds on the TextInput codec above, and on idRW for the Option[ID[NodeToken]] in focusOwner.
   */
  implicit lazy val textInputControlInfoRW: ReadWriter[TextInputControlInfo] = macroRW
  implicit lazy val multiViewCursorRW: ReadWriter[MultiViewCursor] = macroRW
  implicit lazy val keyboardInfoRW: ReadWriter[KeyboardInfo] = macroRW
  implicit lazy val ownExtensionRW: ReadWriter[OwnExtension] = macroRW

  /**
   * Effect inputs are ID[ID[DEffect]], which idRW covers with the same shared codec as any other
   * ID.
   */
  implicit lazy val dEffectRW: ReadWriter[DEffect] = macroRW
  implicit lazy val dBloomRW: ReadWriter[DBloom] = macroRW
  implicit lazy val dBoxBlurRW: ReadWriter[DBoxBlur] = macroRW
  implicit lazy val dNoEffectRW: ReadWriter[DNoEffect] = macroRW
  implicit lazy val dDropShadowRW: ReadWriter[DDropShadow] = macroRW
  implicit lazy val dGaussianBlurRW: ReadWriter[DGaussianBlur] = macroRW
  implicit lazy val dGlowRW: ReadWriter[DGlow] = macroRW
  implicit lazy val dInnerShadowRW: ReadWriter[DInnerShadow] = macroRW
  implicit lazy val dMotionBlurRW: ReadWriter[DMotionBlur] = macroRW
  implicit lazy val dPerspectiveTransformRW: ReadWriter[DPerspectiveTransform] = macroRW
  implicit lazy val dReflectionRW: ReadWriter[DReflection] = macroRW
  implicit lazy val dSepiaToneRW: ReadWriter[DSepiaTone] = macroRW
  implicit lazy val dShadowRW: ReadWriter[DShadow] = macroRW
  implicit lazy val dColorAdjustRW: ReadWriter[DColorAdjust] = macroRW
  implicit lazy val dLightingRW: ReadWriter[DLighting] = macroRW
  implicit lazy val dBlendRW: ReadWriter[DBlend] = macroRW
  implicit lazy val dColorInputRW: ReadWriter[DColorInput] = macroRW
  implicit lazy val dImageInputRW: ReadWriter[DImageInput] = macroRW

  /**
   * Used inside DLighting entries, whose light field goes through idRW.
   */
  implicit lazy val dLightRW: ReadWriter[DLight] = macroRW
  implicit lazy val dLightSpotRW: ReadWriter[DLightSpot] = macroRW
  implicit lazy val dLightDistanceRW: ReadWriter[DLightDistance] = macroRW
  implicit lazy val dLightPointRW: ReadWriter[DLightPoint] = macroRW

  /**
   * Path elements are written inside the DList entry of a PathPart, each with its own tag.
   */
  implicit lazy val dPathElementRW: ReadWriter[DPathElement] = macroRW
  implicit lazy val dHLineToRW: ReadWriter[DHLineTo] = macroRW
  implicit lazy val dVLineToRW: ReadWriter[DVLineTo] = macroRW
  implicit lazy val dLineToRW: ReadWriter[DLineTo] = macroRW
  implicit lazy val dMoveToRW: ReadWriter[DMoveTo] = macroRW
  implicit lazy val dQuadCurveToRW: ReadWriter[DQuadCurveTo] = macroRW
  implicit lazy val dCubicCurveToRW: ReadWriter[DCubicCurveTo] = macroRW
  implicit lazy val dArcToRW: ReadWriter[DArcTo] = macroRW
  implicit lazy val dClosePathRW: ReadWriter[DClosePath] = macroRW

  /**
   * Each enumeration needs the trait codec and one codec per case object, typed with .type;
   * renaming an object changes the string the client receives.
   */
  implicit lazy val dBackgroundRepeatRW: ReadWriter[DBackgroundRepeat] = macroRW
  implicit lazy val dNo_RepeatRW: ReadWriter[DNo_Repeat.type] = macroRW
  implicit lazy val dRepeatRW: ReadWriter[DRepeat.type] = macroRW
  implicit lazy val dRoundRW: ReadWriter[DRound.type] = macroRW
  implicit lazy val dSpaceRW: ReadWriter[DSpace.type] = macroRW
  implicit lazy val dBlendModeRW: ReadWriter[DBlendMode] = macroRW
  implicit lazy val dADDRW: ReadWriter[DADD.type] = macroRW
  implicit lazy val dBLUERW: ReadWriter[DBLUE.type] = macroRW
  implicit lazy val dCOLOR_BURNRW: ReadWriter[DCOLOR_BURN.type] = macroRW
  implicit lazy val dCOLOR_DODGERW: ReadWriter[DCOLOR_DODGE.type] = macroRW
  implicit lazy val dDARKENRW: ReadWriter[DDARKEN.type] = macroRW
  implicit lazy val dDIFFERENCERW: ReadWriter[DDIFFERENCE.type] = macroRW
  implicit lazy val dEXCLUSIONRW: ReadWriter[DEXCLUSION.type] = macroRW
  implicit lazy val dGREENRW: ReadWriter[DGREEN.type] = macroRW
  implicit lazy val dHARD_LIGHTRW: ReadWriter[DHARD_LIGHT.type] = macroRW
  implicit lazy val dLIGHTENRW: ReadWriter[DLIGHTEN.type] = macroRW
  implicit lazy val dMULTIPLYRW: ReadWriter[DMULTIPLY.type] = macroRW
  implicit lazy val dOVERLAYRW: ReadWriter[DOVERLAY.type] = macroRW
  implicit lazy val dREDRW: ReadWriter[DRED.type] = macroRW
  implicit lazy val dSCREENRW: ReadWriter[DSCREEN.type] = macroRW
  implicit lazy val dSOFT_LIGHTRW: ReadWriter[DSOFT_LIGHT.type] = macroRW
  implicit lazy val dSRC_ATOPRW: ReadWriter[DSRC_ATOP.type] = macroRW
  implicit lazy val dSRC_OVERRW: ReadWriter[DSRC_OVER.type] = macroRW
  implicit lazy val dBlurTypeRW: ReadWriter[DBlurType] = macroRW
  implicit lazy val dGAUSSIANRW: ReadWriter[DGAUSSIAN.type] = macroRW
  implicit lazy val dONE_PASS_BOXRW: ReadWriter[DONE_PASS_BOX.type] = macroRW
  implicit lazy val dTWO_PASS_BOXRW: ReadWriter[DTWO_PASS_BOX.type] = macroRW
  implicit lazy val dTHREE_PASS_BOXRW: ReadWriter[DTHREE_PASS_BOX.type] = macroRW
  implicit lazy val dCycleMethodRW: ReadWriter[DCycleMethod] = macroRW
  implicit lazy val dCycle_NO_CYCLERW: ReadWriter[DCycle_NO_CYCLE.type] = macroRW
  implicit lazy val dCycle_REFLECTRW: ReadWriter[DCycle_REFLECT.type] = macroRW
  implicit lazy val dCycle_REPEATRW: ReadWriter[DCycle_REPEAT.type] = macroRW
  implicit lazy val dSideRW: ReadWriter[DSide] = macroRW
  implicit lazy val dBottomRW: ReadWriter[DBottom.type] = macroRW
  implicit lazy val dLeftRW: ReadWriter[DLeft.type] = macroRW
  implicit lazy val dRightRW: ReadWriter[DRight.type] = macroRW
  implicit lazy val dTopRW: ReadWriter[DTop.type] = macroRW
  implicit lazy val dArcTypeRW: ReadWriter[DArcType] = macroRW
  implicit lazy val dARC_CHORDRW: ReadWriter[DARC_CHORD.type] = macroRW
  implicit lazy val dARC_OPENRW: ReadWriter[DARC_OPEN.type] = macroRW
  implicit lazy val dARC_ROUNDRW: ReadWriter[DARC_ROUND.type] = macroRW
  implicit lazy val dBorderRepeatRW: ReadWriter[DBorderRepeat] = macroRW
  implicit lazy val dBorder_RepeatRW: ReadWriter[DBorder_Repeat.type] = macroRW
  implicit lazy val dBorder_RoundRW: ReadWriter[DBorder_Round.type] = macroRW
  implicit lazy val dBorder_SpaceRW: ReadWriter[DBorder_Space.type] = macroRW
  implicit lazy val dBorder_StretchRW: ReadWriter[DBorder_Stretch.type] = macroRW
  implicit lazy val dStrokeTypeRW: ReadWriter[DStrokeType] = macroRW
  implicit lazy val dCenteredRW: ReadWriter[DCentered.type] = macroRW
  implicit lazy val dInsideRW: ReadWriter[DInside.type] = macroRW
  implicit lazy val dOutsideRW: ReadWriter[DOutside.type] = macroRW
  implicit lazy val dStrokeLineJoinRW: ReadWriter[DStrokeLineJoin] = macroRW
  implicit lazy val dJoin_BevelRW: ReadWriter[DJoin_Bevel.type] = macroRW
  implicit lazy val dJoin_MiterRW: ReadWriter[DJoin_Miter.type] = macroRW
  implicit lazy val dJoin_RoundRW: ReadWriter[DJoin_Round.type] = macroRW
  implicit lazy val dStrokeLineCapRW: ReadWriter[DStrokeLineCap] = macroRW
  implicit lazy val dCap_ButtRW: ReadWriter[DCap_Butt.type] = macroRW
  implicit lazy val dCap_RoundRW: ReadWriter[DCap_Round.type] = macroRW
  implicit lazy val dCap_SquareRW: ReadWriter[DCap_Square.type] = macroRW
  /**
   * Status values are case objects, so a status entry carries a plain string.
   */
  implicit lazy val dMediaPlayerStatusRW: ReadWriter[DMediaPlayerStatus] = macroRW
  implicit lazy val dMStatusDisposedRW: ReadWriter[DMStatusDisposed.type] = macroRW
  implicit lazy val dMStatusHaltedRW: ReadWriter[DMStatusHalted.type] = macroRW
  implicit lazy val dMStatusPausedRW: ReadWriter[DMStatusPaused.type] = macroRW
  implicit lazy val dMStatusPlayingRW: ReadWriter[DMStatusPlaying.type] = macroRW
  implicit lazy val dMStatusReadyRW: ReadWriter[DMStatusReady.type] = macroRW
  implicit lazy val dMStatusStalledRW: ReadWriter[DMStatusStalled.type] = macroRW
  implicit lazy val dMStatusStoppedRW: ReadWriter[DMStatusStopped.type] = macroRW
  implicit lazy val dMStatusUnknownRW: ReadWriter[DMStatusUnknown.type] = macroRW

  /**
   * NodePart and ShapePart are embedded in every node part, so their codecs run inside each node
   * token.
   */
  implicit lazy val scenePartRW: ReadWriter[ScenePart] = macroRW
  implicit lazy val popupPartRW: ReadWriter[PopupPart] = macroRW
  implicit lazy val nodePartRW: ReadWriter[NodePart] = macroRW
  implicit lazy val shapePartRW: ReadWriter[ShapePart] = macroRW
  implicit lazy val unknownPartRW: ReadWriter[UnknownPart] = macroRW
  implicit lazy val parentPartRW: ReadWriter[ParentPart] = macroRW
  implicit lazy val circlePartRW: ReadWriter[CirclePart] = macroRW
  implicit lazy val ellipsePartRW: ReadWriter[EllipsePart] = macroRW
  implicit lazy val rectanglePartRW: ReadWriter[RectanglePart] = macroRW
  implicit lazy val linePartRW: ReadWriter[LinePart] = macroRW
  implicit lazy val arcPartRW: ReadWriter[ArcPart] = macroRW
  implicit lazy val cubicCurvePartRW: ReadWriter[CubicCurvePart] = macroRW
  implicit lazy val quadCurvePartRW: ReadWriter[QuadCurvePart] = macroRW
  implicit lazy val polygonPartRW: ReadWriter[PolygonPart] = macroRW
  implicit lazy val polylinePartRW: ReadWriter[PolylinePart] = macroRW
  implicit lazy val textPartRW: ReadWriter[TextPart] = macroRW
  implicit lazy val svgPathPartRW: ReadWriter[SVGPathPart] = macroRW
  implicit lazy val pathPartRW: ReadWriter[PathPart] = macroRW
  implicit lazy val subScenePartRW: ReadWriter[SubScenePart] = macroRW
  implicit lazy val regionPartRW: ReadWriter[RegionPart] = macroRW
  implicit lazy val imageViewPartRW: ReadWriter[ImageViewPart] = macroRW
  implicit lazy val mediaViewPartRW: ReadWriter[MediaViewPart] = macroRW
  implicit lazy val audioViewPartRW: ReadWriter[AudioViewPart] = macroRW
  implicit lazy val webViewPartRW: ReadWriter[WebViewPart] = macroRW
  implicit lazy val htmlViewPartRW: ReadWriter[HTMLViewPart] = macroRW
  implicit lazy val svgViewPartRW: ReadWriter[SVGViewPart] = macroRW
  implicit lazy val canvasPartRW: ReadWriter[CanvasPart] = macroRW

  /**
   * Command codecs, used for the commands list inside ServerMessageData.
   */
  implicit lazy val commandRW: ReadWriter[Command] = macroRW
  implicit lazy val serverInformationsRW: ReadWriter[ServerInformations] = macroRW
  implicit lazy val uploadFileRW: ReadWriter[UploadFile] = macroRW
  implicit lazy val setCookieRW: ReadWriter[SetCookie] = macroRW
  implicit lazy val deleteCookieRW: ReadWriter[DeleteCookie] = macroRW
  implicit lazy val loadNodeRW: ReadWriter[LoadNode] = macroRW
  implicit lazy val defineNodeRW: ReadWriter[DefineNode] = macroRW
  implicit lazy val defineValueRW: ReadWriter[DefineValue] = macroRW
  implicit lazy val defineHTMLViewElementRW: ReadWriter[DefineHTMLViewElement] = macroRW
  implicit lazy val wrapNodeRW: ReadWriter[WrapNode] = macroRW
  implicit lazy val defineCallbackRW: ReadWriter[DefineCallback] = macroRW
  implicit lazy val defaultCommandRW: ReadWriter[DefaultCommand] = macroRW
  implicit lazy val defaultCommandReturnRW: ReadWriter[DefaultCommandReturn] = macroRW

  /**
   * The root codec of both server entry points; ServerMessageData is its only case.
   */
  implicit lazy val serverMessageRW: ReadWriter[ServerMessage] = macroRW
  implicit lazy val serverMessageDataRW: ReadWriter[ServerMessageData] = macroRW

  /**
   * A token with an unknown tag fails the read of the whole client message, so the batch becomes a
   * Left rather than that token being skipped.
   */
  implicit lazy val inputTokenRW: ReadWriter[InputToken] = macroRW
  implicit lazy val mouseEventTypeRW: ReadWriter[MouseEventType] = macroRW
  implicit lazy val mousePressedRW: ReadWriter[MousePressed.type] = macroRW
  implicit lazy val mouseReleasedRW: ReadWriter[MouseReleased.type] = macroRW
  implicit lazy val mouseMovedRW: ReadWriter[MouseMoved.type] = macroRW
  implicit lazy val mouseClickedRW: ReadWriter[MouseClicked.type] = macroRW
  implicit lazy val mouseEnteredRW: ReadWriter[MouseEntered.type] = macroRW
  implicit lazy val mouseExitedRW: ReadWriter[MouseExited.type] = macroRW
  implicit lazy val mouseContextMenuRW: ReadWriter[MouseContextMenu.type] = macroRW
  implicit lazy val keyEventTypeRW: ReadWriter[KeyEventType] = macroRW
  implicit lazy val keyPressedRW: ReadWriter[KeyPressed.type] = macroRW
  implicit lazy val keyReleasedRW: ReadWriter[KeyReleased.type] = macroRW
  implicit lazy val keyTypedRW: ReadWriter[KeyTyped.type] = macroRW
  /**
   * MouseButtonToken is a Byte alias, so the button field goes through upickle's Byte codec.
   */
  implicit lazy val mouseEventTokenRW: ReadWriter[MouseEventToken] = macroRW
  implicit lazy val keyEventTokenRW: ReadWriter[KeyEventToken] = macroRW
  implicit lazy val scrollEventTokenRW: ReadWriter[ScrollEventToken] = macroRW
  /**
   * pos is a pair, so a touch point's position is an array of two numbers.
   */
  implicit lazy val dTouchPointRW: ReadWriter[DTouchPoint] = macroRW
  implicit lazy val touchEventTokenRW: ReadWriter[TouchEventToken] = macroRW
  implicit lazy val textInputTokenRW: ReadWriter[TextInputToken] = macroRW
  implicit lazy val changedSizeRW: ReadWriter[ChangedSize] = macroRW
  implicit lazy val commandResultRW: ReadWriter[CommandResult] = macroRW
  /**
   * FileInfo is not an InputToken but needs a codec because SelectedFiles lists it.
   */
  implicit lazy val fileInfoRW: ReadWriter[FileInfo] = macroRW
  implicit lazy val selectedFilesRW: ReadWriter[SelectedFiles] = macroRW
  implicit lazy val fileDropHoverRW: ReadWriter[FileDropHover] = macroRW
  implicit lazy val uploadProgressRW: ReadWriter[UploadProgress] = macroRW
  /**
   * Log levels are case objects, so a client sends them as plain strings.
   */
  implicit lazy val logLevelRW: ReadWriter[LogLevel] = macroRW
  implicit lazy val tRACERW: ReadWriter[TRACE.type] = macroRW
  implicit lazy val dEBUGRW: ReadWriter[DEBUG.type] = macroRW
  implicit lazy val iNFORW: ReadWriter[INFO.type] = macroRW
  implicit lazy val wARNRW: ReadWriter[WARN.type] = macroRW
  implicit lazy val eRRORRW: ReadWriter[ERROR.type] = macroRW
  implicit lazy val loggingMessageRW: ReadWriter[LoggingMessage] = macroRW
  implicit lazy val changedDarkModeRW: ReadWriter[ChangedDarkMode] = macroRW
  implicit lazy val changedPixelRatioRW: ReadWriter[ChangedPixelRatio] = macroRW
  implicit lazy val updateCookiesRW: ReadWriter[UpdateCookies] = macroRW
  implicit lazy val updateBackgroundRW: ReadWriter[UpdateBackground] = macroRW
  /**
   * Reads and writes the bare map of header names to value lists, so the JSON has no toMap field.
   */
  implicit lazy val headersRW: ReadWriter[Headers] =
    readwriter[Map[String, List[String]]].bimap[Headers](_.toMap, Headers(_))
  /**
   * headers goes through headersRW above, and websocketCookies through upickle's Map codec.
   */
  implicit lazy val clientInfoRW: ReadWriter[ClientInfo] = macroRW
  /**
   * input goes through inputTokenRW and stats through upickle's Map[String, Double] codec.
   */
  implicit lazy val clientMessageInputRW: ReadWriter[ClientMessageInput] = macroRW
}
