/*
 * Holds two precompiled, anchored regexes for validating route entries, one for tag names and one
 * for host names. Compiling them once lets every caller reuse the same objects.
 */
package com.norletor.app.shared.router

// Shared compiled regexes for route editing.
object RoutePatterns {

    // Allowed format for geosite/geoip tags (lowercase alphanumeric + !@._-, 1 to 80 chars after the prefix)
    /**
     * Only lowercase is accepted. "geosite-cn" matches, but "geosite-" fails because at least one
     * character is required after the dash.
     */
    val geositeRegex = Regex("^(geosite|geoip)-[a-z0-9!@._-]{1,80}$")

    // Allowed characters in a host name (alphanumeric + .!@_-, max 120 chars)
    /**
     * ^ and $ anchor the pattern, so the whole host must fit; "a b.com" fails because of the
     * space.
     */
    val hostRegex = Regex("^[A-Za-z0-9._!@-]{1,120}$")

}
