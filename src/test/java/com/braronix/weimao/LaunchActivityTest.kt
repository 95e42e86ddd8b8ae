package com.braronix.weimao

import android.view.View
import com.braronix.weimao.base.BaseSharePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchActivityTest {

    @Test
    fun bootsFromManifestAndShowsGuideOnFirstOpen() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, WeimaoApp.instance)

        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

        assertEquals(View.VISIBLE, activity.mCubePager.visibility)
        assertEquals(3, activity.mCubePager.adapter!!.count)
        assertFalse(BaseSharePreference.getInstance().getBoolean("first_open", true))
    }
}
