// Stand-in for DivKit's view wrapper that the leftover d0$$ExternalSyntheticApiModelOutline0.java names (DivKit is not served).
package com.yandex.div.core.widget

import android.content.Context
import android.widget.FrameLayout

class DivViewWrapper(context: Context) : FrameLayout(context)
