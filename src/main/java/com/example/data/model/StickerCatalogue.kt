/*
 * Holds a fixed, in-memory catalogue of 37 stickers, each with an id, a label and a remote image
 * URL, plus two lookups that turn a stored sticker reference into an item or a URL. getById
 * accepts either a catalogue id or a catalogue URL and returns the whole item. getUrlById returns
 * any http or https string as it is and otherwise maps a catalogue id to its URL. Neither method
 * changes state, and both treat null or blank input as no match.
 */
package com.example.data.model

/**
 * As a Kotlin object it has a single instance, so the list below is built once, on first access,
 * and shared by every caller.
 */
object StickerCatalogue {
    /**
     * Each id follows the "sticker_NN" pattern and appears once. The lookups scan with find, which
     * returns the first match, so adding an entry with a repeated id or URL would make the later
     * entry unreachable by that key.
     */
    val items: List<StickerItem> = listOf(
        StickerItem(id = "sticker_01", label = "Sticker 01", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled12_20261027191329.png"),
        StickerItem(id = "sticker_02", label = "Sticker 02", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190939.png"),
        StickerItem(id = "sticker_03", label = "Sticker 03", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190844.png"),
        StickerItem(id = "sticker_04", label = "Sticker 04", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190757.png"),
        StickerItem(id = "sticker_05", label = "Sticker 05", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190655.png"),
        StickerItem(id = "sticker_06", label = "Sticker 06", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190559.png"),
        StickerItem(id = "sticker_07", label = "Sticker 07", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190436.png"),
        StickerItem(id = "sticker_08", label = "Sticker 08", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190341.png"),
        StickerItem(id = "sticker_09", label = "Sticker 09", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190152.png"),
        StickerItem(id = "sticker_10", label = "Sticker 10", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027190043.png"),
        StickerItem(id = "sticker_11", label = "Sticker 11", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185933.png"),
        StickerItem(id = "sticker_12", label = "Sticker 12", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185844.png"),
        StickerItem(id = "sticker_13", label = "Sticker 13", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185806.png"),
        StickerItem(id = "sticker_14", label = "Sticker 14", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185605.png"),
        StickerItem(id = "sticker_15", label = "Sticker 15", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185716.png"),
        StickerItem(id = "sticker_16", label = "Sticker 16", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185503.png"),
        StickerItem(id = "sticker_17", label = "Sticker 17", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185344.png"),
        StickerItem(id = "sticker_18", label = "Sticker 18", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185238.png"),
        StickerItem(id = "sticker_19", label = "Sticker 19", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185128.png"),
        StickerItem(id = "sticker_20", label = "Sticker 20", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027185012.png"),
        StickerItem(id = "sticker_21", label = "Sticker 21", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180334.png"),
        StickerItem(id = "sticker_22", label = "Sticker 22", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180244.png"),
        StickerItem(id = "sticker_23", label = "Sticker 23", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180310.png"),
        StickerItem(id = "sticker_24", label = "Sticker 24", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180217.png"),
        StickerItem(id = "sticker_25", label = "Sticker 25", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180149.png"),
        StickerItem(id = "sticker_26", label = "Sticker 26", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180118.png"),
        StickerItem(id = "sticker_27", label = "Sticker 27", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180054.png"),
        StickerItem(id = "sticker_28", label = "Sticker 28", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180010.png"),
        StickerItem(id = "sticker_29", label = "Sticker 29", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027180031.png"),
        StickerItem(id = "sticker_30", label = "Sticker 30", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175948.png"),
        StickerItem(id = "sticker_31", label = "Sticker 31", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175927.png"),
        StickerItem(id = "sticker_32", label = "Sticker 32", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175853.png"),
        StickerItem(id = "sticker_33", label = "Sticker 33", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175830.png"),
        StickerItem(id = "sticker_34", label = "Sticker 34", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175810.png"),
        StickerItem(id = "sticker_35", label = "Sticker 35", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175744.png"),
        StickerItem(id = "sticker_36", label = "Sticker 36", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175649.png"),
        StickerItem(id = "sticker_37", label = "Sticker 37", url = "https://stickers.example/wp-content/uploads/2026/10/Untitled11_20261027175716.png")
    )

    /**
     * Takes either form of reference, so "sticker_05" and that sticker's full URL both return the
     * fifth entry. Null, empty or whitespace-only input returns null before any scan.
     */
    fun getById(id: String?): StickerItem? {
        if (id.isNullOrBlank()) return null
        // This is a linear scan over the list, returning the first entry whose id or URL equals
        // the input, or null when none does. The comparison is exact and case-sensitive.
        return items.find { it.id == id || it.url == id }
    }

    /**
     * Resolves a reference to something an image loader can fetch. Null, empty or whitespace-only
     * input returns null.
     */
    fun getUrlById(idOrRef: String?): String? {
        if (idOrRef.isNullOrBlank()) return null
        if (idOrRef.startsWith("http://") || idOrRef.startsWith("https://")) return idOrRef
        // Unlike getById, only ids are matched here. An unknown id such as "sticker_99" gives
        // null.
        return items.find { it.id == idOrRef }?.url
    }
}
