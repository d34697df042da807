/*
 * Holds link details; the private port still counts in equals, hashCode, toString and copy.
 */
package com.norletor.app.shared.model

data class LinkInfo(val scheme: String, val name: String, val host: String, private val port: Int)
