package com.telnevia.basic.widget.subscaleview

import com.davemorrissey.labs.subscaleview.ImageSource

object ImageSourceFactory {
    /**
     * The image in the file at this path.
     */
    fun fromPath(path: String): ImageSource = ImageSource.uri(path)
}
