/*
 * Enumerates where an item sits in a sequence: alone, first, inside or last.
 */
package com.norletor.app.shared.ui.components

private enum class ItemPosition {
    Single, Top, Middle, Bottom
}
