/*
 * Loads the native library, then wraps a fresh native factory handle in AudioSDKFactoryImpl.
 */
package com.selveno.audio

import android.content.Context

object AudioSelveNo {
    
    val versionName: String
        get() = "1.9.1.116235"

    fun getAudioSdkFactory(context: Context): AudioSdkFactory {
        // Must run before getNativeSdkFactory, which is implemented in this library.
        System.loadLibrary(NATIVE_SDK_LIB_NAME)
        return AudioSDKFactoryImpl(context, getNativeSdkFactory())
    }

    private external fun getNativeSdkFactory(): Long
    private const val NATIVE_SDK_LIB_NAME = "audio-sdk-android"
}
