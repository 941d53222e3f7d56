package com.zalmeno.access.utils

private val urlPattern = Regex("(https?://|www\\.)\\S+", RegexOption.IGNORE_CASE)
private val quotePattern = Regex("[\"\u201C\u201D]")

/**
 * Drops every web address from the text.
 */
fun removeURL(text: String): String = text.replace(urlPattern, "").trim()

/**
 * Drops the double quotes, straight or curly, from the text.
 */
fun removeQuotes(text: String): String = text.replace(quotePattern, "").trim()

/**
 * The characters of second that are not matched, in order, by the characters of first. For
 * example "Hi" and "\"Hi\" www.a.b" give "\"\" www.a.b".
 */
fun stringDifference(first: String, second: String): String {
    var index = 0
    val removed = StringBuilder()
    for (char in second) {
        if (index < first.length && first[index] == char) index++ else removed.append(char)
    }
    return removed.toString().trim()
}
