/*
 * Counts finished banner image preloads against a shared total and resumes a suspended coroutine
 * with true once every banner has either loaded or failed. Each instance listens for one banner,
 * while all instances in a batch share completeCount, size and cont. Only successful loads record
 * the banner's image under its pid in NewsV2Activity.downloadBannerList.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.NewsV2Activity
import kotlinx.coroutines.CancellableContinuation
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

internal class BannerPreloadListener(
    private val banner: BannerList.Banner,
    private val completeCount: AtomicInteger,
    private val size: Int,
    private val cont: CancellableContinuation<Boolean>
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
        LoggerImpl.w("[Promotion::preLoadImageBannerList] onLoadFailed(url: ${banner.image})\nGlideException: $e")
        // Failures count toward completion too, so one bad image cannot leave the coroutine
        // suspended; isActive skips resuming a cancelled continuation.
        if (completeCount.addAndGet(1) == size && cont.isActive) {
            cont.resume(true)
        }
        // Returning false lets Glide go on with its normal failure handling.
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        LoggerImpl.d("[Promotion::preLoadImageBannerList] onResourceReady(url: ${banner.image})")
        NewsV2Activity.downloadBannerList[banner.pid] = banner.image
        if (completeCount.addAndGet(1) == size && cont.isActive) {
            cont.resume(true)
        }
        return false
    }
}
