package com.galvivo.promotion.ui.news

import android.app.Activity
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.put
import com.galvivo.promotion.R
import com.galvivo.ui.Util
import com.galvivo.ui.effect.setTouchEffect

import org.json.JSONObject

class NewsV2TabRecyclerViewAdapter(
    private val activity: Activity,
    private val mItemList: ArrayList<Navigation.Menu>,
    index: Int,
    val clickedTimeList: JSONObject
) : RecyclerView.Adapter<NewsV2TabRecyclerViewAdapter.TabItemHolder>() {

    private var selectedPosition: Int = index

    inner class TabItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal val layout: ConstraintLayout = itemView.findViewById(R.id.tabItem_layout)
        internal val background: AppCompatImageView = itemView.findViewById(R.id.tabItem_background)
        internal val overlay_background: AppCompatImageView = itemView.findViewById(R.id.tabItem_overlay_background)
        internal val icon: AppCompatImageView = itemView.findViewById(R.id.tabItem_icon)
        internal val badge: AppCompatImageView = itemView.findViewById(R.id.tabItem_badge)
        internal val name: AppCompatTextView = itemView.findViewById(R.id.tabItem_textView)
        internal var textViewLayout: ConstraintLayout? = null
        internal var onIconUrl: String = ""
        internal var offIconUrl: String = ""

        init {
            // textViewLayout is looked up only in portrait and stays null in landscape.
            if (Util.isPortrait(activity)) {
                textViewLayout = itemView.findViewById(R.id.tabItem_textView_layout)
            }
            // mark: Tab Item 터치 Effect
            background.setTouchEffect(Color.argb(66, 0, 0, 0))
            overlay_background.setTouchEffect(
                if (Configuration.hiveTheme == HiveTheme.HiveLight) Color.argb(41, 0, 0, 0) else Color.argb(41, 255, 255, 255),
                mode = PorterDuff.Mode.OVERLAY
            ) {
                // absoluteAdapterPosition is NO_POSITION while the item is being removed or laid
                // out again, so such taps are ignored. Without a listener, taps do not change the
                // selection either.
                val position = absoluteAdapterPosition
                if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                    // Stored before the holder is switched so that a later onBindViewHolder of
                    // this position selects it again.
                    selectedPosition = position
                    setSelectedItemHolder(this@TabItemHolder, position)
                    itemClickListener?.onItemClick(it, position)
                }
            }
        }

        // mark: Tab Item Off Stats
        fun offItem() {
            try {
                background.visibility = View.INVISIBLE
                overlay_background.visibility = View.VISIBLE
                val typedArray = activity.theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
                // Falls back to black when the theme does not define newsOffColor.
                val color = typedArray.getColor(R.styleable.NewsColorStyle_newsOffColor, Color.BLACK)
                name.setTextColor(color)
                Glide.with(activity)
                    .load(offIconUrl)
                    .into(icon)
                if (Util.isPortrait(activity)) {
                    textViewLayout?.visibility = View.GONE
                }
            } catch (e: Exception) {
                Logger.w("[NewsV2TabRecyclerViewAdapter] offItem() \ne: ${e.message}")
            }
        }

        // mark: Tab Item On Stats
        fun onItem() {
            try {
                background.visibility = View.VISIBLE
                overlay_background.visibility = View.INVISIBLE
                name.setTextColor(activity.resources.getColor(com.galvivo.ui.R.color.colorWhite))
                Glide.with(activity)
                    .load(onIconUrl)
                    .into(icon)
                if (Util.isPortrait(activity)) {
                    textViewLayout?.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                Logger.w("[NewsV2TabRecyclerViewAdapter] onItem() \ne: ${e.message}")
            }
        }
    }

    // mark: Define interface
    interface OnItemClickListener {
        fun onItemClick(v: View?, position: Int)
    }

    // mark: Define listener
    private var itemClickListener: OnItemClickListener? = null

    private var parentHeight = 0

    //mark: News Tab height
    private fun getHolderHeightInLandScape(holder: TabItemHolder): Int {
        // parentHeight stays 0 until onCreateViewHolder sees a measured parent, so the
        // screen-height percentage is the fallback. Example: parentHeight 1000 on a tablet gives a
        // margin of 31, then (1000 - 31) / 6.5 = 149 px per item. On a phone it gives a margin of
        // 35, then 965 / 5.5 = 175 px.
        return if (parentHeight != 0) {
            if (Util.isTable(activity)) {
                ((parentHeight - getTabListMargin()) / 6.5).toInt()
            } else {
                ((parentHeight - getTabListMargin()) / 5.5).toInt()
            }
        } else {
            val screenSize = Util.getScreenSize(activity)
            val itemPercent = Util.getFloat(activity, "promotion_news_tab_item_height_percent")
            (screenSize.y * itemPercent).toInt()
        }
    }

    private fun getTabListMargin(): Int {
        return if (Util.isTable(activity)) {
            (parentHeight * 0.0315).toInt()
        } else {
            (parentHeight * 0.0352).toInt()
        }
    }

    // mark: Selected Item
    private var selectedItemHolder: TabItemHolder? = null

    /**
     * Turns the previous holder off and hides its badge, then records this tab's lastBannerUpdated
     * as its click time so that the badge check in onBindViewHolder stays false until the banner
     * time increases.
     */
    private fun setSelectedItemHolder(holder: TabItemHolder?, position: Int) {
        selectedItemHolder?.let {
            it.offItem()
            it.badge.visibility = View.INVISIBLE // mark: selected tab item badge visible false
        }

        // mark: News TabMenu ClickedTimeList
        val tabId = mItemList[position].id.toString()
        val clickTime = mItemList[position].lastBannerUpdated
        // Only "fixed_notice" is stored as "notice"; every other promotionType counts as "news".
        val menuType = if (mItemList[position].promotionType == "fixed_notice") "notice" else "news"
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_click_time, clickTime)
            jsonObject.put(HiveKeys.KEY_type_webview, menuType)
            // clickedTimeList is the caller's object and is changed in place, replacing any
            // earlier entry for this tab id.
            clickedTimeList.put(tabId, jsonObject)
        } catch (e: Exception) {
            Logger.w("[NewsV2TabRecyclerViewAdapter] Failed put to json object (e: ${e.message}")
        }

        selectedItemHolder = holder
        selectedItemHolder?.onItem()
    }

    override fun getItemCount(): Int {
        return mItemList.size
    }

    fun setOnItemClickListener(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    override fun onBindViewHolder(holder: TabItemHolder, position: Int) {
        val screenSize = Util.getScreenSize(activity)
        // Assumes the item layout's params are MarginLayoutParams; any other type throws here.
        val layoutParams = holder.layout.layoutParams as ViewGroup.MarginLayoutParams
        // Height is set only in landscape; in portrait the layout's own height is kept.
        if (!Util.isPortrait(activity)) { // mark: Landscape
            layoutParams.height = getHolderHeightInLandScape(holder)
        }

        // mark: URL Setup ( Changed by ThemeUI)
        holder.onIconUrl = mItemList[position].icon?.onLightDark ?: ""
        holder.offIconUrl =
            if (Configuration.hiveTheme == HiveTheme.HiveLight) mItemList[position].icon?.offLight ?: "" else mItemList[position].icon?.offDark ?: ""

        // mark: Text Setup
        holder.name.text = mItemList[position].title

        // mark: News TabMenu ClickedTimeList
        try {
            val tabId = mItemList[position].id.toString()
            val timeJsonObject = clickedTimeList.optJSONObject(tabId)
            // With no stored entry the click time is 0, so any positive lastBannerUpdated shows
            // the badge.
            val recentClickTime = timeJsonObject?.optLong("click_time") ?: 0L
            if (mItemList[position].lastBannerUpdated > recentClickTime) {
                holder.badge.visibility = View.VISIBLE
            } else {
                holder.badge.visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            Logger.w("Set News Badge error: ${e.message}")
        }

        // mark: Setup
        holder.offItem()
        if (Util.isPortrait(activity)) {
            //mark: Text Size
            val itemTextPercent: Float = Util.getFloat(activity, "promotion_news_tab_item_text_size_percent")
            // The textSize setter takes sp, so the pixel size is divided by scaledDensity.
            // Example: width 1080 × 0.03 = 32.4 px, and / 2.7 = 12 sp.
            val desiredTextSize = (screenSize.x * itemTextPercent) / activity.resources.displayMetrics.scaledDensity
            holder.name.textSize = desiredTextSize

            //mark: Margin
            val max = mItemList.size - 1
            val marginPercent: Float = Util.getFloat(activity, "promotion_news_tab_list_margin")
            val margin = (screenSize.x * marginPercent).toInt()
            // Only the first item gets a leading margin and only the last a trailing one. With a
            // single item, only the leading margin is applied.
            if (position == 0) {
                layoutParams.setMargins(margin, 0, 0, 0)
            } else if (position == max) {
                layoutParams.setMargins(0, 0, margin, 0)
            }
        } else {
            //mark: AutoSize
            val itemTextPercent: Float = Util.getFloat(activity, "promotion_news_tab_item_text_size_percent")
            val maxTextSize = (screenSize.y * itemTextPercent) / activity.resources.displayMetrics.scaledDensity
            val minTextPercent: Float = Util.getFloat(activity, "promotion_news_tab_item_text_min_size_percent")
            val minTextSize = (screenSize.y * minTextPercent) / activity.resources.displayMetrics.scaledDensity
            // Auto-size throws on bad bounds, for example when max is not greater than min after
            // truncation to Int. The failure is only logged.
            val result = runCatching {
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(holder.name, minTextSize.toInt(), maxTextSize.toInt(), 1, TypedValue.COMPLEX_UNIT_SP)
            }
            if (result.isFailure) {
                Logger.w("TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration() onFailure")
            }
            //mark: LineSpacing
            val lineSpacingPercent: Float = Util.getFloat(activity, "promotion_news_tab_item_text_spacing_percent")
            // The percentage is used as a line-spacing multiplier, with no extra spacing added.
            holder.name.setLineSpacing(0F, lineSpacingPercent)

            //mark: Margin
            val max = mItemList.size - 1
            val marginPercent: Float = Util.getFloat(activity, "promotion_news_tab_list_margin")
            val margin = (screenSize.y * marginPercent).toInt()
            if (position == 0) {
                layoutParams.setMargins(0, margin, 0, 0)
            } else if (position == max) {
                layoutParams.setMargins(0, 0, 0, margin)
            }
        }
        // Selecting again on bind keeps the highlight when the selected row is rebound to a new
        // holder.
        if (selectedPosition == position) {
            setSelectedItemHolder(holder, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabItemHolder {
        val view: View = LayoutInflater.from(parent.context).inflate(R.layout.promotion_news_tab_item, parent, false)
        // Captured only once, the first time the parent has a nonzero height.
        if (parentHeight == 0 && parent.height != 0) {
            parentHeight = parent.height
        }
        return TabItemHolder(view)
    }
}
