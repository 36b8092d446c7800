package com.example.ui.util

import android.content.Context
import android.content.SharedPreferences

/**
 * Central Wallpaper Manager — handles Local (Chat) and Global wallpaper storage.
 *
 * Persistence: SharedPreferences (survives restarts).
 * 
 * Priority rules:
 *  1. Chat-level wallpaper takes priority over Global.
 *  2. If neither is set, no custom wallpaper renders (solid color).
 */
object WallpaperManager {

    /**
     * Renaming this file name orphans every stored wallpaper.
     */
    private const val PREF_NAME = "ronova_wallpaper_prefs"

    // Chat-level wallpaper prefix:  chat_wp_url_{chatId} → URL
    private const val PREFIX_CHAT_WALLPAPER = "chat_wp_url_"
    // Chat-level wallpaper ID prefix: chat_wp_id_{chatId} → id
    private const val PREFIX_CHAT_WALLPAPER_ID = "chat_wp_id_"

    // Global wallpaper keys
    private const val KEY_GLOBAL_WALLPAPER = "global_wallpaper_url"
    private const val KEY_GLOBAL_WALLPAPER_ID = "global_wallpaper_id"

    private fun getPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ─────────────────────────────────────────────
    //  Read  — effective wallpaper for a given chat
    // ─────────────────────────────────────────────

    /**
     * Returns the effective wallpaper URL for [chatId].
     * Chat-level > Global > null (no wallpaper).
     */
    fun getEffectiveWallpaper(context: Context, chatId: String): String? {
        val prefs = getPrefs(context)
        // Keys are prefix plus chatId, e.g. chat "42" reads "chat_wp_url_42".
        val chatWp = prefs.getString("$PREFIX_CHAT_WALLPAPER$chatId", null)
        // A blank chat value counts as unset, so the global wallpaper shows through.
        if (!chatWp.isNullOrBlank()) return chatWp
        val globalWp = prefs.getString(KEY_GLOBAL_WALLPAPER, null)
        // Blank global values map to null, so this method never returns an empty URL.
        return if (!globalWp.isNullOrBlank()) globalWp else null
    }

    /** Returns the chat-specific wallpaper URL, or null if not set. */
    fun getChatWallpaper(context: Context, chatId: String): String? =
        getPrefs(context).getString("$PREFIX_CHAT_WALLPAPER$chatId", null)

    /** Returns the global wallpaper URL, or null if not set. */
    fun getGlobalWallpaper(context: Context): String? =
        getPrefs(context).getString(KEY_GLOBAL_WALLPAPER, null)

    // ─────────────────────────────────────────────
    //  Write
    // ─────────────────────────────────────────────

    /** Set wallpaper for a specific chat. */
    fun setChatWallpaper(context: Context, chatId: String, wallpaperUrl: String?, wallpaperId: String? = null) {
        val prefs = getPrefs(context)
        prefs.edit().apply {
            // A null or blank URL clears both the URL and its ID.
            if (wallpaperUrl.isNullOrBlank()) {
                remove("$PREFIX_CHAT_WALLPAPER$chatId")
                remove("$PREFIX_CHAT_WALLPAPER_ID$chatId")
            } else {
                putString("$PREFIX_CHAT_WALLPAPER$chatId", wallpaperUrl)
                // A null ID leaves any ID stored earlier in place.
                if (wallpaperId != null) {
                    putString("$PREFIX_CHAT_WALLPAPER_ID$chatId", wallpaperId)
                }
            }
            // apply() writes to disk in the background; reads in this process see the change at
            // once.
            apply()
        }
    }

    /** Set global wallpaper (applies to all chats unless overridden). */
    fun setGlobalWallpaper(context: Context, wallpaperUrl: String?, wallpaperId: String? = null) {
        val prefs = getPrefs(context)
        prefs.edit().apply {
            if (wallpaperUrl.isNullOrBlank()) {
                remove(KEY_GLOBAL_WALLPAPER)
                remove(KEY_GLOBAL_WALLPAPER_ID)
            } else {
                putString(KEY_GLOBAL_WALLPAPER, wallpaperUrl)
                if (wallpaperId != null) putString(KEY_GLOBAL_WALLPAPER_ID, wallpaperId)
            }
            apply()
        }
    }

    /** Remove chat-level wallpaper (falls back to global or none). */
    fun resetChatWallpaper(context: Context, chatId: String) {
        // A null URL takes the removal branch, dropping both chat keys.
        setChatWallpaper(context, chatId, null, null)
    }

    /** Remove all stored wallpapers, chat-level and global. */
    fun resetAll(context: Context) {
        // clear() drops every key in this file, covering all chats and the global entry.
        getPrefs(context).edit().clear().apply()
    }
}
