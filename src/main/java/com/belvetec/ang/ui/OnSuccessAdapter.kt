/*
 * Wraps a Kotlin lambda as a Play services success listener, passing each result straight to it.
 */
package com.belvetec.ang.ui

import com.google.android.gms.tasks.OnSuccessListener

private class OnSuccessAdapter(
    private val block: (Any?) -> Unit
) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) {
        block(result)
    }
}
