package p

object SharedUtil {
  /** Reasons passed to ViewImpl.dispose when a view closes. */
  object CloseReason {
    /** The client's tab or page was closed. */
    val tabClosed: String = "tab-closed"
    /** The connection ended without the tab being closed. */
    val disconnected: String = "disconnected"
  }
}
