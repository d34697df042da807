/*
 * Holds a title, a subtitle and a list of tag strings.
 */
package com.norletor.app.shared.ui.nodes

class TagGroup(val title: String, val subtitle: String, val tags: List<String>)
