/*
 * Draws a background image behind the whole screen and behind individual cards, with an optional
 * blur, dark scrim and tint. rememberBackdrop watches the importer's settings and revision and
 * loads the active background's bytes on a background dispatcher. createBlurredBitmaps then turns
 * those bytes into a decoded source plus a box-blurred copy, using blurPixels and boxSizes. The
 * pair is packaged as an ImageSet. BackdropLayer paints the primary bitmap full-screen, while
 * cardSurface reads the ImageSet from LocalBackdrop and paints the secondary bitmap clipped to
 * each card. The card image is shifted by the card's root position, so both images go through
 * drawCoverImage and line up over the same area.
 */
package com.norletor.app.shared.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.norletor.app.shared.sync.ConfigImporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.roundToInt

/**
 * A null default makes cardSurface fall back to a plain background. Being static, a new value
 * recomposes everything below the provider rather than only the readers.
 */
val LocalBackdrop = staticCompositionLocalOf<ImageSet?> { null }

private val scrimColor = Color.Black.copy(alpha = 0.65f)

@Composable
fun BackdropLayer(backdrop: ImageSet) {
    Canvas(Modifier.fillMaxSize()) {
        drawBackdropContent(backdrop)
    }
}

/**
 * The backdrop is drawn only behind the content, clipped to the shape. Passing the card's root
 * position as the offset makes this slice match the part of the full-screen image underneath it.
 */
@Composable
fun Modifier.cardSurface(shape: Shape, color: Color): Modifier {
    val backdrop = LocalBackdrop.current ?: return background(color, shape)
    // Root position is kept in state because it is read in the draw phase, so moving the card
    // redraws it without recomposing.
    val windowPosition = remember { mutableStateOf(Offset.Zero) }
    return this
        .onGloballyPositioned { coordinates ->
            windowPosition.value = coordinates.positionInRoot()
        }
        .drawWithCache {
            // The outline depends only on size, layout direction and density, so the path is
            // rebuilt only when the cache is invalidated, not on every frame.
            val path = Path().apply {
                addOutline(shape.createOutline(size, layoutDirection, this@drawWithCache))
            }
            onDrawBehind {
                drawClipped(path, backdrop, windowPosition, color)
            }
        }
}

private fun DrawScope.drawBackdropContent(backdrop: ImageSet) {
    drawCoverImage(backdrop.primaryBitmap, backdrop.durationMillis, Offset.Zero)
    // The scrim is only added when the ImageSet's enabled flag is set.
    if (backdrop.enabled) drawRect(scrimColor)
}

/**
 * Clips to the card path, draws, and always restores the canvas even if drawing throws, so the
 * clip never leaks into later drawing.
 */
private fun DrawScope.drawClipped(
    path: Path, backdrop: ImageSet, windowPosition: MutableState<Offset>, color: Color
) {
    val drawContext = drawContext
    val size = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(path)
        drawBackdrop(backdrop, windowPosition.value, color)
    } finally {
        drawContext.canvas.restore()
        // Puts back the size captured before drawing, so later drawing in this scope sees the
        // original area.
        drawContext.size = size
    }
}

fun DrawScope.drawBackdrop(backdrop: ImageSet, offset: Offset, color: Color) {
    drawCoverImage(backdrop.secondaryBitmap, backdrop.durationMillis, offset)
    if (backdrop.enabled) drawRect(scrimColor)
    // The card colour's alpha is scaled by backdrop.scale. For example, an opaque card with scale
    // 0.4 is drawn at alpha 0.4 over the image.
    drawRect(color.copy(alpha = color.alpha * backdrop.scale))
}

// Scales the bitmap to cover the whole area, centred and shifted back by the given offset.
fun DrawScope.drawCoverImage(
    bitmap: ImageBitmap, durationMillis: IntSize, offset: Offset
) {
    if (bitmap.width <= 0 || bitmap.height <= 0) return
    val packedSize = durationMillis
    val width = packedSize.width
    val height = packedSize.height
    // The cover area comes from durationMillis, not from the DrawScope size; an empty area draws
    // nothing.
    if (width <= 0 || height <= 0) return
    // The larger ratio makes the image cover both axes. For example, a 200x200 bitmap over
    // 1000x500 gives scale 5, an image of 1000x1000 and a destination offset of (0, -250) before
    // the shift is subtracted.
    val baseScale = maxOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
    val imageWidth = bitmap.width * baseScale
    val imageHeight = bitmap.height * baseScale
    val shift = offset.x
    val shiftY = offset.y
    drawImage(
        image = bitmap,
        srcOffset = IntOffset.Zero,
        srcSize = IntSize(bitmap.width, bitmap.height),
        dstOffset = IntOffset(
            ((width - imageWidth) / 2f - shift).roundToInt(),
            ((height - imageHeight) / 2f - shiftY).roundToInt()
        ),
        dstSize = IntSize(ceil(imageWidth).toInt(), ceil(imageHeight).toInt()),
        filterQuality = FilterQuality.Low,
    )
}

