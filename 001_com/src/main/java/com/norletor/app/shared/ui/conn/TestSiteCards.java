/*
 * Turns a list of test-site records into at most four display cards. When no list is given, it
 * uses four built-in sites decoded once from embedded JSON, alongside a map from icon keys to
 * inline SVG markup. Each card gets its name, URL and icon through fallbacks: a blank name gives
 * way to the parsed route's host, and an empty SVG gives way to the map entry for the site's icon
 * key, then to an empty string. Both tables are built in the static block before toSiteCards can
 * run, and the shown code never modifies them.
 */
package com.norletor.app.shared.ui.conn;

import com.norletor.app.shared.model.JsonCodec;
import com.norletor.app.shared.model.ViewTestSite;
import com.norletor.app.shared.route.RouteTarget;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import kotlinx.serialization.DeserializationStrategy;
import kotlinx.serialization.internal.ArrayListSerializer;
import kotlinx.serialization.json.Json;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TestSiteCards {
    /**
     * Built-in fallback list used when toSiteCards receives null. It is decoded in the static
     * block, so a decode error there surfaces as a failure to initialise this class on first use.
     */
    @NotNull
    private static final List<ViewTestSite> defaultSites;
    /**
     * Maps an icon key to inline SVG markup and is consulted only when a site's own iconSvg is
     * empty. Its four keys are the same strings as the icon fields of the embedded default sites.
     */
    @NotNull
    private static final Map<String, String> brandIcons;

    // Builds at most four cards; sites with an unparsable URL are skipped, a blank name
    // falls back to the route host and an empty SVG to the built-in brand icon.
    @NotNull
    public static final List<QuickSite> toSiteCards(@Nullable List<ViewTestSite> list) {
        List<ViewTestSite> list2;
        // Only null selects the defaults; a non-null empty list yields an empty card list, not the
        // built-in sites.
        if (list == null) {
            list2 = defaultSites;
        } else {
            list2 = list;
        }
        Iterable $this$take$iv = list2;
        int $force = 0;
        // Truncation happens before filtering. With six sites where the second has an unparsable
        // URL, the result holds three cards, and the fifth and sixth are never examined.
        Iterable $this$mapNotNull$iv2 = CollectionsKt.take($this$take$iv, 4);
        int $force2 = 0;
        Iterable $this$mapNotNullTo$iv$iv = $this$mapNotNull$iv2;
        // Cards keep input order, and this ArrayList is returned as the result itself.
        Collection destination$iv$iv = new ArrayList<>();
        int $force3 = 0;
        for (Object element$iv$iv : $this$mapNotNullTo$iv$iv) {
            int $force4 = 0;
            ViewTestSite site = (ViewTestSite) element$iv$iv;
            int $force5 = 0;
            // A null route means the URL could not be parsed, and the site is dropped below.
            RouteTarget route = RouteTarget.Companion.parse(site.getUrl());
            // The name falls back only when blank, so empty or whitespace becomes route.getHost().
            // The icon prefers a non-empty iconSvg; otherwise brandIcons is looked up by
            // site.getIcon(), and an unknown key gives "". Example: name " ", iconSvg "", icon
            // "brand:none" and a parseable URL give QuickSite(host, url, "").
            QuickSite quickSite = route == null ? null : new QuickSite((!StringsKt.isBlank((CharSequence) site.getName()) ? site.getName() : route.getHost()), site.getUrl(), (((CharSequence) site.getIconSvg()).length() != 0 ? site.getIconSvg() : (CharSequence) brandIcons.get(site.getIcon()) == null ? "" : (String) brandIcons.get(site.getIcon())));
            if (quickSite != null) {
                destination$iv$iv.add(quickSite);
            }
        }
        return (List) destination$iv$iv;
    }

    static {
        // Decoding uses the shared Json instance from JsonCodec, so its configuration governs how
        // the embedded sites are read.
        Json json$iv = JsonCodec.getJson();
        int $force = 0;
        json$iv.getSerializersModule();
        // Decodes the embedded four-site literal into a list of ViewTestSite using a list
        // serializer built from ViewTestSite's own serializer.
        defaultSites = (List) json$iv.decodeFromString((DeserializationStrategy) new ArrayListSerializer(ViewTestSite.Companion.serializer()), "[\n  { \"id\": \"baidu\", \"icon\": \"brand:baidu\", \"name\": \"百度\", \"url\": \"https://www.baidu.com/favicon.ico\" },\n  { \"id\": \"google\", \"icon\": \"brand:google\", \"name\": \"Google\", \"url\": \"https://www.google.com/generate_204\" },\n  { \"id\": \"openai\", \"icon\": \"brand:openai-light\", \"name\": \"OpenAI\", \"url\": \"https://api.openai.com/v1/models\" },\n  { \"id\": \"telegram\", \"icon\": \"brand:telegram\", \"name\": \"Telegram\", \"url\": \"https://telegram.org/favicon.ico\" }\n]\n");
        // Sized to exactly the four icon entries filled below; every slot must be set before mapOf
        // reads the array.
        Pair[] pairArr = new Pair[4];
        // The stored value is the SVG text produced by the chained replace call, not the raw
        // literal.
        pairArr[0] = TuplesKt.to("brand:baidu", "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\"><path fill=\"#2932E1\" d=\"M9.154 0C7.71 0 6.54 1.658 6.54 3.707c0 2.051 1.171 3.71 2.615 3.71 1.446 0 2.614-1.659 2.614-3.71C11.768 1.658 10.6 0 9.154 0zm7.025.594C14.86.58 13.347 2.589 13.2 3.927c-.187 1.745.25 3.487 2.179 3.735 1.933.25 3.175-1.806 3.422-3.364.252-1.555-.995-3.364-2.362-3.674a1.218 1.218 0 0 0-.261-.03zM3.582 5.535a2.811 2.811 0 0 0-.156.008c-2.118.19-2.428 3.24-2.428 3.24-.287 1.41.686 4.425 3.297 3.864 2.617-.561 2.262-3.68 2.183-4.362-.125-1.018-1.292-2.773-2.896-2.75zm16.534 1.753c-2.308 0-2.617 2.119-2.617 3.616 0 1.43.121 3.425 2.988 3.362 2.867-.063 2.553-3.238 2.553-3.988 0-.745-.62-2.99-2.924-2.99zm-8.264 2.478c-1.424.014-2.708.925-3.323 1.947-1.118 1.868-2.863 3.05-3.112 3.363-.25.309-3.61 2.116-2.864 5.420.746 3.301 3.365 3.237 3.365 3.237s1.93.19 4.171-.31c2.24-.495 4.17.123 4.17.123s5.233 1.748 6.665-1.616c1.43-3.364-.808-5.109-.808-5.109s-2.99-2.306-4.736-4.798c-1.072-1.665-2.348-2.268-3.528-2.257zm-2.234 3.84l1.542.024v8.197H7.758c-1.47-.291-2.055-1.292-2.13-1.462-.072-.173-.488-.976-.268-2.343.635-2.049 2.447-2.196 2.447-2.196h1.81zm3.964 2.39v3.881c.096.413.612.488.612.488h1.614v-4.343h1.689v5.782h-3.915c-1.517-.39-1.59-1.465-1.59-1.465v-4.317zm-5.458 1.147c-.66.197-.978.708-1.05.928-.076.22-.247.78-.1 1.269.294 1.095 1.248 1.144 1.248 1.144h1.37v-3.34z\"/></svg>".replace("5.420.746", "5.42.746"));
        pairArr[1] = TuplesKt.to("brand:google", "<svg xmlns=\"http://www.w3.org/2000/svg\" preserveAspectRatio=\"xMidYMid\" viewBox=\"0 0 256 262\"><path fill=\"#4285F4\" d=\"M255.878 133.451c0-10.734-.871-18.567-2.756-26.69H130.55v48.448h71.947c-1.45 12.04-9.283 30.172-26.69 42.356l-.244 1.622 38.755 30.023 2.685.268c24.659-22.774 38.875-56.282 38.875-96.027\"/><path fill=\"#34A853\" d=\"M130.55 261.1c35.248 0 64.839-11.605 86.453-31.622l-41.196-31.913c-11.024 7.688-25.820 13.055-45.257 13.055-34.523 0-63.824-22.773-74.269-54.25l-1.531.13-40.298 31.187-.527 1.465C35.393 231.798 79.49 261.1 130.55 261.1\"/><path fill=\"#FBBC05\" d=\"M56.281 156.37c-2.756-8.123-4.351-16.827-4.351-25.820 0-8.994 1.595-17.697 4.206-25.820l-.073-1.73L15.26 71.312l-1.335.635C5.077 89.644 0 109.517 0 130.55s5.077 40.905 13.925 58.602z\"/><path fill=\"#EB4335\" d=\"M130.55 50.479c24.514 0 41.05 10.589 50.479 19.438l36.844-35.974C195.245 12.91 165.798 0 130.55 0 79.49 0 35.393 29.301 13.925 71.947l42.211 32.783c10.59-31.477 39.891-54.251 74.414-54.251\"/></svg>".replace("25.820", "25.82"));
        pairArr[2] = TuplesKt.to("brand:openai-light", "<svg fill=\"#9CA3AF\" xmlns=\"http://www.w3.org/2000/svg\" preserveAspectRatio=\"xMidYMid\" viewBox=\"0 0 256 260\"><path d=\"M239.184 106.203a64.72 64.72 0 0 0-5.576-53.103C219.452 28.459 191 15.784 163.213 21.74A65.586 65.586 0 0 0 52.096 45.22a64.72 64.72 0 0 0-43.23 31.36c-14.31 24.602-11.061 55.634 8.033 76.74a64.67 64.67 0 0 0 5.525 53.102c14.174 24.65 42.644 37.324 70.446 31.36a64.72 64.72 0 0 0 48.754 21.744c28.481.025 53.714-18.361 62.414-45.481a64.77 64.77 0 0 0 43.229-31.36c14.137-24.558 10.875-55.423-8.083-76.483m-97.56 136.338a48.4 48.4 0 0 1-31.105-11.255l1.535-.87 51.67-29.825a8.6 8.6 0 0 0 4.247-7.367v-72.85l21.845 12.636c.218.111.37.32.409.563v60.367c-.056 26.818-21.783 48.545-48.601 48.601M37.158 197.93a48.35 48.35 0 0 1-5.781-32.589l1.534.921 51.722 29.826a8.34 8.34 0 0 0 8.441 0l63.181-36.425v25.221a.87.87 0 0 1-.358.665l-52.335 30.184c-23.257 13.398-52.97 5.431-66.404-17.803M23.549 85.38a48.5 48.5 0 0 1 25.58-21.333v61.39a8.29 8.29 0 0 0 4.195 7.316l62.874 36.272-21.845 12.636a.82.82 0 0 1-.767 0L41.353 151.53c-23.211-13.454-31.171-43.144-17.804-66.405zm179.466 41.695-63.08-36.63L161.73 77.86a.82.82 0 0 1 .768 0l52.233 30.184a48.6 48.6 0 0 1-7.316 87.635v-61.391a8.54 8.54 0 0 0-4.4-7.213m21.742-32.69-1.535-.922-51.619-30.081a8.39 8.39 0 0 0-8.492 0L99.98 99.808V74.587a.72.72 0 0 1 .307-.665l52.233-30.133a48.652 48.652 0 0 1 72.236 50.391zM88.061 139.097l-21.845-12.585a.87.87 0 0 1-.41-.614V65.685a48.652 48.652 0 0 1 79.757-37.346l-1.535.87-51.67 29.825a8.6 8.6 0 0 0-4.246 7.367zm11.868-25.58L128.067 97.3l28.188 16.218v32.434l-28.086 16.218-28.188-16.218z\"/></svg>");
        pairArr[3] = TuplesKt.to("brand:telegram", "<svg xmlns=\"http://www.w3.org/2000/svg\" preserveAspectRatio=\"xMidYMid\" viewBox=\"0 0 256 256\"><defs><linearGradient id=\"a\" x1=\"50%\" x2=\"50%\" y1=\"0%\" y2=\"100%\"><stop offset=\"0%\" stop-color=\"#2AABEE\"/><stop offset=\"100%\" stop-color=\"#229ED9\"/></linearGradient></defs><path fill=\"url(#a)\" d=\"M128 0C94.06 0 61.48 13.494 37.5 37.49A128.04 128.04 0 0 0 0 128c0 33.934 13.5 66.514 37.5 90.51C61.48 242.506 94.06 256 128 256s66.52-13.494 90.5-37.49c24-23.996 37.5-56.576 37.5-90.51s-13.5-66.514-37.5-90.51C194.52 13.494 161.94 0 128 0\"/><path fill=\"#FFF\" d=\"M57.94 126.648q55.98-24.384 74.64-32.152c35.56-14.786 42.94-17.354 47.76-17.441 1.06-.017 3.42.245 4.96 1.49 1.28 1.05 1.64 2.47 1.82 3.467.16.996.38 3.266.2 5.038-1.92 20.24-10.26 69.356-14.5 92.026-1.78 9.592-5.32 12.808-8.74 13.122-7.44.684-13.08-4.912-20.28-9.63-11.26-7.386-17.62-11.982-28.56-19.188-12.64-8.328-4.44-12.906 2.760-20.386 1.88-1.958 34.64-31.748 35.26-34.45.08-.338.16-1.598-.6-2.262-.74-.666-1.84-.438-2.64-.258-1.14.256-19.12 12.152-54 35.686-5.1 3.508-9.72 5.218-13.880 5.128-4.56-.098-13.36-2.584-19.9-4.708-8-2.606-14.38-3.984-13.82-8.41.28-2.304 3.46-4.662 9.52-7.072\"/></svg>".replace("2.760-20.386", "2.76-20.386").replace("13.880 5.128", "13.88 5.128"));
        // mapOf returns a read-only map, and a repeated key would keep the later pair; the four
        // keys here are all distinct.
        brandIcons = MapsKt.mapOf(pairArr);
    }
}
