/*
 * Maps native integer codes to license statuses; fromInt throws NoSuchElementException for any
 * code other than 0–3.
 */
package com.selveno.audio

enum class LicenseStatus(internal val code: Int) {
    ACTIVE(0),
    INACTIVE(1),
    EXPIRED(2),
    ERROR(3);

    companion object {
        internal fun fromInt(value: Int) = values().first { it.code == value }
    }
}
