package com.norletor.app.shared.platform

/** Coarse permission state for managing the user in case of missing permissions. */
enum class LocationPermissionState {
  /** User has granted required permission (location). */
  Granted,
  /** User has not granted required permission (location). */
  NeedPermission,
  /** User is missing granted background location permission. */
  NeedBackground,
  /** User has disabled location. */
  LocationOff,
}
