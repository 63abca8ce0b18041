/*
 * Holds a user's profile as immutable values; googleLinked defaults to false, balanceRub to null.
 */
package com.belvetec.ang.auth

data class MobileUser(
    val userId: Long?,
    val webUserId: Long?,
    val username: String,
    val email: String,
    val telegramLinked: Boolean,
    val telegramId: Long?,
    val googleLinked: Boolean = false,
    val balanceRub: Double? = null
)
