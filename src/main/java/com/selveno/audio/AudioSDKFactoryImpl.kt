/*
 * Wraps a native SDK factory handle, building native audio pipelines from bundled model assets and
 * running license checks through it. createAudioPipeline reads three assets into byte arrays and
 * passes them, with the config's fields, to the native side, then wraps the returned handle in
 * AudioPipelineImpl. The two remote auth overloads run on a single worker thread and store the
 * decoded status in licenseStatus before invoking the callback. The local-key overload runs on the
 * caller's thread. Pipeline creation and every auth call need the handle to be set; release clears
 * it and shuts the executor down, so later calls throw.
 */
package com.selveno.audio

import android.content.Context
import com.selveno.audio.pipeline.AudioPipeline
import com.selveno.audio.pipeline.AudioPipelineImpl
import com.selveno.audio.pipeline.PipelineConfig
import java.util.UUID
import java.util.concurrent.Executors

internal class AudioSDKFactoryImpl(
    private val context: Context,
    private var nativeInstance: Long?
) : AudioSdkFactory {

    /**
     * Starts as INACTIVE and is overwritten by each auth result, inside the native callback for
     * the remote overloads.
     */
    internal var licenseStatus: LicenseStatus = LicenseStatus.INACTIVE
    private val preferences: PreferencesStore = PreferencesStore(context)
    /**
     * Has a single thread, so remote auth requests run one at a time in the order they were
     * submitted.
     */
    private val networkExecutor = Executors.newSingleThreadExecutor()

    override fun createAudioPipeline(options: PipelineConfig): AudioPipeline {
        // A null handle, either before initialization or after release, reaches the elvis branch
        // and throws NullPointerException.
        nativeInstance?.let { instance ->
            // Model data bundled in the assets is handed to the native pipeline
            val decx = context.assets.open("model_a")
            val encx = context.assets.open("model_b")
            val erbDecx = context.assets.open("model_c")

            // Each array is sized from available(), which is the byte count the asset stream
            // reports right after it is opened.
            val decxBytes = ByteArray(decx.available())
            val encxBytes = ByteArray(encx.available())
            val erbDecxBytes = ByteArray(erbDecx.available())

            decx.read(decxBytes)
            encx.read(encxBytes)
            erbDecx.read(erbDecxBytes)
            decx.close()
            encx.close()
            erbDecx.close()

            // The new native pipeline handle and the same options object go to the Kotlin wrapper.
            return AudioPipelineImpl(
                nativeInstance = createNativePipeline(
                    instance,
                    options.sampleRate,
                    options.numberOfChannels,
                    options.dataType.code,
                    options.latencyMode.code,
                    options.floatPcmMinValue,
                    options.floatPcmMaxValue,
                    decxBytes,
                    encxBytes,
                    erbDecxBytes
                ),
                options
            )
        } ?: throw NullPointerException("Audio SDK factory instance is not initialized.")
    }

    override fun release() {
        // The native factory is freed here, and the handle is then nulled, so a second release
        // skips the native call.
        nativeInstance?.let(::releaseNativeSdkFactory)
        nativeInstance = null
        networkExecutor.shutdown()
    }

    /**
     * Works like the url overload but passes an empty string as the url.
     */
    override fun auth(customerId: String, callback: (LicenseStatus) -> (Unit)) {
        if (nativeInstance != null) {
            networkExecutor.execute {
                // The user id is read or created on the worker thread, which keeps the preferences
                // access off the caller's thread.
                nativeAuth(nativeInstance!!, customerId, provideUserIDForAuth(), "") { statusCode ->
                    licenseStatus = LicenseStatus.fromInt(statusCode)
                    callback(licenseStatus)
                }
            }
        } else {
            throw IllegalArgumentException("Audio SDK factory instance is not initialized.")
        }
    }

    override fun auth(customerId: String, url: String, callback: (LicenseStatus) -> (Unit)) {
        if (nativeInstance != null) {
            networkExecutor.execute {
                nativeAuth(nativeInstance!!, customerId, provideUserIDForAuth(), url) { statusCode ->
                    licenseStatus = LicenseStatus.fromInt(statusCode)
                    callback(licenseStatus)
                }
            }
        } else {
            throw IllegalArgumentException("Audio SDK factory instance is not initialized.")
        }
    }

    /**
     * Runs synchronously and returns the same status it stores in licenseStatus.
     */
    override fun auth(localKey: String): LicenseStatus {
        return if (nativeInstance != null) {
            val statusCode = nativeLocalAuth(nativeInstance!!, localKey)
            licenseStatus = LicenseStatus.fromInt(statusCode)
            licenseStatus
        } else {
            throw IllegalArgumentException("Audio SDK factory instance is not initialized.")
        }
    }


    // Generates a random user id on first use and keeps it in the preferences
    private fun provideUserIDForAuth(): String {
        // loadValue yields an empty string for a missing key, so an empty value means no id has
        // been stored yet.
        var userId = preferences.loadValue(USER_ID)
        if (userId.isEmpty()) {
            userId = UUID.randomUUID().toString()
            // Later calls read the stored id back, so the same id is reused after the first call.
            preferences.saveValue(USER_ID, userId)
        }
        return userId
    }

    /**
     * Receives the config's enums as their integer codes, along with the float PCM range and the
     * three model byte arrays, and returns the native pipeline handle.
     */
    private external fun createNativePipeline(
        nativeFactory: Long,
        sampleRate: Int,
        numOfChannels: Int,
        inputType: Int,
        latencyMode: Int,
        floatMinValue: Float,
        floatMaxValue: Float,
        decxBytes: ByteArray,
        encxBytes: ByteArray,
        erbDecxBytes: ByteArray
    ): Long

    private external fun releaseNativeSdkFactory(nativeInstance: Long)

    private external fun nativeAuth(nativeInstance: Long, customerId: String, userId: String, url: String, callback: (Int) -> (Unit))

    private external fun nativeLocalAuth(nativeInstance: Long, localKey: String): Int

    companion object {
        /**
         * This is the preferences key under which the generated user id is kept.
         */
        private const val USER_ID = "user_id"
    }
}
