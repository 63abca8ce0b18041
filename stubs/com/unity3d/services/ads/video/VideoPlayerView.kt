// Stand-in for the Unity Ads video view that the leftover d0$$ExternalSyntheticApiModelOutline0.java names (the SDK is not served).
package com.unity3d.services.ads.video

import android.content.Context
import android.widget.VideoView

class VideoPlayerView(context: Context) : VideoView(context)
