package com.selveno.audio.pipeline

import java.nio.ByteBuffer

/**
 * Audio pipeline that can process audio data through noise suppression and other effects.
 * 
 * Call [release] when done to free native resources.
 */
interface AudioPipeline : Releasable {

    /**
     * Processes audio float data through the pipeline.
     * 
     * @param data Input float audio data
     * @return Processed float audio data
     */
    fun process(data: FloatArray): FloatArray
    
    /**
     * Processes audio byte data through the pipeline.
     * Input is converted to float internally, processed, then converted back to bytes.
     *
     * @param data Input byte audio data
     * @return Processed byte audio data
     */
    fun process(data: ByteArray): ByteArray

    /**
     * Processes audio data from [inputData] buffer into [outputData] buffer.
     *
     * @param inputData Input buffer with audio data
     * @param inputFrameCount Number of frames to read from input buffer
     * @param outputData Output buffer to write processed audio data
     * @param outputFrameCount Number of frames available in [outputData]
     * @return Value reported by the native processing call
     */
    fun process(inputData: ByteBuffer, inputFrameCount: Int, outputData: ByteBuffer, outputFrameCount: Int): Int

    /**
     * Flushes remaining audio frames from the pipeline and returns as float array.
     */
    fun flushFloats(): FloatArray

    /**
     * Flushes remaining audio frames from the pipeline and returns as byte array.
     */
    fun flushBytes(): ByteArray

    /**
     * Enables or disables noise suppression processing.
     */
    fun enableNoiseSuppression(enable: Boolean)

    /**
     * Sets the noise suppression power level.
     * @param power Power level for noise suppression processing
     */
    fun setNoiseSuppressionPower(power: Float)

    /**
     * Gets the current noise suppression power level.
     */
    fun getNoiseSuppressionPower(): Float

    /**
     * Checks if noise suppression is enabled.
     */
    fun isNoiseSuppressionEnabled(): Boolean

    /**
     * Sets the latency mode for the pipeline.
     */
    fun setLatencyMode(mode: LatencyMode)

    /**
     * Gets the current latency mode.
     */
    fun getLatencyMode(): LatencyMode

    /**
     * Resets the pipeline state without releasing resources.
     */
    fun reset()
}
