/*
 * Hosts a promotional news screen: a tab list of menus over stacked fragments, optional overlay
 * views for frame or fullscreen web content, and a "force" touch area that reports a press and
 * closes the screen. Callers fill the companion fields (listeners, navigation, banner lists, post
 * data) before launch, and onCreate reads them; the live activity is published in `instance` until
 * onDestroy. onCreate reads a Data parcel from the intent, then either restores saved state or
 * picks the starting page, and then wires the force area, tabs and close button. One overlay is
 * tracked in showingView, and it receives back presses before the fragments do.
 */
package com.galvivo.promotion.ui.news

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.platformhelper.InAppBrowser
import com.galvivo.platformhelper.InAppBrowserData
import com.galvivo.promotion.R
import com.galvivo.promotion.ui.SmoothScrollLinearLayoutManager
import com.galvivo.promotion.ui.util.RecyclerViewDecoration
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.ui.common.controller.HiveUiOrientationController
import com.galvivo.ui.common.controller.HiveUiOrientationHelper
import com.galvivo.ui.view.HiveAnimationButton
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Implements the orientation controller so overlays can lock and unlock rotation;
 * currentOrientation mirrors the last lock so it can be saved and restored.
 */
class NewsV2Activity : AppCompatActivity(), HiveUiOrientationController {

    companion object {
        /**
         * Assigned in onCreate and cleared in onDestroy, so isShow reports whether a screen is
         * currently alive; only this class can set it.
         */
        var instance: NewsV2Activity? = null
            private set
        var buttonClickedListener: ButtonClickedListener? = null
        var forceListener: ForceListener? = null
        var menuListener: MenuListener? = null
        var viewListener: OnViewListener? = null
        var promotionWebChromeClient: WebChromeClient? = null
        var basePostData: JSONObject? = null
        var navigation: Navigation? = null
        /**
         * Keyed by menu id; initFragment looks up bannerLists[menu.id] for native banner menus,
         * and a missing key passes a null banner list to the fragment.
         */
        var bannerLists: ConcurrentHashMap<Int, BannerList> = ConcurrentHashMap()
        var downloadBannerList: ConcurrentHashMap<Int, String> = ConcurrentHashMap()
        var giftPidList: ArrayList<Int>? = null

        /**
         * Reading this before assignment throws, so callers check isSchemeEventFuncInitialized
         * first.
         */
        lateinit var schemeEventFunc: (Scheme) -> Boolean

        fun isSchemeEventFuncInitialized(): Boolean {
            return ::schemeEventFunc.isInitialized
        }

        fun isShow(): Boolean {
            return instance != null
        }

        /**
         * These setters ignore null, so a listener cannot be cleared through them; only direct
         * assignment to the property can do that.
         */
        fun setOnButtonClickedListener(listener: ButtonClickedListener?) {
            listener?.let { buttonClickedListener = it }
        }

        fun setOnForceListener(listener: ForceListener?) {
            listener?.let { forceListener = it }
        }

        fun setOnMenuListener(listener: MenuListener?) {
            listener?.let { menuListener = it }
        }

        fun setOnViewListener(listener: OnViewListener?) {
            listener?.let { viewListener = it }
        }

        private const val KEY_FULLSCREEN_VIEW_ORIENTATION = "fullscreenViewOrientation"
        private const val KEY_PAGE_INDEX = "pageIndex"
        private const val KEY_SHOWING_VIEW_TYPE = "showingViewType"
        private const val KEY_ACTIVITY_ORIENTATION = "activityOrientation"
    }

    /**
     * Assigned in onCreate from the intent or a default; addView's forced default reads it, so
     * addView before onCreate throws.
     */
    lateinit var data: Data
    /**
     * Used as an index into both navigation.menuList and supportFragmentManager.fragments, and
     * saved across recreation.
     */
    var pageIndex = 0
    /**
     * True while the force button is drawn in its "on" state during a touch, so animations run
     * only on a change of state.
     */
    private var isOnForce = false
    private lateinit var tabRecyclerView: RecyclerView
    private lateinit var frameLayout: FrameLayout
    private lateinit var fullscreenLayout: FrameLayout
    private lateinit var forceBtn: AppCompatImageView
    private lateinit var forceTextView: AppCompatTextView
    private lateinit var closeBtn: HiveAnimationButton
    /**
     * The overlay added most recently; removeFrameView and removeFullscreenView remove exactly
     * this view from their layouts.
     */
    private var showingView: NewsV2View? = null