@Composable
@Suppress("DEPRECATION")
fun rememberBackdrop(importer: ConfigImporter, durationMillis: IntSize, enabled: Boolean): ImageSet? {
    val appData by importer.store.state.collectAsState()
    val revision by importer.getRevision().collectAsState()
    val density = LocalDensity.current.density
    // The active background is recomputed only when display, profile, background settings or
    // revision change. Only URLs that already have a stored version are eligible, through
    // hasBackgroundFile.
    val activeDynamicBackground = remember(
        importer,
        appData.showBackground,
        appData.activeProfileId,
        appData.profiles,
        appData.backgrounds,
        revision
    ) {
        if (appData.showBackground) {
            importer.store.findBackground(appData) { hasBackgroundFile(importer, it) }
        } else {
            null
        }
    }
    val backgroundUrl = activeDynamicBackground?.first
    val backgroundSettings = activeDynamicBackground?.second
    // This is read on every recomposition and used as an effect key, so a new stored version of
    // the same URL reloads the image.
    val backgroundGeneration = backgroundUrl?.let {
        importer.getVersionStore().getBackgroundName(it)
    }
    // This holds the last result across recompositions; it keeps showing the previous bitmaps
    // until a restarted effect finishes.
    var cachedBlurred by remember { mutableStateOf<ImageAssets?>(null) }

    // Any key change cancels the running load and starts again. With no URL, no version or an
    // empty area, the cache is cleared to null.
    LaunchedEffect(backgroundUrl, backgroundGeneration, backgroundSettings?.blur, durationMillis, density, revision) {
        val blurred = if (
            backgroundUrl != null &&
            backgroundGeneration != null &&
            durationMillis.width > 0 &&
            durationMillis.height > 0
        ) {
            withContext(Dispatchers.Default) {
                // Any exception while reading, decoding or blurring becomes null. A missing file
                // also yields null, through the labelled return out of withContext.
                runCatching {
                    val encoded =
                        importer.getVersionStore().readBackground(backgroundUrl)
                            ?: return@withContext null
                    createBlurredBitmaps(
                        encoded = encoded,
                        durationMillis = durationMillis,
                        backgroundBlur = (backgroundSettings?.blur ?: 0) * density,
                        sampleScale = min(1f, unbounded / density),
                    )
                }.getOrNull()
            }
        } else {
            null
        }
        cachedBlurred = blurred
    }

    // No ImageSet is returned until both bitmaps and settings exist, so callers see null while the
    // first load runs.
    val blurred = cachedBlurred ?: return null
    val settings = backgroundSettings ?: return null
    return ImageSet(
        primaryBitmap = blurred.firstBitmap,
        secondaryBitmap = blurred.secondBitmap,
        scale = settings.transparent.coerceIn(0, 100) / 100f,
        enabled = enabled,
        durationMillis = durationMillis
    )
}

// Decodes the image at sample scale; if blurred, renders a shrunk copy and box-blurs it.
internal fun createBlurredBitmaps(
    encoded: ByteArray,
    durationMillis: IntSize,
    backgroundBlur: Float,
    sampleScale: Float,
): ImageAssets? {
    val packedSize = durationMillis
    val sampleWidth = (packedSize.width * sampleScale).roundToInt()
    val sampleHeight = (packedSize.height * sampleScale).roundToInt()
    val source =
        decodeEncoded(encoded, sampleWidth, sampleHeight)
            ?: return null
    // Below half a pixel of blur, both bitmaps are the same source image and no blur work is done.
    if (backgroundBlur < 0.5f) return ImageAssets(source, source)

    // This is the factor from source pixels to cover-area pixels, so blurRadius is expressed in
    // source pixels.
    val unitScale = max(
        packedSize.width.toFloat() / source.width,
        packedSize.height.toFloat() / source.height,
    )
    val blurRadius = backgroundBlur / unitScale
    // The image is shrunk until the blur radius is about 4 render pixels, clamped to 2%..100%. For
    // example, with area 1080x1920, source 540x960 and blur 20: unitScale is 2 and blurRadius is
    // 10. renderScale is then 0.4, giving 216x384, and the radius passed on is 10*216/540 = 4.
    val renderScale = (4f / blurRadius).coerceIn(0.02f, 1f)
    // There are at least 8 pixels per side, so very strong blurs still produce a usable raster.
    val renderWidth = max(8, (source.width * renderScale).roundToInt())
    val renderHeight = max(8, (source.height * renderScale).roundToInt())
    val shrunk = ImageBitmap(renderWidth, renderHeight)
    val canvas = Canvas(shrunk)
    val paint = Paint().apply { filterQuality = FilterQuality.Medium }
    canvas.drawImageRect(
        source, IntOffset.Zero, IntSize(source.width, source.height),
        IntOffset.Zero, IntSize(renderWidth, renderHeight), paint
    )
    val blurred = IntArray(renderWidth * renderHeight)
    shrunk.readPixels(blurred, 0, 0, renderWidth, renderHeight)
    blurPixels(blurred, renderWidth, renderHeight, blurRadius * renderWidth / source.width)
    return ImageAssets(source, fromRaster(blurred, renderWidth, renderHeight))
}

