package org.ralvavia.gazecomm.core

/**
 * Kana rows, menu words and the two-item paging of the 2×2 grid (the bottom row is back and next).
 */
object JpKeyboard {
    data class Group(val label: String, val chars: List<String>)

    private fun group(label: String, chars: String) = Group(label, chars.map { it.toString() })

    val GROUPS = listOf(
        group("あ行", "あいうえお"),
        group("か行", "かきくけこ"),
        group("さ行", "さしすせそ"),
        group("た行", "たちつてと"),
        group("な行", "なにぬねの"),
        group("は行", "はひふへほ"),
        group("ま行", "まみむめも"),
        group("や行", "やゆよ"),
        group("ら行", "らりるれろ"),
        group("わ行", "わをん"),
        group("小文字", "ぁぃぅぇぉっゃゅょ"),
    )

    val MENU_ITEMS = listOf(
        "削除", "←", "→", "濁点", "半濁点", "全文読上", "全消去", "空白",
        "、", "。", "ー", "定型文", "LINE送信", "TV連携", "緊急呼出",
    )

    private const val PAGE_SIZE = 2

    fun <T> page(items: List<T>, page: Int): List<T> = items.drop(page * PAGE_SIZE).take(PAGE_SIZE)

    fun totalPages(count: Int): Int = maxOf(1, (count + PAGE_SIZE - 1) / PAGE_SIZE)

    private fun marks(from: String, to: String) = from.indices.associate { from[it].toString() to to[it].toString() }

    val DAKUTEN_MAP = marks("かきくけこさしすせそたちつてとはひふへほう", "がぎぐげござじずぜぞだぢづでどばびぶべぼゔ")

    val HANDAKUTEN_MAP = marks("はひふへほ", "ぱぴぷぺぽ")
}
