/*
 * Holds one precompiled, case-insensitive regex that picks out http or https URLs embedded in free
 * text.
 */
package com.norletor.app.shared.store;

import kotlin.text.Regex;
import kotlin.text.RegexOption;

import org.jetbrains.annotations.NotNull;

// Shared regex for finding HTTP/HTTPS URLs in text.
public final class UrlPatterns {

    // Compiled once; matches any http(s) URL (case-insensitive) up to the next whitespace, quote, or angle bracket
    @NotNull
    private static final Regex urlRegex = new Regex("https?://[^\\s\"'<>]+", RegexOption.IGNORE_CASE);

    public static final Regex getUrlRegex() {
        return urlRegex;
    }

}
