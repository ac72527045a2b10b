package com.selveno.audio

import com.selveno.audio.pipeline.AudioPipeline
import com.selveno.audio.pipeline.PipelineConfig
import com.selveno.audio.pipeline.Releasable

interface AudioSdkFactory : Releasable {

    /**
     * Must be called before release(). In AudioSDKFactoryImpl, a released factory throws
     * NullPointerException here.
     */
    fun createAudioPipeline(options: PipelineConfig): AudioPipeline

    /**
    * Set license key for current application package name.
    *
    * @param localKey License key for current application package name
    */
    fun auth( localKey: String): LicenseStatus
    /**
     * @param callback callback on auth complete
     */
    fun auth(customerId: String, callback: (LicenseStatus) -> (Unit))

    /**
    * @param url base url for products and licenses api
    * @param callback callback on auth complete
    */
    fun auth(customerId: String, url: String, callback: (LicenseStatus) -> (Unit))
}
