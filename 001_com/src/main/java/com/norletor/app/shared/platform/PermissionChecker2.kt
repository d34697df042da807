/*
 * Declares a location permission gate exposing the current LocationPermissionState, a suspending
 * request and a run-when-granted hook.
 */
package com.norletor.app.shared.platform

interface PermissionChecker2 {
  val permissionState: LocationPermissionState

  /** Requests the required permissions. */
  suspend fun requestPermission(): NetworkState

  /** Executes the given action when all required permissions are granted. */
  fun whenGranted(action: () -> Unit)
}
