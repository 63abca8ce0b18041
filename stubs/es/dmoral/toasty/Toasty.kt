// Stand-in for the Toasty library (not served): its called members show a plain android.widget.Toast.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

/**
 * Here success and error give the same plain Toast as normal, unlike Toasty, which tints those
 * toasts and adds an icon.
 */
object Toasty {
    private var gravity: Int? = null
    private var xOffset = 0
    private var yOffset = 0

    @JvmStatic
    fun normal(context: Context, message: CharSequence): Toast = make(context, message)

    @JvmStatic
    fun normal(context: Context, message: Int): Toast = make(context, context.getString(message))

    @JvmStatic
    fun success(context: Context, message: CharSequence): Toast = make(context, message)

    @JvmStatic
    fun success(context: Context, message: Int): Toast = make(context, context.getString(message))

    @JvmStatic
    fun error(context: Context, message: CharSequence): Toast = make(context, message)

    private fun make(context: Context, message: CharSequence): Toast =
        Toast.makeText(context, message, Toast.LENGTH_SHORT).apply {
            Toasty.gravity?.let { setGravity(it, xOffset, yOffset) }
        }

    /** Settings for every toast made after [apply]. */
    class Config private constructor() {
        private var gravity: Int? = null
        private var xOffset = 0
        private var yOffset = 0

        fun setGravity(gravity: Int, xOffset: Int, yOffset: Int): Config {
            this.gravity = gravity
            this.xOffset = xOffset
            this.yOffset = yOffset
            return this
        }

        fun apply() {
            Toasty.gravity = gravity
            Toasty.xOffset = xOffset
            Toasty.yOffset = yOffset
        }

        companion object {
            @JvmStatic
            fun getInstance(): Config = Config()
        }
    }
}
