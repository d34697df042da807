/*
 * Renders markdown release notes by parsing the text into blocks once per text value, then laying
 * out each block as a heading, paragraph or bulleted list row. Every block's inline runs go
 * through NotesText, which turns them into an annotated string plus the character ranges of inline
 * code using buildAnnotatedNotes. NotesText keeps the latest TextLayoutResult in state through
 * onTextLayout, and its drawBehind reads that state so drawCodeHighlights can place code
 * backgrounds at the laid-out glyph positions.
 */
package com.norletor.app.shared.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norletor.app.shared.ui.theme.AppTheme
import com.norletor.app.shared.update.MarkdownParser

/**
 * Renders release notes (markdown) as formatted text: headings are semi-bold, list items get
 * a bullet and are indented by their level, bold runs are weighted, links are underlined in
 * the accent colour, and inline code is shown on a quiet rounded background.
 * Nothing is drawn when the notes contain no blocks.
 */
@Composable
fun ReleaseNotesView(
    text: String,
    modifier: Modifier = Modifier,
) {
    // Keyed on text, so parsing only reruns when the notes themselves change, not on every
    // recomposition.
    val blocks = remember(text) { MarkdownParser.parseBlocks(text) }
    if (blocks.isEmpty()) return
    val colors = AppTheme.colors
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The index only decides whether a heading gets extra top padding: a heading after other
        // blocks sits 8dp below them (4dp spacing plus 4dp padding), while a leading heading gets
        // none.
        blocks.forEachIndexed { index, block ->
            when (block) {
                is MarkdownParser.Block.Heading -> NotesText(
                    inlines = block.text,
                    weight = FontWeight.SemiBold,
                    modifier = if (index > 0) Modifier.padding(top = 4.dp) else Modifier,
                )

                is MarkdownParser.Block.Para -> NotesText(
                    inlines = block.text,
                    weight = FontWeight.Normal,
                )

                is MarkdownParser.Block.Item -> Row(
                    modifier = Modifier.padding(start = (block.level * 13).dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The indent is 13dp per level, so a level-2 item starts 26dp in. The bullet's
                    // 20.sp line height matches NotesText so it lines up with the first text line.
                    Text(
                        text = "•",
                        color = colors.ink.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        lineHeight = 20.sp,
                    )
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) gives the text the width left after the bullet and the gap, so
                    // long items wrap beside the bullet rather than under it.
                    NotesText(
                        inlines = block.text,
                        weight = FontWeight.Normal,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * Shared text renderer for all block kinds, with a fixed 20.sp line height.
 */
@Composable
private fun NotesText(
    inlines: List<MarkdownParser.Inline>,
    weight: FontWeight,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 13.sp,
) {
    val colors = AppTheme.colors
    val codeFill = colors.ink.copy(alpha = 0.08f)
    // The link colour is baked into the annotated string, so it is part of the key; ink is applied
    // through Text and does not need a rebuild.
    val (annotated, codeRanges) = remember(inlines, colors.success) {
        inlines.buildAnnotatedNotes(linkColor = colors.success)
    }
    // Written by onTextLayout and read inside drawBehind, so the highlight pass always sees the
    // most recent layout.
    var layout by remember { mutableStateOf<TextLayoutResult?>(null) }
    Text(
        text = annotated,
        modifier = modifier.drawBehind { drawCodeHighlights(codeRanges, codeFill, layout) },
        color = colors.ink,
        fontSize = fontSize,
        fontWeight = weight,
        lineHeight = 20.sp,
        onTextLayout = { layout = it },
    )
}

/**
 * Paints a rounded background behind [codeRanges], split per line so a wrapped code span
 * never draws a pill across the whole paragraph. Nothing is painted before the first layout.
 */
private fun DrawScope.drawCodeHighlights(
    codeRanges: List<IntRange>,
    color: Color,
    layout: TextLayoutResult?,
) {
    val result = layout ?: return
    val padX = 2.dp.toPx()
    for (range in codeRanges) {
        // Skips empty code ranges and ranges that don't fit the text the layout was measured for,
        // such as a stored layout from before the inlines changed.
        if (range.isEmpty() || range.last >= result.layoutInput.text.length) continue
        val firstLine = result.getLineForOffset(range.first)
        val lastLine = result.getLineForOffset(range.last)
        for (line in firstLine..lastLine) {
            // Clips the range to this line. With visibleEnd = true, trailing whitespace is left
            // out, and subtracting 1 turns the exclusive line end into the last character index; a
            // line ending at offset 10 clamps end to 9.
            val start = maxOf(range.first, result.getLineStart(line))
            val end = minOf(range.last, result.getLineEnd(line, visibleEnd = true) - 1)
            // This happens when the only characters of the range on this line are trailing
            // whitespace, so there is nothing visible to back.
            if (end < start) continue
            val left = result.getBoundingBox(start).left - padX
            val right = result.getBoundingBox(end).right + padX
            // The 1dp inset at top and bottom keeps pills on adjacent wrapped lines from touching.
            val top = result.getLineTop(line) + 1.dp.toPx()
            val bottom = result.getLineBottom(line) - 1.dp.toPx()
            drawRoundRect(
                color = color,
                topLeft = Offset(left, top),
                size = Size(right - left, bottom - top),
                cornerRadius = CornerRadius(4.dp.toPx()),
            )
        }
    }
}

/**
 * Builds the annotated string plus the ranges occupied by inline code. Bold runs and links
 * get their own span styles; code spans are set in monospace, padded with narrow no-break
 * spaces, and their background is painted separately by [drawCodeHighlights].
 */
fun List<MarkdownParser.Inline>.buildAnnotatedNotes(
    linkColor: androidx.compose.ui.graphics.Color,
): Pair<AnnotatedString, List<IntRange>> {
    // Offsets are only known while appending, so the code ranges are collected in the same pass
    // that builds the string.
    val codeRanges = mutableListOf<IntRange>()
    val text = buildAnnotatedString {
        for (span in this@buildAnnotatedNotes) {
            when (span) {
                is MarkdownParser.Inline.Plain -> append(span.text)
                is MarkdownParser.Inline.Bold -> withStyle(
                    SpanStyle(fontWeight = FontWeight.Bold),
                ) { append(span.text) }
                is MarkdownParser.Inline.Link -> withLink(
                    LinkAnnotation.Url(
                        url = span.href,
                        styles = TextLinkStyles(
                            style = SpanStyle(
                                color = linkColor,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                    ),
                ) { append(span.text) }
                is MarkdownParser.Inline.Code -> {
                    append('\u202F') // narrow-gap padding for the painted pill
                    // Taken after the leading pad, so the pad stays outside the painted range.
                    val start = length
                    withStyle(SpanStyle(fontFamily = FontFamily.Monospace)) {
                        append(span.text)
                    }
                    // For "a" followed by code "xy", the pad sits at 1, start is 2 and length
                    // becomes 4, giving the range 2..3. Empty code text gives an empty range,
                    // which drawCodeHighlights skips.
                    codeRanges += start until length
                    append('\u202F')
                }
            }
        }
    }
    // Ranges index into the returned string, so both must be used together.
    return text to codeRanges
}