    lateinit var orientationHelper: HiveUiOrientationHelper
    /**
     * -99 means no lock; unlockOrientation and restoreState use the same marker.
     */
    var currentOrientation = -99


    /**
     * Dispatches on viewType, and an unknown type does nothing. "frame" and "fullscreen" build an
     * overlay whose back button removes it again; "external" hands the url to the system;
     * "inappbrowser" skips an empty url and only logs the browser result. The orientation argument
     * reaches only the fullscreen view.
     */
    fun addView(viewType: String, url: String, showBackButton: Boolean = true, forced: Boolean = data.isForced, orientation: String = "") {
        when (viewType) {
            "frame" -> {
                showingView = NewsV2FrameView(this, forced, url, basePostData, showBackButton).apply {
                    setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() {
                            removeFrameView()
                        }
                    })
                    frameLayout.addView(this)
                }
            }
            "fullscreen" -> {
                showingView = NewsV2FullScreenView(this, url, basePostData, showBackButton, orientation).apply {
                    setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                        override fun onBack() {
                            removeFullscreenView()
                        }
                    })
                    fullscreenLayout.addView(this)
                }
            }
            "external" -> {
                openExternalBrowser(url)
            }
            "inappbrowser" -> {
                if (url.isEmpty()) return
                val data = InAppBrowserData(url, true)
                InAppBrowser.show(HiveCoreInitializer.initContext, data, object : InAppBrowser.InAppBrowserListener{
                    override fun onInAppBrowser(result: ResultAPI) {
                        Logger.d("[Promotion] InAppBrowser resultAPI = $result")
                    }
                })
            }
        }
    }

    fun addView(scheme: Scheme) {
        val parameter = scheme.parameter
        val type = parameter["type"] ?: ""
        val showBackButton = (parameter["back_button"] ?: "y") == "y"
        var url = parameter["url"] ?: ""
        if (url.isNotBlank()) {
            url = URLDecoder.decode(url, "UTF-8")
        }
        addView(type, url, showBackButton)
    }

    /**
     * Hides every visible fragment and shows the one at index in a single transaction; index must
     * match the order initFragment added them, and an index outside the list throws.
     */
    fun changeFragment(index: Int) {
        with(supportFragmentManager.beginTransaction()) {
            supportFragmentManager.fragments.forEach {
                if (!it.isHidden) hide(it)
            }

            val fragment = supportFragmentManager.fragments[index]
            if (fragment != null) {
                show(fragment)
            }

            commit()
        }
    }

    /**
     * overridePendingTransition(0, 0) after super.finish suppresses the exit animation; the
     * orientation helper is released here, so closing through finish frees it.
     */
    override fun finish() {
        super.finish()

        overridePendingTransition(0, 0)

        orientationHelper.destroy()
    }

    /**
     * Sends ACTION_VIEW for the url; a failure such as no handling app is caught and only logged.
     */
    fun openExternalBrowser(url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Logger.w("[NewsV2Activity] openExternalBrowser() \ne: ${e.message}")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun initCloseButton() {
        // The close button ends the screen through finish; onDestroy later reports onClose to
        // buttonClickedListener.
        closeBtn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                finish()
            }
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    @Suppress("DEPRECATION")
    private fun initForceLayout() {
        val dimLayout = findViewById<FrameLayout>(R.id.contentViewLayout)
        val tabLayout = findViewById<ConstraintLayout>(R.id.tabLayout)
        val contentLayout_bottom = findViewById<ConstraintLayout>(R.id.contentLayout_bottom)

        // INVISIBLE rather than GONE keeps the bottom area's space in the layout while hiding it
        // on forced screens.
        contentLayout_bottom.visibility = if(data.isForced) View.INVISIBLE else View.VISIBLE

        val viewTreeObserver = contentLayout_bottom.viewTreeObserver
        // The layout listener can only be registered while the observer is alive.
        if (viewTreeObserver.isAlive) {
            viewTreeObserver.addOnGlobalLayoutListener(ForceLayoutListener(viewTreeObserver, this, dimLayout, contentLayout_bottom, tabLayout))
        }

        // The height is a fraction of the screen in pixels, and dividing by scaledDensity converts
        // it to sp, since textSize takes sp. With a 2000 px screen, a 0.02 fraction and
        // scaledDensity 2.0, the height is 40 px and the size 20 sp, which renders back at 40 px.
        val point = Util.getScreenSize(this)
        val height = point.y * Util.getFloat(this, "promotion_news_force_textView_height_percent")
        val scaledDensity = resources.displayMetrics.scaledDensity
        val scaledTextSizePx = height / scaledDensity

        forceTextView.textSize = scaledTextSizePx
        forceTextView.text = Resource.getString("hive_promotion_style_banner")

        // DOWN turns the button on, MOVE turns it on or off as the finger enters or leaves the
        // view, and UP clears the flag and acts only when lifted inside. Other actions such as
        // CANCEL return false and leave the state as it is.
        findViewById<ConstraintLayout>(R.id.forceLayout).setOnTouchListener { v, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (!isOnForce) {
                        isOnForce = true
                        startForceOnAnimation()
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (isOnForce) {
                        isOnForce = false
                        if (isViewInside(v, event)) {
                            // Posting to the main looper lets the touch dispatch finish before the
                            // listener gets data.type as its key and the screen finishes.
                            Handler(Looper.getMainLooper()).post {
                                forceListener?.onClickedForceButton(data.type)
                                finish()
                            }
                        }
                    }
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isViewInside(v, event)) {
                        if (!isOnForce) {
                            isOnForce = true
                            startForceOnAnimation()
                        }
                    } else {
                        if (isOnForce) {
                            isOnForce = false
                            startForceOffAnimation()
                        }
                    }
                }
                else -> return@setOnTouchListener false
            }

            return@setOnTouchListener true
        }
    }

    /**
     * Builds fragments in menu order, but only native banner menus and webview menus produce one;
     * fragment indexes match menu indexes only when every menu is one of these. All fragments are
     * added hidden and just the one at index is shown, so an empty list or a bad index throws.
     */
    private fun initFragment(index: Int) {
        val fragments = arrayListOf<NewsV2Fragment>()
        navigation?.menuList?.forEach { menu ->
            when(menu.contents?.area) {
                "native" -> {
                    when(menu.contents?.accept) {
                        "banner" -> {
                            fragments.add(NewsV2BannerFragment(menu, bannerLists[menu.id]?.bannerList))
                        }
                    }
                }
                "webview" -> {
                    fragments.add(NewsV2WebFragment(menu, basePostData))
                }
            }
        }

        with(supportFragmentManager.beginTransaction()) {
            fragments.forEach {
                add(R.id.contentViewLayout, it)
                hide(it)
            }

            show(fragments[index])

            commit()
        }
    }


    private fun initState() {
        // type이 "notice"이면 "fixed_notice" 메뉴를 찾는다.
        val findValue: String? = if (data.type == "notice") "fixed_notice" else data.menu

        findValue?.let { find ->
            navigation?.menuList?.size?.let { size ->
                for (i in 0 until size) {
                    if (navigation?.menuList?.get(i)?.promotionType == find) {
                        pageIndex = i
                        break
                    }
                }
            }
        }

        initFragment(pageIndex)
    }


    /**
     * Tabs run horizontally in portrait and vertically in landscape, and the spacing goes to the
     * matching argument of the decoration. The adapter is built only when navigation has a menu
     * list; clicked times come from menuListener or start as an empty JSON object. A tab click
     * updates pageIndex, switches the fragment and scrolls the tab into view.
     */
    private fun initTabLayout(tabIndex: Int) {
        tabRecyclerView = findViewById(R.id.tabList)
        val layoutManager: SmoothScrollLinearLayoutManager = if (Util.isPortrait(this)) {
            SmoothScrollLinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        } else {
            SmoothScrollLinearLayoutManager(this, RecyclerView.VERTICAL, false)
        }
        tabRecyclerView.layoutManager = layoutManager
        tabRecyclerView.smoothScrollToPosition(tabIndex)

        // The spacing is 1 dp on mobile and 2 dp otherwise, converted to pixels.
        val margin = Util.convertDpToPx(this, if (Util.isMobile(this)) 1f else 2f)
        if (Util.isPortrait(this)) {
            tabRecyclerView.addItemDecoration(RecyclerViewDecoration(margin.toInt()))
        } else {
            tabRecyclerView.addItemDecoration(RecyclerViewDecoration(0, margin.toInt()))
        }

        navigation?.menuList?.let { menus ->
            val clickedTime = menuListener?.getClickedTime() ?: JSONObject()

            val adapter = NewsV2TabRecyclerViewAdapter(this, menus, tabIndex, clickedTime)
            adapter.setOnItemClickListener(object : NewsV2TabRecyclerViewAdapter.OnItemClickListener {
                override fun onItemClick(v: View?, position: Int) {
                    pageIndex = position

                    changeFragment(pageIndex)

                    tabRecyclerView.smoothScrollToPosition(position)
                }
            })

            tabRecyclerView.adapter = adapter
        }
    }

    /**
     * Swaps in the off-to-on animated vector and starts it; when it cannot be created, only the
     * text color changes. The color falls back to black when the theme lacks the attribute.
     */
    private fun startForceOnAnimation() {
        val avd = AnimatedVectorDrawableCompat.create(this, Resource.getDrawableId(this, "promotion_news_force_from_off_to_on"))
        if (avd != null) {
            forceBtn.setImageDrawable(avd)
            avd.start()
        }

        val newsColorTypedArray = theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val newsOnColor = newsColorTypedArray.getColor(R.styleable.NewsColorStyle_newsOnColor, Color.BLACK)
        forceTextView.setTextColor(newsOnColor)
    }

    /**
     * The mirror of startForceOnAnimation, using the on-to-off drawable and the off color.
     */
    private fun startForceOffAnimation() {
        val avd = AnimatedVectorDrawableCompat.create(this, Resource.getDrawableId(this, "promotion_news_force_from_on_to_off"))
        if (avd != null) {
            forceBtn.setImageDrawable(avd)
            avd.start()
        }

        val newsColorTypedArray = theme.obtainStyledAttributes(R.styleable.NewsColorStyle)
        val newsOffColor = newsColorTypedArray.getColor(R.styleable.NewsColorStyle_newsOffColor, Color.BLACK)
        forceTextView.setTextColor(newsOffColor)
    }

    /**
     * Event coordinates are relative to the view, and the edges count as inside; a null view
     * counts as outside.
     */
    private fun isViewInside(view: View?, event: MotionEvent): Boolean {
        view?.run {
            if (event.x < 0 || event.y < 0 || event.x > measuredWidth || event.y > measuredHeight) {
                return false
            }
            return true
        }

        return false
    }

    fun removeFrameView() {
        // The guards skip the work before onCreate has set the layout and when no overlay is
        // attached.
        if (::frameLayout.isInitialized && frameLayout.childCount >= 1) {
            frameLayout.removeView(showingView)
            showingView = null
        }
    }

    fun removeFullscreenView() {
        if (::fullscreenLayout.isInitialized && fullscreenLayout.childCount >= 1) {
            fullscreenLayout.removeView(showingView)
            showingView = null
            // Removing the fullscreen overlay also releases any orientation lock, which resets
            // currentOrientation to -99.
            unlockOrientation()
        }
    }

    /**
     * Jumps to the first menu whose promotionType is "fixed_offerwall", closes any overlay, and
     * rebuilds the tabs so the selection matches; returns false when there is no such menu or no
     * navigation.
     */
    fun showOfferwall(): Boolean {
        navigation?.menuList?.size?.let { size ->
            for (i in 0 until size) {
                if (navigation?.menuList?.get(i)?.promotionType == "fixed_offerwall") {
                    removeFrameView()
                    removeFullscreenView()
                    pageIndex = i
                    changeFragment(pageIndex)
                    initTabLayout(pageIndex)
                    return true
                }
            }
        }

        return false
    }

    /*
        SavedInstanceState
     */
    private fun restoreState(savedInstanceState: Bundle) {
        // The saved orientation is re-locked first, so orientationHelper must already exist. The
        // overlay is rebuilt from the saved type and restores its own state from the bundle, which
        // is why the fullscreen view gets an empty url. valueOf throws on a name the enum does not
        // contain.
        val restoreOrientation = savedInstanceState.getInt(KEY_ACTIVITY_ORIENTATION, -99)
        if (restoreOrientation != -99) lockOrientation(restoreOrientation)

        pageIndex = savedInstanceState.getInt(KEY_PAGE_INDEX, 0)

        val viewTypeString = savedInstanceState.getString(KEY_SHOWING_VIEW_TYPE)
        if (viewTypeString != null) {
            val viewType = NewsV2View.ViewType.valueOf(viewTypeString)
            when (viewType) {
                NewsV2View.ViewType.FrameView -> {
                    showingView = NewsV2FrameView(this).apply {
                        setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                            override fun onBack() {
                                removeFrameView()
                            }
                        })
                        onRestoreInstanceState(savedInstanceState)
                        frameLayout.addView(this)
                    }
                }
                NewsV2View.ViewType.FullScreenView -> {
                    val orientation = savedInstanceState.getString(KEY_FULLSCREEN_VIEW_ORIENTATION) ?: ""
                    showingView = NewsV2FullScreenView(this, "", basePostData, true, orientation).apply {
                        setOnButtonClickListener(object : NewsV2View.ButtonClickListener {
                            override fun onBack() {
                                removeFullscreenView()
                            }
                        })
                        onRestoreInstanceState(savedInstanceState)
                        fullscreenLayout.addView(this)
                    }
                }
            }
        }
    }

    /*
        Override Callback
     */

    override fun lockOrientation(targetOrientation: Int) {
        // Records the lock so onSaveInstanceState can save it, then delegates to the helper.
        currentOrientation = targetOrientation
        orientationHelper.lock(targetOrientation)
    }

    override fun unlockOrientation() {
        currentOrientation = -99
        orientationHelper.unlock()
    }

    /**
     * Launch parameters carried in the intent. writeToParcel and createFromParcel must keep the
     * same order (isForced, type, menu, isPortrait), with booleans as 1 or 0 and a null type read
     * back as "".
     */
    data class Data (
        val isForced: Boolean,
        val type: String,
        val menu: String?,
        val isPortrait: Boolean
    ) : Parcelable {
        // Written by hand: the build runs no parcelize compiler plugin.
        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (isForced) 1 else 0)
            dest.writeString(type)
            dest.writeString(menu)
            dest.writeInt(if (isPortrait) 1 else 0)
        }

        companion object CREATOR : Parcelable.Creator<Data> {
            override fun createFromParcel(source: Parcel) =
                Data(source.readInt() != 0, source.readString() ?: "", source.readString(), source.readInt() != 0)

            override fun newArray(size: Int): Array<Data?> = arrayOfNulls(size)
        }
    }

    interface ButtonClickedListener {
        fun onClose()
        fun onBanner(banner: BannerList.Banner)
    }

    /**
     * onClickedForceButton receives data.type as its key when the force area is released inside
     * it.
     */
    interface ForceListener {
        fun getSavedForceTime(key: String): String
        fun onClickedForceButton(key: String)
    }

    /**
     * getClickedTime seeds the tab adapter; setClickedTime receives the adapter's list in onPause.
     */
    interface MenuListener {
        fun getClickedTime(): JSONObject
        fun setClickedTime(data: JSONObject)
    }

    /**
     * onView fires once setup in onCreate has finished.
     */
    interface OnViewListener {
        fun onView()
    }

    /*
        LifeCycle
     */

    @Suppress("DEPRECATION")
        protected override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Published right after super.onCreate, so isShow is true during the rest of setup.
        instance = this

        // The theme and the Promotion style are applied before setContentView, so inflated views
        // resolve the news colors from them.
        setTheme(com.galvivo.ui.R.style.Theme_Hive_AppCompat_Translucent)
        theme.applyStyle(Resource.getHiveStyleId(this, "Promotion"), true)

        setContentView(R.layout.activity_promotion_news_v2)

        // Built before restoreState, which may call lockOrientation through it.
        orientationHelper = HiveUiOrientationHelper(this, Util.getSystemScreenOrientation(HiveActivity.recentActivity, Configuration.hiveOrientation))

        val bundle = intent.getBundleExtra("bundle")
        // Android 13 and later use the typed getParcelable; older versions use the deprecated
        // form. Both fall back to a forced "news" screen when no data is present.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            data = bundle?.getParcelable("data", Data::class.java) ?: Data(
                isForced = true,
                type = "news",
                menu = null,
                isPortrait = false
            )
        } else {
            data = bundle?.getParcelable("data") ?: Data(
                isForced = true,
                type = "news",
                menu = null,
                isPortrait = false
            )
        }

        // Looked up before restoreState and the init steps, which add views to these layouts.
        frameLayout = findViewById(R.id.frameLayout_frameLayout)
        fullscreenLayout = findViewById(R.id.fullscreen_frameLayout)
        forceBtn = findViewById(R.id.forceBtn)
        forceTextView = findViewById(R.id.forceTextView)
        closeBtn = findViewById(R.id.frame_close_btn)

        window?.let { Util.hideSystemUI(it) }

        if (savedInstanceState != null) {
            restoreState(savedInstanceState)
        } else {
            // 처음 띄우는 경우 회전해도 고정되도록 systemOrientation으로 lock
            requestedOrientation = Util.getSystemScreenOrientation(this, Configuration.hiveOrientation)
            // 처음에 로드할 화면 초기화
            initState()
        }

        initForceLayout()
        initTabLayout(pageIndex)
        initCloseButton()

        viewListener?.onView()

        // An overlay consumes the back press first. Otherwise each NewsV2Fragment's own callback
        // is enabled only when visible, this callback disables itself for good, and the press is
        // dispatched again to the next enabled callback.
        onBackPressedDispatcher.addCallback(this) {
            showingView?.let {
                it.onBackPressed()
            } ?: run {
                supportFragmentManager.fragments.forEach {
                    if (it is NewsV2Fragment) {
                        it.backPressedCallback.isEnabled = it.isVisible
                    }
                }
                // disable self
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }
    }

    /**
     * Reapplies the system UI flags whenever the window regains focus, since they can reset while
     * focus is away.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window?.let { window ->
                window.decorView?.let { view ->
                    Util.setSystemUiVisibility(view)
                }
            }
        }
    }

    /**
     * Clears frame overlays and reports onClose before clearing instance, so isShow stays true
     * during that callback.
     */
    override fun onDestroy() {
        frameLayout.removeAllViews()
        buttonClickedListener?.onClose()
        instance = null
        super.onDestroy()
    }

    /**
     * Saves the adapter's click times; the cast throws when no adapter was set, and that failure
     * is caught and logged.
     */
    override fun onPause() {
        Logger.i("[NewsV2Activity] onPause()")
        try {
            with (tabRecyclerView.adapter as NewsV2TabRecyclerViewAdapter) {
                menuListener?.setClickedTime(clickedTimeList)
            }
        } catch (t: Throwable) {
            Logger.w("NewsV2Activity", "Failed to save clickedTime")
        }
        super.onPause()
    }

    /**
     * The page index is always saved; overlay state and the orientation lock are saved only while
     * an overlay is showing, so restoreState re-locks only then.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_PAGE_INDEX, pageIndex)

        showingView?.let {
            it.onSaveInstanceState(outState)
            outState.putString(KEY_SHOWING_VIEW_TYPE, it.viewType.value)
            outState.putInt(KEY_ACTIVITY_ORIENTATION, currentOrientation)

            if (it is NewsV2FullScreenView) {
                outState.putString(KEY_FULLSCREEN_VIEW_ORIENTATION, it.orientation)
            }
        }

        super.onSaveInstanceState(outState)
    }
}
