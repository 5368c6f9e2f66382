package com.melvalia.adlib.loader

import android.content.Context
import com.melvalia.adlib.AdPlacementConfig

/**
 * Holds the feed placement; nothing in the app shows a feed ad.
 */
class FeedAdLoader {
    private var placement: AdPlacementConfig? = null

    fun init(context: Context, placement: AdPlacementConfig) {
        this.placement = placement
    }
}
