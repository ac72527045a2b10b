/*
 * Exercises the SDK factory under Robolectric: creating and running a pipeline, releasing the
 * factory, and the three license-check forms. The local key form answers directly, while the two
 * online forms answer through a callback that the test waits for with a latch. The online test
 * also reads the app's shared preferences to check that a stored user id is created once and then
 * reused.
 */
package com.selveno.audio

import android.content.Context
import com.selveno.audio.pipeline.PipelineConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioSdkFactoryTest {

    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun factoryCreatesPipelinesUntilReleased() {
        assertEquals("1.9.1.116235", AudioSelveNo.versionName)
        val factory = AudioSelveNo.getAudioSdkFactory(context)
        val pipeline = factory.createAudioPipeline(PipelineConfig())
        // With the default config, 480 input samples give exactly 480 output samples, so the
        // output length matches the input length here.
        assertEquals(480, pipeline.process(FloatArray(480) { 0.5f }).size)
        pipeline.release()

        factory.release()
        // A second factory release is tolerated without throwing.
        factory.release()
        assertThrows(NullPointerException::class.java) { factory.createAudioPipeline(PipelineConfig()) }
        assertThrows(IllegalArgumentException::class.java) { factory.auth("key") }
        assertThrows(IllegalArgumentException::class.java) { factory.auth("customer") { } }
        assertThrows(IllegalArgumentException::class.java) { factory.auth("customer", "url") { } }
    }

    @Test
    fun localKeyIsRefused() {
        val factory = AudioSelveNo.getAudioSdkFactory(context)
        assertEquals(LicenseStatus.INACTIVE, factory.auth("any-key"))
        factory.release()
    }

    @Test
    fun onlineAuthAnswersInactiveInTheBackgroundAndKeepsTheUserId() {
        val factory = AudioSelveNo.getAudioSdkFactory(context)
        val preferences = context.getSharedPreferences("3a0a4f46-cf91-4784-a874", Context.MODE_PRIVATE)
        val caller = Thread.currentThread()

        // Runs one callback-style auth and asserts that it reports INACTIVE on a thread other than
        // the caller's. It fails if no answer arrives within five seconds.
        fun check(auth: ((LicenseStatus) -> Unit) -> Unit) {
            val answered = CountDownLatch(1)
            auth { status ->
                assertEquals(LicenseStatus.INACTIVE, status)
                assertNotEquals(caller, Thread.currentThread())
                answered.countDown()
            }
            assertTrue(answered.await(5, TimeUnit.SECONDS))
        }

        check { factory.auth("customer", it) }
        // The first online check must have stored a non-empty user id.
        val userId = preferences.getString("user_id", "")!!
        assertTrue(userId.isNotEmpty())
        check { factory.auth("customer", "http://localhost:1", it) }
        // The call with an explicit URL must leave that stored id unchanged.
        assertEquals(userId, preferences.getString("user_id", ""))
        factory.release()
    }
}
