package com.selveno.audio.pipeline

/**
 * AudioPipeline extends this, and its implementation rejects every call after release, including a
 * second release.
 */
interface Releasable {
    /**
     * Releases native resources associated with this instance.
     * Must be called when the instance is no longer needed.
     */
    fun release()
}
