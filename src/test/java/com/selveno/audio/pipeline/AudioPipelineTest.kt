/*
 * Checks one pipeline's signal path end to end: a noise gate that zeroes small values, clamping to
 * configured float limits, and a 10 ms delay line whose contents come out on flush. The same input
 * is run as floats, as 16-bit PCM bytes and through direct ByteBuffers, and each path must match
 * the float result. Each test gets a fresh factory in setUp, which tearDown releases. Further
 * tests cover suppression power, latency mode, reset and calls after release.
 */
package com.selveno.audio.pipeline

import com.selveno.audio.AudioSdkFactory
import com.selveno.audio.AudioSelveNo
import com.selveno.audio.DataTypeConverter
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class AudioPipelineTest {

    private lateinit var factory: AudioSdkFactory

    // 400 Hz stereo: the 10 ms delay line holds 4 x 2 = 8 values.
    private val floatConfig = PipelineConfig(sampleRate = 400, numberOfChannels = 2)
    private val pcmConfig = floatConfig.copy(dataType = InputType.ENCODING_PCM_16BIT)

    /**
     * Ten values make five stereo frames, which is two values more than the delay line holds.
     */
    private val input = floatArrayOf(0.5f, 0.01f, -0.25f, 0.75f, -0.5f, 0.25f, 0.125f, -0.125f, 0.375f, -0.375f)
    // The first 8 values come out of the empty delay line; 0.01 is under the noise floor.
    private val delayed = FloatArray(8) + floatArrayOf(0.5f, 0f)
    /**
     * These last eight inputs stay in the delay line after processing, and they are what a flush
     * returns.
     */
    private val held = floatArrayOf(-0.25f, 0.75f, -0.5f, 0.25f, 0.125f, -0.125f, 0.375f, -0.375f)

    @Before
    fun setUp() {
        factory = AudioSelveNo.getAudioSdkFactory(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        factory.release()
    }

    @Test
    fun floatsAreGatedClampedDelayedAndFlushed() {
        val pipeline = factory.createAudioPipeline(floatConfig.copy(floatPcmMinValue = -0.3f, floatPcmMaxValue = 0.3f))
        // With limits of plus and minus 0.3, the delayed 0.5 clamps to 0.3, while 0.01 is still
        // gated to zero.
        assertArrayEquals(FloatArray(8) + floatArrayOf(0.3f, 0f), pipeline.process(input), 0f)
        // Flushed values are clamped too: 0.75 becomes 0.3, -0.5 becomes -0.3, and 0.375 and
        // -0.375 become 0.3 and -0.3.
        assertArrayEquals(floatArrayOf(-0.25f, 0.3f, -0.3f, 0.25f, 0.125f, -0.125f, 0.3f, -0.3f), pipeline.flushFloats(), 0f)
        // The first flush empties the line, so a second flush has nothing to return.
        assertEquals(0, pipeline.flushFloats().size)
        assertThrows(IllegalArgumentException::class.java) { pipeline.process(ByteArray(4)) }
    }

    @Test
    fun pcmBytesGiveTheFloatPathOutput() {
        val pipeline = factory.createAudioPipeline(pcmConfig)
        assertArrayEquals(DataTypeConverter.floatToByte(delayed), pipeline.process(DataTypeConverter.floatToByte(input)))
        assertArrayEquals(DataTypeConverter.floatToByte(held), pipeline.flushBytes())
        assertThrows(IllegalArgumentException::class.java) { pipeline.process(input) }
    }

    @Test
    fun byteBuffersGiveTheFloatPathOutput() {
        val floatIn = ByteBuffer.allocateDirect(input.size * 4).order(ByteOrder.nativeOrder())
        floatIn.asFloatBuffer().put(input)
        val floatOut = ByteBuffer.allocateDirect(input.size * 4).order(ByteOrder.nativeOrder())
        // Counts are stereo frames of two values each.
        val frames = input.size / 2
        assertEquals(frames, factory.createAudioPipeline(floatConfig).process(floatIn, frames, floatOut, frames))
        val floats = FloatArray(input.size).also { floatOut.asFloatBuffer().get(it) }
        assertArrayEquals(delayed, floats, 0f)

        // The input buffer holds one more frame than this call takes.
        val pcmIn = ByteBuffer.allocateDirect(input.size * 2 + 4).put(DataTypeConverter.floatToByte(input))
        val pcmOut = ByteBuffer.allocateDirect(input.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(frames, factory.createAudioPipeline(pcmConfig).process(pcmIn, frames, pcmOut, frames))
        // Rewinding before reading makes get copy all twenty bytes, wherever process left the
        // position.
        val bytes = ByteArray(input.size * 2).also { pcmOut.rewind(); pcmOut.get(it) }
        assertArrayEquals(DataTypeConverter.floatToByte(delayed), bytes)
    }

    @Test
    fun noiseSuppressionCanBeTurnedOffOrWeakened() {
        // At 100 Hz the delay line holds one value, so each output lags its input by one place.
        val pipeline = factory.createAudioPipeline(PipelineConfig(sampleRate = 100))
        assertTrue(pipeline.isNoiseSuppressionEnabled())
        assertEquals(1.0f, pipeline.getNoiseSuppressionPower(), 0f)

        pipeline.setNoiseSuppressionPower(0.5f)
        assertEquals(0.5f, pipeline.getNoiseSuppressionPower(), 0f)
        // At half power the gated 0.01 comes out as 0.005 instead of zero. The 0.5 passes
        // unchanged after the leading zero from the empty line.
        assertArrayEquals(floatArrayOf(0f, 0.005f, 0.5f), pipeline.process(floatArrayOf(0.01f, 0.5f, 0f)), 0f)

        pipeline.enableNoiseSuppression(false)
        assertFalse(pipeline.isNoiseSuppressionEnabled())
        // With suppression off, the 0 left in the line by the previous call comes out first, and
        // 0.01 passes whole.
        assertArrayEquals(floatArrayOf(0f, 0.01f), pipeline.process(floatArrayOf(0.01f, 0f)), 0f)
    }

    @Test
    fun latencyModeStartsFromTheConfigAndCanBeChanged() {
        val pipeline = factory.createAudioPipeline(floatConfig.copy(latencyMode = LatencyMode.PLAYBACK))
        assertEquals(LatencyMode.PLAYBACK, pipeline.getLatencyMode())
        pipeline.setLatencyMode(LatencyMode.FILE)
        assertEquals(LatencyMode.FILE, pipeline.getLatencyMode())
    }

    @Test
    fun resetEmptiesTheDelayLineAndKeepsSettings() {
        val pipeline = factory.createAudioPipeline(floatConfig)
        pipeline.enableNoiseSuppression(false)
        pipeline.process(input)
        pipeline.reset()
        assertEquals(0, pipeline.flushFloats().size)
        assertFalse(pipeline.isNoiseSuppressionEnabled())
        // After reset the line starts empty again, and with suppression still off, 0.01 is no
        // longer zeroed.
        assertArrayEquals(FloatArray(input.size - 2) + floatArrayOf(0.5f, 0.01f), pipeline.process(input), 0f)
    }

    @Test
    fun releasedPipelineRejectsEveryCall() {
        val pipeline = factory.createAudioPipeline(floatConfig)
        pipeline.release()
        assertThrows(IllegalArgumentException::class.java) { pipeline.process(input) }
        assertThrows(IllegalArgumentException::class.java) { pipeline.flushFloats() }
        // Unlike the factory, a pipeline throws on a second release.
        assertThrows(IllegalArgumentException::class.java) { pipeline.release() }
    }
}