// Approximates a Gaussian blur with three horizontal and vertical box blur passes, in place.
internal fun blurPixels(buf: IntArray, w: Int, h: Int, radius: Float) {
    if (radius < 0.5f) return
    // Each pass blurs rows from buf into tmp, then columns from tmp back into buf, so buf holds
    // the result after every pass.
    val tmp = IntArray(buf.size)
    for (boxSize in boxSizes(radius, 3)) {
        val r = (boxSize - 1) / 2
        blurHorizontal(buf, tmp, w, h, r)
        blurVertical(tmp, buf, w, h, r)
    }
}

// Odd box widths whose successive passes match a Gaussian of the given radius.
fun boxSizes(radius: Float, passes: Int): IntArray {
    // Worked example: radius 2 with 3 passes gives sqrt(17) floored to 4, made odd to 3, so wu is
    // 5. m rounds (48-27-36-9)/(-16) = 1.5 to 2, giving box sizes [3, 3, 5].
    var wl = floor(sqrt(12.0 * radius * radius / passes + 1)).toInt()
    if (wl % 2 == 0) wl--
    val wu = wl + 2
    val m = ((12.0 * radius * radius - passes * wl * wl - 4.0 * passes * wl - 3.0 * passes) /
            (-4.0 * wl - 4)).roundToInt()
    return IntArray(passes) { if (it < m) wl else wu }
}

@Suppress("SameParameterValue")
private fun blurHorizontal(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
    if (r <= 0) { src.copyInto(dst); return }
    val div = 2 * r + 1
    for (y in 0 until h) {
        val row = y * w
        var sa = 0; var sr = 0; var sg = 0; var sb = 0
        // Seeds the window sum for x = 0 with the 2r+1 clamped neighbours. Each channel is summed
        // separately from packed ARGB, and ushr keeps the alpha byte unsigned.
        for (i in -r..r) {
            val p = src[row + i.coerceIn(0, w - 1)]
            sa += p ushr 24; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF
        }
        for (x in 0 until w) {
            // Integer division truncates each channel mean. After writing, the window slides one
            // pixel by dropping x-r and adding x+r+1.
            dst[row + x] = (sa / div shl 24) or (sr / div shl 16) or (sg / div shl 8) or (sb / div)
            val remove = src[row + (x - r).coerceIn(0, w - 1)]
            val add = src[row + (x + r + 1).coerceIn(0, w - 1)]
            sa += (add ushr 24) - (remove ushr 24)
            sr += ((add shr 16) and 0xFF) - ((remove shr 16) and 0xFF)
            sg += ((add shr 8) and 0xFF) - ((remove shr 8) and 0xFF)
            sb += (add and 0xFF) - (remove and 0xFF)
        }
    }
}

@Suppress("SameParameterValue")
private fun blurVertical(src: IntArray, dst: IntArray, w: Int, h: Int, r: Int) {
    if (r <= 0) { src.copyInto(dst); return }
    val div = 2 * r + 1
    for (x in 0 until w) {
        var sa = 0; var sr = 0; var sg = 0; var sb = 0
        for (i in -r..r) {
            val p = src[i.coerceIn(0, h - 1) * w + x]
            sa += p ushr 24; sr += (p shr 16) and 0xFF; sg += (p shr 8) and 0xFF; sb += p and 0xFF
        }
        for (y in 0 until h) {
            dst[y * w + x] = (sa / div shl 24) or (sr / div shl 16) or (sg / div shl 8) or (sb / div)
            val remove = src[(y - r).coerceIn(0, h - 1) * w + x]
            val add = src[(y + r + 1).coerceIn(0, h - 1) * w + x]
            sa += (add ushr 24) - (remove ushr 24)
            sr += ((add shr 16) and 0xFF) - ((remove shr 16) and 0xFF)
            sg += ((add shr 8) and 0xFF) - ((remove shr 8) and 0xFF)
            sb += (add and 0xFF) - (remove and 0xFF)
        }
    }
}

/**
 * A URL counts as present only when the version store reports a version for it.
 */
private fun hasBackgroundFile(importer: ConfigImporter, url: String): Boolean {
    return importer.getVersionStore().getBackgroundName(url) != null
}
