package com.selveno.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.ShortBuffer

object DataTypeConverter {


    /**
     * Use this method to convert float audio data into PCM audio data in int16
     * format to reproduce it .
     */
    fun floatToByte(data: FloatArray): ByteArray {
        // Each sample becomes two little-endian bytes. For example, 0.5f becomes 16384 and is
        // stored as 00 40.
        val outputArray = ByteArray(data.size * Short.SIZE_BYTES)
        val shortBuf: ShortBuffer = ByteBuffer.wrap(outputArray).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        for (sample in data) {
            shortBuf.put((sample * 32768).coerceIn(-32768f, 32767f).toInt().toShort())
        }
        return outputArray
    }

    /**
     * Use this method to convert PCM audio data in int16 format into a
     * float format to process it by the SDK.
     */
    fun byteToFloat(data: ByteArray): FloatArray {
        val shortBuf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        // Integer division drops an odd trailing byte. -32768 maps to -1.0f.
        return FloatArray(data.size / Short.SIZE_BYTES) { shortBuf.get().toFloat() / 32768.0f }
    }

    fun byteToFloat(pcm16Data: ByteBuffer, ): ByteBuffer {
        // Each 2-byte input sample becomes one 4-byte float, so the output is twice the input
        // capacity.
        val soundFloats = ByteBuffer.allocateDirect(pcm16Data.capacity() / Short.SIZE_BYTES * Float.SIZE_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        byteToFloat(pcm16Data, soundFloats)
        return soundFloats
    }
    fun byteToFloat(pcm16Data: ByteBuffer, output: ByteBuffer ) {
        // Both buffers are reset so the whole input is converted from position zero. The input's
        // byte order is switched to little-endian.
        pcm16Data.rewind()
        output.clear()
        val shortBuf = pcm16Data.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        while (shortBuf.hasRemaining()) {
            output.putFloat(shortBuf.get().toFloat() / 32768.0f)
        }
    }

    /**
     * Use this method to convert float audio data into PCM audio data in int16
     * format to reproduce it .
     */
    fun floatToByte(floatData: ByteBuffer, outputPcm16Buffer: ByteBuffer) {
        // The float input is read in the byte order it already has. The output's byte order is
        // switched to little-endian, as the 16-bit input is read.
        floatData.rewind()
        outputPcm16Buffer.clear()
        outputPcm16Buffer.order(ByteOrder.LITTLE_ENDIAN)
        while (floatData.hasRemaining()) {
            val sample = floatData.getFloat()
            outputPcm16Buffer.putShort((sample * 32768).coerceIn(-32768f, 32767f).toInt().toShort())
        }
    }
}
