package com.selveno.audio.pipeline

/**
 * Configuration for audio pipeline initialization.
 *
 * @property sampleRate Audio sample rate in Hz. Default: 48000
 * @property numberOfChannels Number of audio channels (1=Mono, 2=Stereo). Default: 1
 * @property dataType Input data format. Default: [InputType.ENCODING_PCM_FLOAT]
 * @property latencyMode Pipeline latency mode. Default: [LatencyMode.STREAMING]
 * @property floatPcmMinValue Minimum normalized float value. Default: -1.0
 * @property floatPcmMaxValue Maximum normalized float value. Default: 1.0
 */
data class PipelineConfig(
    val sampleRate: Int                 = 48000,
    val numberOfChannels: Int           = 1,
    val dataType: InputType             = InputType.ENCODING_PCM_FLOAT,
    val latencyMode: LatencyMode        = LatencyMode.STREAMING,
    val floatPcmMinValue: Float         = -1.0f,
    val floatPcmMaxValue: Float         = 1.0f,
)
