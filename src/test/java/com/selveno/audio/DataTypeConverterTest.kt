package com.selveno.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer

class DataTypeConverterTest {

    @Test
    fun arraysConvertBothWays() {
        val bytes = DataTypeConverter.floatToByte(floatArrayOf(0.5f, -1.0f))
        assertArrayEquals(byteArrayOf(0x00, 0x40, 0x00, 0x80.toByte()), bytes)
        // Full scale and beyond clamp to the 16-bit range.
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x7F, 0x00, 0x80.toByte()), DataTypeConverter.floatToByte(floatArrayOf(1.0f, -1.5f)))
        // The odd trailing byte is dropped.
        assertArrayEquals(floatArrayOf(0.5f, -1.0f), DataTypeConverter.byteToFloat(bytes + 0x7F), 0f)
    }

    @Test
    fun byteBuffersConvertBothWays() {
        val pcm = ByteBuffer.allocateDirect(4).put(byteArrayOf(0x00, 0x40, 0x00, 0xC0.toByte()))
        val floats = DataTypeConverter.byteToFloat(pcm)
        assertEquals(8, floats.capacity())
        assertEquals(0.5f, floats.getFloat(0), 0f)
        assertEquals(-0.5f, floats.getFloat(4), 0f)

        // The output is written little-endian whatever order it had, and full scale clamps.
        val back = ByteBuffer.allocate(4)
        DataTypeConverter.floatToByte(floats, back)
        assertArrayEquals(byteArrayOf(0x00, 0x40, 0x00, 0xC0.toByte()), back.array())
        DataTypeConverter.floatToByte(floats.putFloat(0, 1.0f), back)
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0x7F, 0x00, 0xC0.toByte()), back.array())
    }
}
