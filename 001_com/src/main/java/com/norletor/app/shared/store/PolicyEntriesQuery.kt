/*
 * Carries the name, tab, search text, sort, direction and paging window of one policy entries
 * request.
 */
package com.norletor.app.shared.store

data class PolicyEntriesQuery(
  val name: String,
  val tab: String,
  val q: String,
  val sort: String,
  val dir: String,
  val offset: Int,
  val limit: Int,
)
