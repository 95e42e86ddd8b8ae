/*
 * The cube look comes from cubeTransformer, which rotates each page about the edge it shares with
 * its neighbour. Timed paging comes from autoMoveRunnable, which reposts itself every mInterval
 * while the pager is attached. Automatic turns are slowed to mDuration by swapping ViewPager's
 * private scroller for one that overrides the duration only while its fixed flag is set; user
 * swipes keep ViewPager's own timing. restartAutoMove is the single place that cancels and
 * reschedules the timer, and it runs on attach and whenever the mode or interval changes.
 */
package com.braronix.weimao.view

import android.content.Context
import android.util.AttributeSet
import android.view.animation.DecelerateInterpolator
import android.widget.Scroller
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager whose pages turn like the faces of a cube (3D) and that can move on by itself every
 * interval, each automatic turn taking duration ms. The setters chain.
 */
class CubePager(context: Context, attrs: AttributeSet?) : ViewPager(context, attrs) {

    private var mAutoMove = false
    /**
     * Degrees at a full page offset; with 90, a neighbouring page stands at right angles.
     */
    private var mMaxRotate = 90f
    private var mInterval = 3000L
    private var mDuration = 600

    /** Replaces ViewPager's scroller so that automatic turns take mDuration. */
    private val mScroller = object : Scroller(context, DecelerateInterpolator()) {
        // Set only around the automatic setCurrentItem, so scrolls started elsewhere keep the
        // duration ViewPager asks for.
        var fixed = false
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (fixed) mDuration else duration)
        }
    }

    /** Each page turns about its edge with the neighbour, up to mMaxRotate degrees. */
    private val cubeTransformer = ViewPager.PageTransformer { page, position ->
        page.pivotX = if (position < 0) page.width.toFloat() else 0f
        page.pivotY = page.height * 0.5f
        // Position runs from -1 (page fully left) to 1 (fully right) and is clamped beyond that.
        // With mMaxRotate 90, a page at 0.5 turns 45 degrees and off-screen pages stay at plus or
        // minus 90.
        page.rotationY = mMaxRotate * position.coerceIn(-1f, 1f)
    }

    private val autoMoveRunnable = object : Runnable {
        override fun run() {
            // With fewer than two pages there is nothing to turn to, but the runnable still
            // reposts, so paging resumes once pages are added.
            val count = adapter?.count ?: 0
            if (visibility == VISIBLE && count > 1) {
                mScroller.fixed = true
                // The modulo wraps the last page to the first: with 5 pages, item 4 goes to 0.
                setCurrentItem((currentItem + 1) % count, true)
                mScroller.fixed = false
            }
            // Reposts even while hidden; only removeCallbacks in restartAutoMove or
            // onDetachedFromWindow stops the loop.
            postDelayed(this, mInterval)
        }
    }

    init {
        try {
            // Kotlin runs initialisers and init blocks in declaration order, so mScroller already
            // exists when this assigns it to ViewPager's private field.
            ViewPager::class.java.getDeclaredField("mScroller").apply { isAccessible = true }.set(this, mScroller)
        } catch (e: ReflectiveOperationException) {
            // keeps ViewPager's own scroller and its durations
        }
    }

    fun setWith3D(with3D: Boolean): CubePager {
        // false keeps the normal child drawing order.
        setPageTransformer(false, if (with3D) cubeTransformer else null)
        return this
    }

    fun setAutoMove(autoMove: Boolean): CubePager {
        mAutoMove = autoMove
        restartAutoMove()
        return this
    }

    fun setMaxRotate(maxRotate: Float): CubePager {
        // Read by the transformer on each call, so the new angle shows from the next scroll.
        mMaxRotate = maxRotate
        return this
    }

    fun setInterval(interval: Long): CubePager {
        mInterval = interval
        restartAutoMove()
        return this
    }

    fun setDuration(duration: Int): CubePager {
        // Used from the next automatic turn on.
        mDuration = duration
        return this
    }

    private fun restartAutoMove() {
        removeCallbacks(autoMoveRunnable)
        // Does nothing until the pager is attached, and onAttachedToWindow schedules it then; the
        // setters may therefore be called before the view is shown.
        if (mAutoMove && isAttachedToWindow) postDelayed(autoMoveRunnable, mInterval)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        restartAutoMove()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(autoMoveRunnable)
        super.onDetachedFromWindow()
    }
}
