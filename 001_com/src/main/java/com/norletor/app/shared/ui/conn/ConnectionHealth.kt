/*
 * Five health states for connection rows; their order fixes the ordinals.
 */
package com.norletor.app.shared.ui.conn

internal enum class ConnectionHealth { Good, Proxy, Pending, Muted, Error }
