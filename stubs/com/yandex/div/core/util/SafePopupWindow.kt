// Stand-in for DivKit's popup window that the leftover d0$$ExternalSyntheticApiModelOutline0.java names (DivKit is not served).
package com.yandex.div.core.util

import android.widget.PopupWindow

class SafePopupWindow : PopupWindow()
