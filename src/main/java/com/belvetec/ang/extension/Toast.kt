/*
 * Context extensions that show a Toasty toast in its normal, success or error style; the Int
 * overloads take a string resource id, the CharSequence ones the text itself.
 */
package com.belvetec.ang.extension

import android.content.Context
import es.dmoral.toasty.Toasty

fun Context.toast(message: Int) {
    Toasty.normal(this, message).show()
}

fun Context.toast(message: CharSequence) {
    Toasty.normal(this, message).show()
}

fun Context.toastSuccess(message: Int) {
    Toasty.success(this, message).show()
}

fun Context.toastSuccess(message: CharSequence) {
    Toasty.success(this, message).show()
}

fun Context.toastError(message: CharSequence) {
    Toasty.error(this, message).show()
}
