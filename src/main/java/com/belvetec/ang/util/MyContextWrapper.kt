/*
 * wrap copies the context's Configuration instead of changing it, sets a one-locale list, and
 * wraps the result of createConfigurationContext. Only resources read through the returned context
 * use the new locale.
 */
package com.belvetec.ang.util

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/** A context whose resources use the given locale. */
class MyContextWrapper(base: Context) : ContextWrapper(base) {
    companion object {
        fun wrap(context: Context, newLocale: Locale): Context {
            val configuration = Configuration(context.resources.configuration)
            configuration.setLocales(LocaleList(newLocale))
            return MyContextWrapper(context.createConfigurationContext(configuration))
        }
    }
}
