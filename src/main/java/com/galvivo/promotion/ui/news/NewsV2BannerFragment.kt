/*
 * Shows a fragment's banners in a vertical RecyclerView and routes each tapped banner by its link
 * scheme. The list comes from the two-argument constructor and is given to the adapter unchanged,
 * so an adapter position indexes the same list. On a tap, the shared banner listener on
 * NewsV2Activity's companion is told first. Then the link goes either to the companion's scheme
 * handler or to the host activity's addView. Back press closes the whole host activity.
 */
package com.galvivo.promotion.ui.news

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Scheme
import com.galvivo.promotion.R

class NewsV2BannerFragment : NewsV2Fragment {
    private var menu: Navigation.Menu? = null
    private var bannerList: ArrayList<BannerList.Banner>? = null

    /**
     * Leaves menu and bannerList null, so taps are ignored because the click handler skips a null
     * list.
     */
    constructor() : super() {}
    constructor(menu: Navigation.Menu, bannerList: ArrayList<BannerList.Banner>?) : super() {
        this.menu = menu
        this.bannerList = bannerList
    }

    override fun onBackPressed() {
        activity?.finish()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no attached activity, the view comes from the superclass instead.
        return activity?.let { activity ->
            val view = inflater.inflate(
                R.layout.news_banner_fragment,
                container,
                false
            ) as ViewGroup

            val listView = view.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
            listView.layoutManager = LinearLayoutManager(activity)
            val adapter =
                NewsV2BannerRecyclerViewAdapter(activity, bannerList)
            adapter.setOnItemClickListener(object :
                NewsV2BannerRecyclerViewAdapter.OnItemClickListener {
                // Passing a link to addView requires the host activity to be a NewsV2Activity,
                // since the other branch casts to it.
                override fun onItemClick(v: View?, position: Int) {
                    bannerList?.let {
                        // The adapter was built from this same list, so position maps straight to
                        // it.
                        val banner = it[position]
                        NewsV2Activity.Companion.buttonClickedListener?.onBanner(banner)
                        // "intent" and "interwork" links are handed to the scheme handler; anything else opens a view
                        when (Uri.parse(banner.link).scheme) {
                            "intent", "interwork" -> NewsV2Activity.Companion.schemeEventFunc.invoke(
                                Scheme(
                                    banner.link
                                )
                            )
                            else -> (activity as NewsV2Activity).addView(
                                banner.viewType,
                                banner.link,
                                orientation = banner.orientation
                            )
                        }
                    }
                }

            })

            listView.adapter = adapter
            return view
        } ?: return super.onCreateView(inflater, container, savedInstanceState)
    }

}
