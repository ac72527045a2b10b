package com.selveno.audio

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DataTypeConverterTest {

    @Test
    fun arraysConvertBothWays() {
        val bytes = DataTypeConverter.floatToByte(floatArrayOf(0.5f, -1.0f))
        assertArrayEquals(byteArrayOf(0x00, 0x40, 0x00, 0x80.toByte()), bytes)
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

        val back = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
        DataTypeConverter.floatToByte(floats, back)
        assertArrayEquals(byteArrayOf(0x00, 0x40, 0x00, 0xC0.toByte()), back.array())
    }
}
