package com.example.ui.util

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer

import androidx.compose.runtime.mutableStateOf

/**
 * Lightweight in-app sound preview player. Holds at most one MediaPlayer at
 * a time. Tapping the same item again stops playback (toggle behaviour).
 *
 * Caller should observe `playingKey` to drive the per-item play/stop icon
 * and call `stop()` from a `DisposableEffect(Unit)` on screen exit so a
 * stale player doesn't keep playing in the background.
 */
class SoundPreviewPlayer(private val ctx: Context) {
    private var player: MediaPlayer? = null
    private val _playingKey = mutableStateOf<String?>(null)
    val playingKey: String? get() = _playingKey.value

    fun toggle(option: SoundOption) {
        // Tapping the playing item again only stops it.
        if (playingKey == option.key) { stop(); return }
        // Stopping first keeps at most one MediaPlayer alive.
        stop()
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val mp = MediaPlayer.create(ctx, option.rawRes, attrs, 0)
            // create returns null when the resource cannot be prepared; playback then stays idle.
            if (mp != null) {
                mp.setOnCompletionListener { stop() }
                mp.start()
                player = mp
                _playingKey.value = option.key
            } else {
                player = null
                _playingKey.value = null
            }
        } catch (e: Exception) {
            // Any exception leaves playback idle with no key set.
            stop()
        }
    }

    fun stop() {
        // Errors here are swallowed so the reset below always runs.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        player = null
        _playingKey.value = null
    }
}
