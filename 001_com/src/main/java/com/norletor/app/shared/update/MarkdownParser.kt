/*
 * Turns release-note Markdown into a small tree. parseBlocks drops HTML comments and sorts each
 * line into a heading, a paragraph or a bullet item, joining wrapped lines until a blank line or a
 * new block starts. It then hands each block's text to parseInline, which splits it into plain,
 * bold, code and link runs. The regexes are compiled once and shared; no other state outlives a
 * call.
 */
package com.norletor.app.shared.update

object MarkdownParser {
    sealed interface Inline {
        data class Plain(val text: String) : Inline
        data class Bold(val text: String) : Inline
        data class Code(val text: String) : Inline
        data class Link(val text: String, val href: String) : Inline
    }

    sealed interface Block {
        data class Heading(val text: List<Inline>) : Block
        data class Para(val text: List<Inline>) : Block
        data class Item(val level: Int, val text: List<Inline>) : Block
    }

    fun parseInline(text: String): List<Inline> {
        val result = mutableListOf<Inline>()
        var cursor = 0
        // Matches come left to right without overlapping, and the gaps between them become Plain
        // runs, so the runs joined together give back the input text.
        INLINE_REGEX.findAll(text).forEach { match ->
            if (match.range.first > cursor) result += Inline.Plain(text.substring(cursor, match.range.first))
            result += when {
                match.groups[1] != null -> Inline.Code(match.groupValues[1])
                match.groups[2] != null -> Inline.Bold(match.groupValues[2])
                // Only the link alternative reaches this branch. A target that is not an http or
                // https URL, such as one starting with mailto:, stays as its literal text.
                URL_REGEX.matches(match.groupValues[4]) -> Inline.Link(match.groupValues[3], match.groupValues[4])
                else -> Inline.Plain(match.value)
            }
            cursor = match.range.last + 1
        }
        if (cursor < text.length) result += Inline.Plain(text.substring(cursor))
        return result
    }

    fun parseBlocks(text: String): List<Block> {
        val blocks = mutableListOf<Block>()
        // null: nothing pending, -1: paragraph, 0..3: list item nesting level
        var pendingKind: Int? = null
        val pendingText = StringBuilder()
        fun flush() {
            val kind = pendingKind ?: return
            val inline = parseInline(pendingText.toString().trim())
            // A kind of 0 or higher is a list item level, so kind 2 gives Item(2, …). A kind of -1
            // gives a paragraph.
            blocks += if (kind >= 0) Block.Item(kind, inline) else Block.Para(inline)
            pendingText.clear()
            pendingKind = null
        }
        // The comment regex also stops at end of input, so an unclosed comment removes everything
        // after it.
        HTML_COMMENT_REGEX.replace(text, "").replace("\r", "").split('\n').forEach { line ->
            when {
                line.isBlank() -> flush()
                HEADING_REGEX.matchEntire(line) != null -> {
                    flush()
                    blocks += Block.Heading(parseInline(HEADING_REGEX.matchEntire(line)!!.groupValues[1].trim()))
                }
                BULLET_REGEX.matchEntire(line) != null -> {
                    flush()
                    val match = BULLET_REGEX.matchEntire(line)!!
                    // A tab counts as two spaces and every two spaces is one level, capped at 3.
                    // For example, four spaces of indent give level 2.
                    pendingKind = minOf(3, match.groupValues[1].replace("\t", "  ").length / 2)
                    pendingText.append(match.groupValues[2])
                }
                // A non-blank line that is not a heading or bullet continues the pending block,
                // joined with one space.
                pendingKind != null -> pendingText.append(' ').append(line.trim())
                else -> {
                    pendingKind = -1
                    pendingText.append(line.trim())
                }
            }
        }
        // Without this final flush, a last block with no trailing blank line would be lost.
        flush()
        return blocks
    }

    private val INLINE_REGEX = Regex("""`([^`]+)`|\*\*([^*]+)\*\*|\[([^\]\n]+)\]\(([^)\s]+)\)""")
    private val URL_REGEX = Regex("""https?://(?:\[[0-9a-f:.%]+\]|[^/?#:@\s<>"'\\]+)(?::[0-9]{1,5})?(?:[/?#][^\s<>"'\\]*)?""", RegexOption.IGNORE_CASE)
    private val HTML_COMMENT_REGEX = Regex("""<!--[\s\S]*?(?:-->|$)""")
    private val HEADING_REGEX = Regex("""^\s{0,3}#{1,6}\s+(.*)$""")
    private val BULLET_REGEX = Regex("""^(\s*)[-*]\s+(.*)$""")
}
