/*
 * Four load states for connection rows; their order fixes the ordinals.
 */
package com.norletor.app.shared.ui.conn

internal enum class LoadState { Ok, Pending, Skip, Idle }
