/*
 * Logs the outcome of a Glide image load for the one URL given at construction: a warning with the
 * exception on failure, a debug line on success.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.logger.LoggerImpl
import com.bumptech.glide.load.DataSource

class ImageLoadListener(private val url: String) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
        LoggerImpl.w("""[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)
GlideException: $e""")
        // Returning false from either callback lets Glide continue its normal handling, so the
        // target still gets the error state or the loaded drawable.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        LoggerImpl.d("[Promotion::loadImageOnDiskCache] onResourceReady(url: $url)")
        return false
    }
}
