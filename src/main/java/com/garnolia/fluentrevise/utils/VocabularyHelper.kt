/*
 * Turns HTML into Compose styled text and normalizes strings so that typed answers can be compared
 * loosely. isAnswerCorrect strips HTML from the stored term, lowercases both sides, runs each
 * through removeVietnameseTones and compares the results. The object holds no state.
 */
package com.garnolia.fluentrevise.utils

import android.graphics.Typeface
import android.text.Html
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import java.text.Normalizer

object VocabularyHelper {

    fun htmlToAnnotatedString(html: String): AnnotatedString {
        val spanned: Spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
        val annotatedString = AnnotatedString.Builder()
        // The plain text is appended at offset 0, so span offsets taken from the Spanned index the
        // same characters here. For example, "<b>Hi</b> there" gives "Hi there" with bold over
        // 0..2.
        annotatedString.append(spanned.toString())

        // Spans of any other type add no style, and neither do StyleSpan styles other than the
        // three matched below.
        spanned.getSpans(0, spanned.length, Any::class.java).forEach { span ->
            val start = spanned.getSpanStart(span)
            val end = spanned.getSpanEnd(span)

            when (span) {
                is StyleSpan -> {
                    when (span.style) {
                        Typeface.BOLD -> annotatedString.addStyle(SpanStyle(fontWeight = FontWeight.Bold), start, end)
                        Typeface.ITALIC -> annotatedString.addStyle(SpanStyle(fontStyle = FontStyle.Italic), start, end)
                        Typeface.BOLD_ITALIC -> annotatedString.addStyle(SpanStyle(fontWeight = FontWeight.Bold, fontStyle = FontStyle.Italic), start, end)
                    }
                }
                is UnderlineSpan -> {
                    annotatedString.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
                }
                is ForegroundColorSpan -> {
                    annotatedString.addStyle(SpanStyle(color = Color(span.foregroundColor)), start, end)
                }
            }
        }
        return annotatedString.toAnnotatedString()
    }

    fun removeVietnameseTones(str: String): String {
        val unicodeTable = mapOf(
            "à|á|ạ|ả|ã|â|ầ|ấ|ậ|ẩ|ẫ|ă|ằ|ắ|ặ|ẳ|ẵ" to "a",
            "è|é|ẹ|ẻ|ẽ|ê|ề|ế|ệ|ể|ễ" to "e",
            "ì|í|ị|ỉ|ĩ" to "i",
            "ò|ó|ọ|ỏ|õ|ô|ồ|ố|ộ|ổ|ỗ|ơ|ờ|ớ|ợ|ở|ỡ" to "o",
            "ù|ú|ụ|ủ|ũ|ư|ừ|ứ|ự|ử|ữ" to "u",
            "ỳ|ý|ỵ|ỷ|ỹ" to "y",
            "đ" to "d",
            "À|Á|Ạ|Ả|Ã|Â|Ầ|Ấ|Ậ|Ẩ|Ẫ|Ă|Ằ|Ắ|Ặ|Ẳ|Ẵ" to "A",
            "È|É|Ẹ|Ẻ|Ẽ|Ê|Ề|Ế|Ệ|Ể|Ễ" to "E",
            "Ì|Í|Ị|Ỉ|Ĩ" to "I",
            "Ò|Ó|Ọ|Ỏ|Õ|Ô|Ồ|Ố|Ộ|Ổ|Ỗ|Ơ|Ờ|Ớ|Ợ|Ở|Ỡ" to "O",
            "Ù|Ú|Ụ|Ủ|Ũ|Ư|Ừ|Ứ|Ự|Ử|Ữ" to "U",
            "Ỳ|Ý|Ỵ|Ỷ|Ỹ" to "Y",
            "Đ" to "D"
        )

        // Precomposed accented letters are replaced first through each alternation pattern. The
        // NFD pass below then splits any accented letters that are left, so their combining marks
        // can be deleted.
        var result = str
        unicodeTable.forEach { (pattern, replacement) ->
            result = result.replace(pattern.toRegex(), replacement)
        }

        result = result.replace("\\u0300|\\u0301|\\u0303|\\u0309|\\u0323".toRegex(), "")
        result = result.replace("\\u02C6|\\u0306|\\u031B".toRegex(), "")
        result = Normalizer.normalize(result, Normalizer.Form.NFD)
        result = result.replace("[\\u0300-\\u036f]".toRegex(), "")
        result = result.replace("'", "").trim()

        // For example, "Đường (1945–1975)" becomes "Duong (1945–1975)" after the table, and this
        // step turns the bracketed year pair into "Duong 1945 1975".
        result = result.replace(Regex("\\((\\d{4})[–—-]?(\\d{4})\\)"), "$1 $2")
        result = result.replace(Regex("!|@|%|\\^|\\*|\\(|\\)|\\+|\\=|<|>|\\?|/|,|\\.|:|;|'|\"|&|#|\\[|\\]|~|\\$|_|`|-|\\{|\\}|\\||\\\\|…"), " ")
        // Any run of characters outside word characters, whitespace and the listed Unicode ranges
        // becomes a single space.
        result = result.replace(Regex("[^\\w\\s\\u4e00-\\u9fff\\u0800-\\u4e00\\uac00-\\ud7af\\u3040-\\u30ff\\u31f0-\\u31ff\\u3400-\\u4DBF\\u2000-\\u206F\\u2E00-\\u2E7F\\u0400-\\u04FF\\u0400-\\u04FF]+"), " ")

        val subsToNormal = mapOf('₀' to '0', '₁' to '1', '₂' to '2', '₃' to '3', '₄' to '4', '₅' to '5', '₆' to '6', '₇' to '7', '₈' to '8', '₉' to '9')
        // Subscript digits map to plain digits, while the superscript digits below are dropped
        // outright.
        result = result.map { subsToNormal[it] ?: it }.joinToString("")

        val supsClass = "[\u2070\u00B9\u00B2\u00B3\u2074\u2075\u2076\u2077\u2078\u2079]"
        result = result.replace(Regex(supsClass), "")
        result = result.replace(Regex("['’‘\"“–”]"), "")
        result = result.replace(Regex("—"), " ")
        // Collapsing and trimming come last, so the many space replacements above leave no doubled
        // or edge spaces.
        result = result.replace(Regex("\\s+"), " ").trim()
        return result
    }

    fun isAnswerCorrect(correctTerm: String, userInput: String): Boolean {
        // For example, "<b>Xin chào!</b>" normalizes to "xin chao", which matches a typed "Xin
        // Chao".
        val normalizedCorrect = removeVietnameseTones(
            Html.fromHtml(correctTerm, Html.FROM_HTML_MODE_LEGACY).toString().lowercase()
        ).trim()
        val normalizedUser = removeVietnameseTones(userInput.lowercase()).trim()
        // This is exact equality after normalization, so empty input matches only a term that
        // normalizes to an empty string.
        return normalizedCorrect == normalizedUser
    }
}
