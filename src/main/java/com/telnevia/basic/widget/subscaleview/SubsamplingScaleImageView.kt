package com.telnevia.basic.widget.subscaleview

import android.content.Context
import android.util.AttributeSet

/**
 * The zoomable image view of the subsampling-scale-image-view library, under this package.
 */
class SubsamplingScaleImageView(context: Context, attrs: AttributeSet?) :
    com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView(context, attrs)
