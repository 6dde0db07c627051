package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.engine.n_2 as LoadFailure
import com.bumptech.glide.request.f_2 as ImageRequestListener
import com.bumptech.glide.request.target.i_2 as ImageTarget
import com.galvivo.logger.LoggerImpl
import r.a_2 as ImageDataSource

/**
 * Logs Glide load outcomes for url.
 */
class ImageLoadListener(private val url: String) : ImageRequestListener<Drawable> {
    override fun onLoadFailed(e: LoadFailure?, model: Any?, target: ImageTarget<Drawable>, isFirstResource: Boolean): Boolean {
        LoggerImpl.w("""[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)
GlideException: $e""")
        // Returning false leaves Glide's default handling in place, so the target still receives
        // the failure.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: ImageTarget<Drawable>?, dataSource: ImageDataSource, isFirstResource: Boolean): Boolean {
        LoggerImpl.d("[Promotion::loadImageOnDiskCache] onResourceReady(url: $url)")
        // Returning false lets Glide deliver the resource to the target as usual.
        return false
    }
}
