/*
 * Pairs an integer code with its body as an org.json JSONObject.
 */
package com.belvetec.ang.auth

import org.json.JSONObject

data class ApiResponse(
    val code: Int,
    val json: JSONObject
)
