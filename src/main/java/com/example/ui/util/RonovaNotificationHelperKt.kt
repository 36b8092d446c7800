@file:JvmName("RonovaNotificationHelperKt")

package com.example.ui.util

/**
 * Whoever writes and whoever reads the reply text must use this same key.
 */
const val KEY_TEXT_REPLY = "key_text_reply"
