package com.belvetec.ang.auth

/**
 * The wheel as the server reports it; nextSpinAtEpochMillis and pendingPrize may be absent.
 */
data class WheelStatus(
    val canSpin: Boolean,
    val nextSpinAtEpochMillis: Long?,
    val pendingPrize: WheelPrize?,
    val segments: List<WheelDialSegment>,
    val reminderEnabled: Boolean
)
