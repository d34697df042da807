/*
 * Holds two precompiled, anchored regexes for validating route entries, one for tag names and one
 * for host names. Compiling them once lets every caller reuse the same objects.
 */
package com.norletor.app.shared.router;

import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;

// Shared compiled regexes for route editing.
public final class RoutePatterns {

    // Allowed format for geosite/geoip tags (lowercase alphanumeric + !@._-, 1 to 80 chars after the prefix)
    @NotNull
    private static final Regex geositeRegex = new Regex("^(geosite|geoip)-[a-z0-9!@._-]{1,80}$");

    // Allowed characters in a host name (alphanumeric + .!@_-, max 120 chars)
    @NotNull
    private static final Regex hostRegex = new Regex("^[A-Za-z0-9._!@-]{1,120}$");

    /**
     * Only lowercase is accepted. "geosite-cn" matches, but "geosite-" fails because at least one
     * character is required after the dash.
     */
    @NotNull
    public static final Regex getGeositeRegex() {
        return geositeRegex;
    }

    /**
     * ^ and $ anchor the pattern, so the whole host must fit; "a b.com" fails because of the
     * space.
     */
    @NotNull
    public static final Regex getHostRegex() {
        return hostRegex;
    }

}
