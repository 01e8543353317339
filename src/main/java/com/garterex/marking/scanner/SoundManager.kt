/*
 * Plays short sounds looked up by string key through one SoundPool with up to two streams. A sound
 * plays only after its asynchronous load has reported success.
 */
package com.garterex.marking.scanner

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool

class SoundManager(private val context: Context) {

    private val soundPool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    private val soundMap = mutableMapOf<String, Int>()
    /**
     * Filled from the load-complete callback, where status 0 means success. Any other status
     * leaves the id out, so play skips that sound silently.
     */
    private val loadedSounds = mutableSetOf<Int>()

    init {
        soundPool.setOnLoadCompleteListener { _, soundId, status ->
            if (status == 0) {
                loadedSounds.add(soundId)
            }
        }
    }

    fun load(resId: Int, key: String) {
        val id = soundPool.load(context, resId, 1)
        soundMap[key] = id
    }

    fun play(key: String) {
        soundMap[key]?.let {
            if (it in loadedSounds) {
                soundPool.play(it, 1f, 1f, 1, 0, 1f)
            }
        }
    }

    fun release() {
        soundPool.release()
    }
}
