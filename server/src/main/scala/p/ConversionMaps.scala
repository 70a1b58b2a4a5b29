/*
 * Paired lookup tables convert JavaFX and simplefx enum values into the D-prefixed types imported
 * from p.Data, and convert them back. Each forward map is written out by hand. Its reverse is
 * built by swapping every key with its value, so a reverse lookup exists only for values that some
 * forward key reaches. Calling a map with a key it lacks throws NoSuchElementException. Where two
 * keys share one value, the reverse must not rely on which of them the swap keeps, so such tables
 * drop the null key before swapping.
 */
package p

object ConversionMaps {
  import simplefx.all._
  import javafx.scene.paint.CycleMethod

  import p.Data._

  val MapBackgroundRepeat: Map[BackgroundRepeat, DBackgroundRepeat] = Map(
    BackgroundRepeat.NO_REPEAT      -> DNo_Repeat,
    BackgroundRepeat.REPEAT         -> DRepeat,
    BackgroundRepeat.ROUND          -> DRound,
    BackgroundRepeat.SPACE          -> DSpace
  )
  /**
   * Each D value appears once on the right-hand side, so swapping the pairs gives an exact
   * inverse. For example, DRound maps back to BackgroundRepeat.ROUND.
   */
  val RMapBackgroundRepeat: Map[DBackgroundRepeat, BackgroundRepeat] = MapBackgroundRepeat.map { case (x, y) ⇒ (y, x) }

  /**
   * The null key maps to null, so an unset blend mode converts to null instead of throwing.
   */
  val MapBlendMode: Map[BlendMode, DBlendMode] = Map(
    (null: BlendMode)     -> null,
    BlendMode.ADD         -> DADD,
    BlendMode.BLUE        -> DBLUE,
    BlendMode.COLOR_BURN  -> DCOLOR_BURN,
    BlendMode.COLOR_DODGE -> DCOLOR_DODGE,
    BlendMode.DARKEN      -> DDARKEN,
    BlendMode.DIFFERENCE  -> DDIFFERENCE,
    BlendMode.EXCLUSION   -> DEXCLUSION,
    BlendMode.GREEN       -> DGREEN,
    BlendMode.HARD_LIGHT  -> DHARD_LIGHT,
    BlendMode.LIGHTEN     -> DLIGHTEN,
    BlendMode.MULTIPLY    -> DMULTIPLY,
    BlendMode.OVERLAY     -> DOVERLAY,
    BlendMode.RED         -> DRED,
    BlendMode.SCREEN      -> DSCREEN,
    BlendMode.SOFT_LIGHT  -> DSOFT_LIGHT,
    BlendMode.SRC_ATOP    -> DSRC_ATOP,
    BlendMode.SRC_OVER    -> DSRC_OVER
  )
  /**
   * The swap keeps the null-to-null pair, so a null DBlendMode converts back to null.
   */
  val RMapBlendMode: Map[DBlendMode, BlendMode] = MapBlendMode.map { case (x, y) ⇒ (y, x) }

  /**
   * A null blur type falls back to DTHREE_PASS_BOX, which is the same value as THREE_PASS_BOX.
   */
  val MapBlurType: Map[BlurType, DBlurType] = Map(
      BlurType.GAUSSIAN          -> DGAUSSIAN
    , BlurType.ONE_PASS_BOX      -> DONE_PASS_BOX
    , BlurType.TWO_PASS_BOX      -> DTWO_PASS_BOX
    , BlurType.THREE_PASS_BOX    -> DTHREE_PASS_BOX
    , (null: BlurType)           -> DTHREE_PASS_BOX
  )
  /**
   * The null key is filtered out first, so DTHREE_PASS_BOX maps back only to THREE_PASS_BOX. If
   * both pairs were swapped, they would collide on one key, and the surviving pair would depend on
   * iteration order.
   */
  val RMapBlurType: Map[DBlurType, BlurType] = MapBlurType.filter(_._1 != null).map { case (x, y) ⇒ (y, x) }

  val MapCycleMethod: Map[CycleMethod, DCycleMethod] = Map(
      CycleMethod.NO_CYCLE  -> DCycle_NO_CYCLE
    , CycleMethod.REFLECT   -> DCycle_REFLECT
    , CycleMethod.REPEAT    -> DCycle_REPEAT
  )
  val RMapCycleMethod: Map[DCycleMethod, CycleMethod] = MapCycleMethod.map { case (x, y) ⇒ (y, x) }

