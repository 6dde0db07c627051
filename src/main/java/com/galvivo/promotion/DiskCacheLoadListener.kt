/*
 * Tallies one image's disk-cache load into counters shared by a batch. When the last of totalCount
 * loads finishes, success or failure, it sends a single analytics log with the elapsed
 * milliseconds, the total and the number of successes. startTime must be a System.nanoTime() value
 * taken before the batch started.
 */
package com.galvivo.promotion

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.logger.LoggerImpl
import java.util.concurrent.atomic.AtomicInteger

internal class DiskCacheLoadListener(
    private val url: String,
    private val completeCount: AtomicInteger,
    private val totalCount: Int,
    private val startTime: Long,
    private val successCount: AtomicInteger
) : RequestListener<Drawable> {
    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>, isFirstResource: Boolean): Boolean {
        LoggerImpl.w("[Promotion::loadImageOnDiskCache] onLoadFailed(url: $url)\nGlideException: $e")
        if (completeCount.addAndGet(1) == totalCount) {
            // Nanoseconds divided by 1_000_000 give milliseconds, e.g. 2_500_000_000 ns elapsed is
            // logged as 2500.
            AnalyticsImpl.sendPromotionImageDownloadLog(((System.nanoTime() - startTime) / 1_000_000), totalCount, successCount.get())
        }
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable?>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
        LoggerImpl.d("[Promotion::loadImageOnDiskCache] onResourceReady(url: $url)")
        // successCount is raised before completeCount, so when this is the final load the log
        // already includes its own success.
        successCount.addAndGet(1)
        if (completeCount.addAndGet(1) == totalCount) {
            AnalyticsImpl.sendPromotionImageDownloadLog(((System.nanoTime() - startTime) / 1_000_000), totalCount, successCount.get())
        }
        return false
    }
}
