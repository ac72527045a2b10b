package com.selveno.audio.pipeline

/**
 * Latency to set in pipeline processing
 *
 * @property code Internal code used by native layer.
 */
enum class LatencyMode(internal val code: Int) {
    FILE(0),

    STREAMING(1),

    PLAYBACK(2);

    companion object {
        /**
         * Throws NoSuchElementException when no constant has the given code.
         */
        fun fromInt(value: Int): LatencyMode = values().first { it.code == value }
    }
}
