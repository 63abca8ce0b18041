/*
 * Wheel segment with a category plus a nullable amount, discount percent and day count.
 */
package com.belvetec.ang.auth

data class WheelDialSegment(
    val category: String,
    val amount: Double?,
    val discountPercent: Double?,
    val days: Int?
)
