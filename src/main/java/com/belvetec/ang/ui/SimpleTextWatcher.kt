/*
 * Adapts TextWatcher to one callback with no arguments: the before and on hooks do nothing, so the
 * listener gets no text and has to read the field itself.
 */
package com.belvetec.ang.ui

import android.text.Editable
import android.text.TextWatcher

/** Calls [onChanged] after each change of the text. */
class SimpleTextWatcher(private val onChanged: () -> Unit) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        onChanged()
    }
}
