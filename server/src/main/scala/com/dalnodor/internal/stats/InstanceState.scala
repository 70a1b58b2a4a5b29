package com.dalnodor.internal.stats

/** The state of an instance, see `InstanceInfo.instanceState`. */
sealed trait InstanceState

/** The instance runs, has views, and a user acted recently. */
case object InstanceActive extends InstanceState

/** The instance has ended. */
case object InstanceEnded extends InstanceState

/** The instance runs and has views, but no user acted for a while (AFK). */
case object InstanceInactive extends InstanceState

/** The instance runs without any view. */
case object InstanceNoUsers extends InstanceState
