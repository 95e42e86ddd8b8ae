/*
 * Builds each page from one data item through getItemView and keeps the views of destroyed pages
 * in a queue. The oldest kept view is offered as convertView for the next page built. The view
 * itself is the object ViewPager tracks, so isViewFromObject compares identity.
 */
package com.braronix.weimao.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages of a CubePager, one per item of data, made by getItemView; views of removed pages come
 * back as convertView.
 */
abstract class CubePagerAdapter<T>(protected val mContext: Context, protected val mData: List<T>) : PagerAdapter() {
    private val recycled = ArrayDeque<View>()

    abstract fun getItemView(position: Int, parent: ViewGroup?, convertView: View?, item: T?): View

    override fun getCount(): Int = mData.size

    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // getOrNull hands a null item for a position past the data instead of throwing.
        val view = getItemView(position, container, recycled.removeFirstOrNull(), mData.getOrNull(position))
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        recycled.addLast(`object`)
    }
}
