/*
 * Empty objects serving as the receiver for the drawable accessor extensions.
 */
package com.norletor.app.shared.resources

object Res {
  object Drawable
}
