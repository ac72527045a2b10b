package com.selveno.audio.pipeline

/**
 * Defines the input data format for audio processing.
 *
 * @property code Internal code used by native layer.
 */
enum class InputType(internal val code: Int) {
    /** Input data is [FloatArray] */
    ENCODING_PCM_FLOAT(1),

    /** Input data is [ByteArray] */
    ENCODING_PCM_16BIT(2)
}
