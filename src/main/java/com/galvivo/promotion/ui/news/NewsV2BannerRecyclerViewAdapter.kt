/*
 * Shows promotion banners as a vertical list followed by one footer row that offers a refresh.
 * Binding a banner checks the shared NewsV2Activity.downloadBannerList: banners whose pid is
 * missing are collapsed to zero height and their positions are recorded in notDownloadIndex, while
 * the rest load their image with Glide and size the row to the image's aspect ratio against
 * parentWidth. The footer is visible only while notDownloadIndex holds entries, and its refresh
 * button fetches those images, records each success in downloadBannerList and rebinds the whole
 * list. Gift icons and badges come from NewsV2Activity.giftPidList and navigation, and badge
 * sizing waits until the gift icon has been measured.
 */
package com.galvivo.promotion.ui.news

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.Space
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.galvivo.core.Logger
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

/**
 * When mItemList is null the adapter reports no rows at all, not even the footer.
 */
class NewsV2BannerRecyclerViewAdapter constructor(private val activity: Activity, private val mItemList: ArrayList<BannerList.Banner>?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var TYPE_ITEM: Int = 0
    private val TYPE_FOOTER: Int = 1
    /**
     * Captured from the parent in onCreateViewHolder and used when an image arrives to turn its
     * aspect ratio into a row height.
     */
    var parentWidth: Int = 0
    private var itemClickListener: OnItemClickListener? = null
    /**
     * Positions of banners found missing from downloadBannerList during binding; a position is
     * added on every bind where its banner is still missing, and only the refresh handler clears
     * the list.
     */
    private var notDownloadIndex: ArrayList<Int> = arrayListOf()

    override fun getItemCount(): Int {
        // One extra row holds the footer, so 3 banners give 4 rows.
        return mItemList?.size?.plus(1) ?: 0
    }

    override fun getItemViewType(position: Int): Int {
        return mItemList?.let {
            // The row just past the last banner is the footer; with 3 banners that is position 3.
            if (position == it.size) TYPE_FOOTER else TYPE_ITEM
        } ?: TYPE_ITEM
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ItemHolder) {
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = (holder.layout.layoutParams as ViewGroup.MarginLayoutParams)
            // Only the first row gets a top margin, a fraction of screen height; with percent 0.05
            // and a screen height of 2000 px that is 100 px. Other rows reset to zero because a
            // recycled holder would otherwise keep the first row's margin.
            if (position == 0) {
                val percent: Float = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
                layoutParams.setMargins(0, (screenSize.y * percent).toInt(), 0, 0)
            } else {
                layoutParams.setMargins(0, 0, 0, 0)
            }
            mItemList?.let { itemList ->
                if (!NewsV2Activity.downloadBannerList.containsKey(itemList[position].pid)) {
                    notDownloadIndex.add(position)
                    layoutParams.height = 0
                } else {
                    holder.layout.visibility = View.VISIBLE
                    if (itemList[position].image.isNotBlank()) {
                        Glide.with(activity)
                                .asBitmap()
                                .load(itemList[position].image)
                                .override(Target.SIZE_ORIGINAL)
                                .listener(object : RequestListener<Bitmap> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                                        Logger.w("[NewsV2BannerRecyclerViewAdapter] onLoadFailed() GlideException: ${e?.toString()}\nGlideException.message: ${e?.message}")
                                        // Returning false lets Glide go on with its usual failure
                                        // handling on the image view.
                                        return false
                                    }

                                    override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                        Logger.d("[NewsV2BannerRecyclerViewAdapter] onResourceReady() height: ${resource.height}, width: ${resource.width}")
                                        // The captured layoutParams object is changed in place: a
                                        // 600×300 bitmap with parentWidth 1080 gives a height of
                                        // 300/600×1080 = 540. Returning false lets Glide still put
                                        // the bitmap into the view.
                                        layoutParams.height = ((resource.height.toFloat() / resource.width) * parentWidth).toInt()
                                        return false
                                    }
                                })
                                .into(holder.itemImageView)
                    }
                    // If giftPidList is null, or navigation is null or has a blank icon URL, the
                    // gift icon's visibility is left as the previous bind set it.
                    NewsV2Activity.giftPidList?.let { giftList ->
                        if (giftList.contains(itemList[position].pid)) {
                            NewsV2Activity.navigation?.let { navigation ->
                                if (navigation.giftBoxIconUrl.isNotBlank()) {
                                    holder.giftImageView.visibility = View.VISIBLE
                                    Glide.with(activity)
                                            .load(navigation.giftBoxIconUrl)
                                            .override(Target.SIZE_ORIGINAL)
                                            .into(holder.giftImageView)
                                }
                            }
                        } else {
                            holder.giftImageView.visibility = View.INVISIBLE
                        }
                    }
                    // Removes a deferred badge resize left by an earlier bind of this recycled
                    // holder, so it cannot resize the badge of a different banner.
                    holder.currentOnPreDrawListener?.let {
                        if (holder.itemView.viewTreeObserver.isAlive) holder.itemView.viewTreeObserver.removeOnPreDrawListener(it)
                        holder.currentOnPreDrawListener = null
                    }
                    // "gift" badges get the gift icon; "shutdown" and any other type get the time
                    // icon.
                    itemList[position].badge?.let { badge ->
                        when (badge.type) {
                            "shutdown" -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                            "gift" -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_gift_icon)
                            else -> holder.badgeImageView.setImageResource(R.drawable.promotion_news_v2_badge_time_icon)
                        }
                        holder.badgeTextView.text = badge.title
                        holder.badgeLayout.visibility = View.VISIBLE
                        // A measured height of 0 means the gift icon has not been laid out yet, so
                        // the badge size, which is derived from it, must wait.
                        if (holder.giftImageView.measuredHeight == 0) {
                            // Wait until the gift icon is measured before sizing the badge
                            holder.currentOnPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                                override fun onPreDraw(): Boolean {
                                    // The listener acts only while the holder is still bound to
                                    // the position it was created for; otherwise it removes itself
                                    // and lets the frame draw.
                                    if (holder.bindingAdapterPosition != RecyclerView.NO_POSITION && holder.bindingAdapterPosition == position) {
                                        // Returning true keeps the listener registered and lets
                                        // this frame draw, so the check repeats on the next frame.
                                        if (holder.giftImageView.measuredHeight == 0) return true
                                        if (holder.itemView.viewTreeObserver.isAlive) holder.itemView.viewTreeObserver.removeOnPreDrawListener(this)
                                        holder.currentOnPreDrawListener = null
                                        holder.resizeBadgeLayout()
                                        // Returning false cancels this frame so the next one draws
                                        // with the resized badge.
                                        return false
                                    } else {
                                        if (holder.itemView.viewTreeObserver.isAlive) holder.itemView.viewTreeObserver.removeOnPreDrawListener(this)
                                        holder.currentOnPreDrawListener = null
                                    }
                                    return true
                                }
                            }
                            holder.itemView.viewTreeObserver.addOnPreDrawListener(holder.currentOnPreDrawListener)
                        } else {
                            holder.resizeBadgeLayout()
                        }
                    } ?: run {
                        // Without a badge, INVISIBLE hides it while still keeping its space in the
                        // layout.
                        holder.badgeLayout.visibility = View.INVISIBLE
                    }
                }
            }
        } else if (holder is FooterHolder) {
            val screenSize = Util.getScreenSize(activity)
            val layoutParams = (holder.layout.layoutParams as ViewGroup.MarginLayoutParams)
            val percent: Float = Util.getFloat(activity, "promotion_news_banner_footer_item_height_percent")
            // The footer height is a fraction of screen height, and its bottom margin reuses the
            // fraction that gives the first banner its top margin.
            layoutParams.height = (screenSize.y * percent).toInt()
            val marginPercent: Float = Util.getFloat(activity, "promotion_news_banner_item_marginTop_percent")
            layoutParams.setMargins(0, 0, 0, (screenSize.y * marginPercent).toInt())

            var totalDataCount = 0
            NewsV2Activity.bannerLists.forEach { (_, bannerList) ->
                totalDataCount += bannerList.bannerList.size
            }
            // The footer shows only if some banner was recorded as missing by the time the footer
            // is bound.
            holder.layout.visibility = if (notDownloadIndex.isEmpty()) View.INVISIBLE else View.VISIBLE
            // The press overlay is black with alpha 66 of 255.
            holder.refreshButton.setTouchEffect(Color.argb(66, 0, 0, 0)) {
                // Each recorded position is fetched with submit(), which loads without a view
                // target; the memory cache is skipped and the source data is kept in the disk
                // cache.
                notDownloadIndex.forEach { index ->
                    mItemList?.let { itemList ->
                        Glide.with(activity)
                                .load(itemList[index].image)
                                .skipMemoryCache(true)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .listener(object : RequestListener<Drawable> {
                                    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                                        Logger.w("[NewsV2BannerRecyclerViewAdapter] load(${itemList[index].image}) onLoadFailed()\nGlideException: $e")
                                        return false
                                    }

                                    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                        Logger.d("[NewsV2BannerRecyclerViewAdapter] load(${itemList[index].image}) onResourceReady()\n")
                                        // A success marks the banner as downloaded in the shared
                                        // map, so the next bind shows it instead of collapsing it.
                                        // runOnUiThread makes the rebind run on the main thread
                                        // whatever thread delivers the callback.
                                        NewsV2Activity.downloadBannerList[itemList[index].pid] = itemList[index].image
                                        activity.runOnUiThread { this@NewsV2BannerRecyclerViewAdapter.notifyDataSetChanged() }
                                        return false
                                    }
                                })
                                .submit()
                    }

                }
                // Clearing before the rebind lets binding rebuild the list from the current state
                // of downloadBannerList.
                notDownloadIndex.clear()
                // This rebind runs right away; each successful load rebinds again when it finishes. A banner whose load is
                // still pending is collapsed again and re-added to notDownloadIndex.
                this.notifyDataSetChanged()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Taken from the parent's current width, which Android reports as 0 before the parent has
        // been laid out.
        parentWidth = parent.width
        // Any view type other than TYPE_ITEM gets the footer layout.
        return if (viewType == TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_banner_item, parent, false)
            ItemHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_banner_footer_item, parent, false)
            FooterHolder(view)
        }
    }

    /**
     * Receives the tapped view and its adapter position when a banner image is tapped.
     */
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    /**
     * Holds the views of one banner row, plus the pending badge resize so that a later bind can
     * cancel it.
     */
    inner class ItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.bannerItem_layout)
        internal val itemImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_imageView)
        internal val giftImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_gift_imageView)
        internal val badgeLayout: ConstraintLayout = itemView.findViewById(R.id.promotion_news_banner_item_badge_layout)
        internal val badgeImageView: AppCompatImageView = itemView.findViewById(R.id.promotion_news_banner_item_badge_icon_image)
        internal val badgeTextView: TextView = itemView.findViewById(R.id.promotion_news_banner_item_badge_text)
        internal val badgeSpaceLeft: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginLeft)
        internal val badgeSpaceBottom: Space = itemView.findViewById(R.id.promotion_news_banner_badge_marginBottom)

        /**
         * These pairs give the badge height and font size as ratios of the gift icon height, one
         * set for tablets and one for phones.
         */
        private val TABLET_GIFT_ICON_HEIGHT = 52f
        private val TABLET_BADGE_LAYOUT_HEIGHT = 28f
        private val TABLET_BADGE_FONT_HEIGHT = 12f
        private val MOBILE_GIFT_ICON_HEIGHT = 32f
        private val MOBILE_BADGE_LAYOUT_HEIGHT = 20f
        private val MOBILE_BADGE_FONT_HEIGHT = 9f

        /**
         * The deferred badge resize that is still registered, if any; binding and the listener
         * itself both clear it.
         */
        var currentOnPreDrawListener: ViewTreeObserver.OnPreDrawListener? = null

        init {
            // The image darkens for 300 ms when pressed. A tap on a holder with no position, such
            // as one being removed, is ignored, and nothing happens when no click listener is set.
            this.itemImageView.setTouchEffect(Color.argb(66, 0, 0, 0), duration = 300L, mode = PorterDuff.Mode.DARKEN) {
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    if (itemClickListener != null) {
                        itemClickListener?.onItemClick(it, position)
                    }
                }
            }
        }

        /**
         * Scales the badge from the gift icon's laid-out height. On a phone, a 64 px icon gives a
         * badge height of 64×20/32 = 40 px and a text size of 64×9/32 = 18 px; dividing by
         * scaledDensity turns that into sp for the textSize setter, so 18 px at density 3 becomes
         * 6 sp. The badge's layout params are replaced outright, so its two constraints are set
         * again here.
         */
        fun resizeBadgeLayout() {
            val giftHeight = this.giftImageView.height
            val isTablet = activity.resources.getBoolean(R.bool.com_galvivo_sdk_ui_is_tablet)
            this.badgeLayout.layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (giftHeight.toFloat() * ((if (isTablet) TABLET_BADGE_LAYOUT_HEIGHT else MOBILE_BADGE_LAYOUT_HEIGHT) / (if (isTablet) TABLET_GIFT_ICON_HEIGHT else MOBILE_GIFT_ICON_HEIGHT))).toInt()).apply {
                startToEnd = badgeSpaceLeft.id
                bottomToTop = badgeSpaceBottom.id
            }
            this.badgeTextView.textSize = giftHeight.toFloat() * ((if (isTablet) TABLET_BADGE_FONT_HEIGHT else MOBILE_BADGE_FONT_HEIGHT) / (if (isTablet) TABLET_GIFT_ICON_HEIGHT else MOBILE_GIFT_ICON_HEIGHT)) / activity.resources.displayMetrics.scaledDensity
        }
    }

    /**
     * Holds the footer row's container, whose size and visibility are set on bind, and the refresh
     * button.
     */
    inner class FooterHolder(footer: View) : RecyclerView.ViewHolder(footer) {
        internal val layout: ConstraintLayout = footer.findViewById(R.id.footerItem_layout)
        internal val refreshButton: AppCompatImageView = footer.findViewById(R.id.refreshButton)
    }
}
