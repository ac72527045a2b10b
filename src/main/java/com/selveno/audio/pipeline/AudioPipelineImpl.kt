/*
 * Wraps a native pipeline handle and forwards each call to a JNI function, after a `require` check
 * that throws IllegalArgumentException once the handle has been released. For 16-bit PCM, samples
 * are converted to floats with DataTypeConverter before native processing and back to bytes
 * afterwards. The ByteBuffer path keeps two direct little-endian scratch buffers across calls and
 * replaces them with larger ones when a call needs more room. Calling `release` clears the handle,
 * so it must be the last call on an instance.
 */
package com.selveno.audio.pipeline

import com.selveno.audio.DataTypeConverter
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A null `nativeInstance` marks the pipeline as released; every method checks it before using the
 * handle.
 */
internal class AudioPipelineImpl internal constructor(
    private var nativeInstance: Long?,
    private val config: PipelineConfig
) : AudioPipeline {

    /**
     * These are used only by the 16-bit ByteBuffer path. Both are always assigned together with
     * the same capacity, and they are never shrunk.
     */
    private var inputFloatBuffer: ByteBuffer? = null
    private var outputFloatBuffer: ByteBuffer? = null

    override fun enableNoiseSuppression(enable: Boolean) {
        require(nativeInstance != null) { "Not available after release() call" }
        nativeEnableNoiseSuppression(nativeInstance!!, enable)
    }

    override fun isNoiseSuppressionEnabled(): Boolean {
        require(nativeInstance != null) { "Not available after release() call" }
        return nativeIsNoiseSuppressionEnabled(nativeInstance!!)
    }

    override fun getNoiseSuppressionPower(): Float {
        require(nativeInstance != null) { "Not available after release() call" }
        return nativeGetNoiseSuppressionPower(nativeInstance!!)
    }

    override fun setNoiseSuppressionPower(power: Float) {
        require(nativeInstance != null) { "Not available after release() call" }
        nativeSetNoiseSuppressionPower(nativeInstance!!, power)
    }

    override fun getLatencyMode(): LatencyMode {
        require(nativeInstance != null) { "Not available after release() call" }

        // `fromInt` uses `first`, so a code from native that matches no LatencyMode throws
        // NoSuchElementException.
        return LatencyMode.fromInt(
            nativeGetLatencyMode(nativeInstance!!)
        )
    }

    override fun setLatencyMode(mode: LatencyMode) {
        require(nativeInstance != null) { "Not available after release() call" }
        nativeSetLatencyMode(nativeInstance!!, mode.code)
    }

    /**
     * Method process data with input and output data as [FloatArray]
     * Throws if [PipelineConfig.dataType] does not equal [InputType.ENCODING_PCM_FLOAT].
     */
    override fun process(data: FloatArray): FloatArray {
        require(nativeInstance != null) { "Not available after release() call" }
        require(config.dataType == InputType.ENCODING_PCM_FLOAT) {
            "InputType.${InputType.ENCODING_PCM_FLOAT} required"
        }
        // The input size is passed as both the input and the output sample count, so native is
        // asked for as many samples as it receives.
        return nativeProcessArray(nativeInstance!!, data, data.size, data.size)
    }

    /**
     * Method process data with input and output data as [ByteArray].
     * Data is expected to be in bytes and is converted to floats.
     *
     * Throws if [PipelineConfig.dataType] does not equal [InputType.ENCODING_PCM_16BIT].
     */
    override fun process(data: ByteArray): ByteArray {
        require(nativeInstance != null) { "Not available after release() call" }
        require(config.dataType == InputType.ENCODING_PCM_16BIT) {
            "InputType.${InputType.ENCODING_PCM_16BIT} required"
        }

        val floatData = DataTypeConverter.byteToFloat(data)
        // The converted float count is used for both counts here as well, so the sample count is
        // the same on both sides of the native call.
        val outputArray = nativeProcessArray(nativeInstance!!, floatData, floatData.size, floatData.size)

        return DataTypeConverter.floatToByte(outputArray)
    }

    /**
     * Method process data with input and output data as [ByteBuffer]
     * For [InputType.ENCODING_PCM_16BIT] the data is converted to float buffers (4 bytes per value)
     * before native processing and converted back afterwards.
     */
    override fun process(
        inputData: ByteBuffer,
        inputFrameCount: Int,
        outputData: ByteBuffer,
        outputFrameCount: Int
    ): Int {
        require(nativeInstance != null) { "Not available after release() call" }
        // Any other data type sends the caller's buffers straight to native without conversion.
        if (config.dataType == InputType.ENCODING_PCM_16BIT) {
            // Four bytes per float for each channel of each frame, so 480 mono frames need 1920 bytes.
            val floatCapacity = inputFrameCount * config.numberOfChannels * Float.SIZE_BYTES

            // Allocate on first use, or grow when the current buffers are too small
            if (inputFloatBuffer != null) {
                // Only the input buffer's capacity is checked, because the output buffer always
                // has the same capacity. Replacing both buffers drops old contents, which is
                // harmless because each call rewrites them.
                if (inputFloatBuffer!!.capacity() < floatCapacity) {
                    inputFloatBuffer  = ByteBuffer.allocateDirect(floatCapacity).order(ByteOrder.LITTLE_ENDIAN)
                    outputFloatBuffer = ByteBuffer.allocateDirect(floatCapacity).order(ByteOrder.LITTLE_ENDIAN)
                }
            } else {
                inputFloatBuffer  = ByteBuffer.allocateDirect(floatCapacity).order(ByteOrder.LITTLE_ENDIAN)
                outputFloatBuffer = ByteBuffer.allocateDirect(floatCapacity).order(ByteOrder.LITTLE_ENDIAN)
            }

            val inputBuf  = inputFloatBuffer!!
            val outputBuf = outputFloatBuffer!!

            // Only this call's frames are converted, even when the caller's buffer holds more.
            val frameData = inputData.duplicate()
            // The byte limit is samples × 2, the size of 16-bit data: for 480 mono frames, 1920 /
            // 4 × 2 = 960 bytes. `minOf` keeps the caller's limit when it is smaller. The
            // duplicate has its own position and limit, so the caller's buffer is not changed.
            frameData.limit(minOf(frameData.limit(), floatCapacity / Float.SIZE_BYTES * Short.SIZE_BYTES))
            DataTypeConverter.byteToFloat(frameData, inputBuf)

            // Rewinding sets the position back to zero, so native reads the converted floats from
            // the start.
            inputBuf.rewind()
            outputBuf.clear()
            // The limit keeps a larger buffer from an earlier call to only this call's size. For
            // example, with capacity 3840 left from a 960-frame call, a 480-frame call exposes
            // only 1920 bytes.
            outputBuf.limit(floatCapacity)

            val writtenFrames = nativeProcess(
                nativeInstance!!,
                inputBuf,
                inputFrameCount,
                outputBuf,
                outputFrameCount
            )

            // Native output floats are written back into the caller's buffer as 16-bit bytes, and
            // the native return value is passed on unchanged.
            DataTypeConverter.floatToByte(outputBuf, outputData)

            return writtenFrames
        } else {
            return nativeProcess(
                nativeInstance!!,
                inputData,
                inputFrameCount,
                outputData,
                outputFrameCount
            )
        }
    }

    override fun flushFloats(): FloatArray {
        require(nativeInstance != null) { "Not available after release() call" }
        return nativeFlush(nativeInstance!!)
    }

    override fun flushBytes(): ByteArray {
        require(nativeInstance != null) { "Not available after release() call" }
        val floatArray = nativeFlush(nativeInstance!!)
        // This converts to bytes whatever the configured data type is.
        return DataTypeConverter.floatToByte(floatArray)
    }

    override fun reset() {
        require(nativeInstance != null) { "Not available after release() call" }
        nativeReset(nativeInstance!!)
    }

    override fun release() {
        // A second `release` call fails here instead of passing a freed handle to native code.
        require(nativeInstance != null) { "Pipeline already released." }
        nativeRelease(nativeInstance!!)
        // Clearing the handle after the native release makes every later call fail in its
        // `require` check.
        nativeInstance = null
    }

    /**
     * Implemented in native code. `instance` is the handle held in `nativeInstance`.
     */
    private external fun nativeProcess(
        instance: Long,
        inputData: ByteBuffer,
        inputFrameCount: Int,
        outputData: ByteBuffer,
        outputFrameCount: Int
    ): Int

    /**
     * `isCopy` is left at its default in every call in this class.
     */
    private external fun nativeProcessArray(
        instance: Long,
        data: FloatArray,
        inputSamples: Int,
        outputSamples: Int,
        isCopy: Boolean = true
    ): FloatArray

    private external fun nativeEnableNoiseSuppression(instance: Long, enable: Boolean)

    private external fun nativeSetNoiseSuppressionPower(instance: Long, power: Float)

    private external fun nativeGetNoiseSuppressionPower(instance: Long): Float

    private external fun nativeIsNoiseSuppressionEnabled(instance: Long): Boolean

    private external fun nativeRelease(instance: Long)

    private external fun nativeFlush(instance: Long): FloatArray

    private external fun nativeGetLatencyMode(instance: Long): Int

    private external fun nativeSetLatencyMode(instance: Long, latencyMode: Int)

    private external fun nativeReset(instance: Long)

}