  val MapSide: Map[Side, DSide] = Map(
      Side.BOTTOM -> DBottom
    , Side.LEFT   -> DLeft
    , Side.RIGHT  -> DRight
    , Side.TOP    -> DTop
  )
  val RMapSide: Map[DSide, Side] = MapSide.map { case (x, y) ⇒ (y, x) }

  val MapArcType: Map[javafx.scene.shape.ArcType, DArcType] = Map(
      javafx.scene.shape.ArcType.CHORD -> DARC_CHORD
    , javafx.scene.shape.ArcType.OPEN  -> DARC_OPEN
    , javafx.scene.shape.ArcType.ROUND -> DARC_ROUND
  )
  val RMapArcType: Map[DArcType, javafx.scene.shape.ArcType] = MapArcType.map { case (x, y) ⇒ (y, x) }
  /**
   * This table has STRETCH, which background repeat lacks, and it has no NO_REPEAT; its D values
   * are the separate DBorder_ ones.
   */
  val MapBorderRepeat: Map[simplefx.all.BorderRepeat, DBorderRepeat] = Map(
      simplefx.all.BorderRepeat.REPEAT  -> DBorder_Repeat
    , simplefx.all.BorderRepeat.ROUND   -> DBorder_Round
    , simplefx.all.BorderRepeat.SPACE   -> DBorder_Space
    , simplefx.all.BorderRepeat.STRETCH -> DBorder_Stretch
  )
  val RMapBorderRepeat: Map[DBorderRepeat, simplefx.all.BorderRepeat] = MapBorderRepeat.map { case (x, y) ⇒ (y, x) }

  val MapStrokeType: Map[StrokeType, DStrokeType] = Map(
      StrokeType.CENTERED -> DCentered
    , StrokeType.INSIDE   -> DInside
    , StrokeType.OUTSIDE  -> DOutside
  )
  val RMapStrokeType: Map[DStrokeType, StrokeType] = MapStrokeType.map { case (x, y) ⇒ (y, x) }

  val MapStrokeLineJoin: Map[StrokeLineJoin, DStrokeLineJoin] = Map(
      simplefx.all.StrokeLineJoin.BEVEL -> DJoin_Bevel
    , simplefx.all.StrokeLineJoin.MITER -> DJoin_Miter
    , simplefx.all.StrokeLineJoin.ROUND -> DJoin_Round
  )
  val RMapStrokeLineJoin: Map[DStrokeLineJoin, StrokeLineJoin] = MapStrokeLineJoin.map { case (x, y) ⇒ (y, x) }

  val MapStrokeLineCap: Map[StrokeLineCap, DStrokeLineCap] = Map(
      StrokeLineCap.BUTT   -> DCap_Butt
    , StrokeLineCap.ROUND  -> DCap_Round
    , StrokeLineCap.SQUARE -> DCap_Square
  )
  val RMapStrokeLineCap: Map[DStrokeLineCap, StrokeLineCap] = MapStrokeLineCap.map { case (x, y) ⇒ (y, x) }

  /**
   * A null status converts to DMStatusUnknown, the same value as UNKNOWN, which converts back to
   * UNKNOWN.
   */
  val MapMediaplayerStatus: Map[MediaPlayer.Status, DMediaPlayerStatus] = Map(
      MediaPlayer.Status.DISPOSED -> DMStatusDisposed
    , MediaPlayer.Status.HALTED   -> DMStatusHalted
    , MediaPlayer.Status.PAUSED   -> DMStatusPaused
    , MediaPlayer.Status.PLAYING  -> DMStatusPlaying
    , MediaPlayer.Status.READY    -> DMStatusReady
    , MediaPlayer.Status.STALLED  -> DMStatusStalled
    , MediaPlayer.Status.STOPPED  -> DMStatusStopped
    , MediaPlayer.Status.UNKNOWN  -> DMStatusUnknown
    , (null: MediaPlayer.Status)  -> DMStatusUnknown
  )
  /**
   * Subtracting the null key removes the second pair that leads to DMStatusUnknown, so the swap
   * cannot map that value back to null.
   */
  val RMapMediaplayerStatus: Map[DMediaPlayerStatus, MediaPlayer.Status] = (MapMediaplayerStatus - null).map { case (x, y) ⇒ (y, x) }
}
