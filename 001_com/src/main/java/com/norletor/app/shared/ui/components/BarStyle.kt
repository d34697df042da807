/*
 * Defines the two visual variants, Items and Pill, for bar containers.
 */
package com.norletor.app.shared.ui.components

/** Visual style for bar container components. */
private enum class BarStyle {
    Items,

    Pill,
}
