/*
 * Robolectric tests of four platform pieces on the mini-app side: a named preference store that
 * keeps typed, serializable and JSON values across instances; the two manifest content providers
 * and which of them registers itself with ServiceManager; the SQLite helper's PROGRAM table; and
 * the progress HUD's spinner and progress dialogs. Each test builds its own objects from the
 * shared Robolectric application, so no test depends on another having run first.
 */
package com.valnerix.miniapp

import android.app.Activity
import android.net.Uri
import android.widget.ProgressBar
import android.widget.TextView
import com.flyingpigeon.library.ServiceManager
import com.google.gson.reflect.TypeToken
import com.valnerix.miniapp.component.AppModulePreference
import com.valnerix.miniapp.manager.ProgramDatabaseHelper
import com.valnerix.miniapp.media.ProgressHUD
import com.valnerix.miniapp.provider.MiniAppProvider
import com.valnerix.miniapp.provider.ServiceApiImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Platform jobs on the mini-app side. */
@RunWith(RobolectricTestRunner::class)
class PlatformMiniAppTest {
    /**
     * The Robolectric application, used for its content resolver and for the expected database
     * path.
     */
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A data class, so equals compares fields and the putObject and getObject round trip can be
     * checked with assertEquals.
     */
    data class Place(val name: String, val level: Int)

    @Test
    fun modulePreferenceKeepsTypedSerializableAndJsonValuesAndNullRemoves() {
        // Writes go through this instance and reads through a second one built with the same name,
        // so the assertions show the values reach the shared store rather than staying in one
        // object.
        val pref = AppModulePreference("platform")
        pref.putString("s", "v").putInt("i", 3).putLong("l", 4L).putBoolean("b", true)
        pref.putArrayList("ser", arrayListOf("a", "b"))
        pref.putList("json", listOf("x", "y"))
        pref.putObject("obj", Place("home", 2))

        val again = AppModulePreference("platform")
        // An Int written with putInt reads back as the text "3" through getString.
        assertEquals(listOf("v", "3"), listOf(again.getString("s"), again.getString("i")))
        assertEquals(4L, again.getLong("l", 0L))
        assertTrue(again.getBoolean("b", false))
        // Each collection is read back with the getter that matches the putter that stored it.
        assertEquals(arrayListOf("a", "b"), again.getArrayList<String>("ser"))
        assertEquals(listOf("x", "y"), again.getList<String>("json"))
        assertEquals(Place("home", 2), again.getObject("obj", Place::class.java))
        // getTypeTokenObject reads the same stored object through a Gson TypeToken, the form
        // needed for generic types that a plain Class cannot express.
        assertEquals(Place("home", 2), again.getTypeTokenObject("obj", object : TypeToken<Place>() {}))
        // A key that was never written gives an empty list, not null.
        assertEquals(arrayListOf<String>(), again.getArrayList<String>("missing"))

        // A null value removes the key, so reads fall back to their defaults.
        again.putString("s", null).putLong("l", null).putBoolean("b", null)
        // putObject and putSerializable take null as well, and it removes those keys too.
        again.putObject("obj", null)
        again.putSerializable("ser", null)
        // The checks go through the first instance, which must also see the removals made through
        // the second.
        listOf("s", "l", "b", "obj", "ser").forEach { assertFalse(it, pref.contains(it)) }
        // With the key gone, getObject returns the default that was passed in.
        assertEquals(Place("none", 0), again.getObject("obj", Place::class.java, Place("none", 0)))
    }

    @Test
    fun providersStartFromTheManifestAndOnlyMiniAppProviderPublishesItself() {
        // A call to each authority makes the resolver start the provider declared for it; the
        // method name only serves to trigger the call.
        for (name in listOf("MiniAppProvider", "ServiceApiImpl")) {
            app.contentResolver.call(Uri.parse("content://com.braronix.weimao.miniapp.$name"), "ping", null, null)
        }
        // ServiceManager keeps its registered services in a private field, which is read here by
        // reflection to see which providers published themselves.
        val published = ServiceManager::class.java.getDeclaredField("services")
            .apply { isAccessible = true }.get(ServiceManager.getInstance()) as List<*>
        assertTrue(published.any { it is MiniAppProvider })
        assertFalse(published.any { it is ServiceApiImpl })
    }

    @Test
    fun programHelperCreatesTheProgramTable() {
        // getHelper takes no context, and opening a writable database is what creates the tables
        // on first use.
        val db = ProgramDatabaseHelper.getHelper().writableDatabase
        val columns = db.rawQuery("PRAGMA table_info(PROGRAM)", null).use { c ->
            generateSequence { if (c.moveToNext()) c.getString(1) else null }.toList()
        }
        // Order is compared as well, so adding, removing or moving a column in the helper breaks
        // this assertion.
        assertEquals(listOf("id", "open_id", "app_name", "source_path", "package_file", "check_sum", "entry",
            "config", "remote_url", "app_version", "build_code", "update_time"), columns)
        assertEquals(app.getDatabasePath(ProgramDatabaseHelper.DB_NAME).path, db.path)
    }

    @Test
    fun progressHudShowsUpdatesAndDismisses() {
        // The HUD needs a started activity to attach its dialogs to.
        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        val hud = ProgressHUD(controller.get())
        hud.showHUD("加载中")
        val spinner = ShadowDialog.getLatestDialog()
        // The spinner dialog can be cancelled by the user.
        assertTrue(spinner.isShowing && shadowOf(spinner).isCancelable)
        hud.dismissHUD()
        assertFalse(spinner.isShowing)

        hud.showProgressHUD("准备下载！")
        val bar = ShadowDialog.getLatestDialog()
        // Fractions become truncated percentages on the bar: 0.456 gives 45 as progress, and 0.5
        // gives 50 as secondary progress.
        hud.updateProgressHUD(0.456f, 0.5f)
        val view = bar.window!!.decorView
        // Walks the dialog's view tree breadth first, one level at a time, and returns the first
        // view of the given type; the walk ends when a level has no children.
        fun find(type: Class<*>) = generateSequence(listOf(view)) { level ->
            level.flatMap { v -> if (v is android.view.ViewGroup) (0 until v.childCount).map(v::getChildAt) else emptyList() }
                .ifEmpty { null }
        }.flatten().first { type.isInstance(it) }
        val progress = find(ProgressBar::class.java) as ProgressBar
        assertEquals(listOf(45, 50), listOf(progress.progress, progress.secondaryProgress))
        assertTrue(bar.isShowing)
        // The third argument replaces the text shown in the progress dialog.
        hud.updateProgressHUD(1f, 0f, "保存中（100%）")
        assertEquals("保存中（100%）", (find(TextView::class.java) as TextView).text.toString())
        hud.dismissProgressHUD()
        assertFalse(bar.isShowing)

        // After the activity finishes, showProgressHUD is called again, and the earlier progress
        // dialog must stay hidden.
        controller.get().finish()
        hud.showProgressHUD("太迟了")
        assertFalse(bar.isShowing)
    }
}
