/*
 * Robolectric tests for how JSON style objects become background and page styles, and for the
 * Parcelable round trip of styles and of the mini-app web config. BackgroundStyle.from turns a
 * colour list, offsets and an angle into either a gradient or a flat colour. PageStyle.from builds
 * bar flags and the status bar text choice on top of that, and it takes the config's style for any
 * bar the JSON leaves out.
 */
package com.valnerix.miniapp.config

import android.graphics.Color
import android.graphics.drawable.GradientDrawable.Orientation
import android.os.Parcel
import com.braronix.weimao.hybrid.WeimaoPlugin
import com.valnerix.miniapp.component.MiniAppWebConfig
import com.valnerix.miniapp.db.DBMiniApp
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StyleRulesTest {

    /**
     * Parses the JSON text and hands it to BackgroundStyle.from.
     */
    private fun background(json: String) = BackgroundStyle.from(JSONObject(json))

    @Test
    fun backgroundsParseFlatColoursAndGradients() {
        // Colours split on commas with spaces allowed, offsets parse as floats, and an angle of 45
        // gives bottom-left to top-right; the tint colour and font size are carried into the
        // style.
        assertEquals(
            BackgroundStyle.Gradient(listOf(Color.RED, Color.GREEN, Color.BLUE), listOf(0f, 0.2f, 1f), Orientation.BL_TR, null, Color.WHITE, 16),
            background("""{"type":"gradient","colors":"#ff0000, #00ff00,#0000ff","offsets":"0,0.2,1","angle":45,"tintColor":"#ffffff","fontSize":16}"""))
        // offsets that do not match the colours are spread evenly; the angle picks the direction
        val even = background("""{"type":"gradient","colors":"#ff0000,#00ff00,#0000ff","offsets":"0,1","angle":-90}""") as BackgroundStyle.Gradient
        // Two offsets do not match three colours, so even steps replace them: 0, 0.5 and 1.
        assertEquals(listOf(0f, 0.5f, 1f), even.offsets)
        // An angle of -90 maps to top to bottom, and 180 in the next check maps to right to left.
        assertEquals(Orientation.TOP_BOTTOM, even.orientation)
        assertEquals(Orientation.RIGHT_LEFT, (background("""{"type":"gradient","colors":"#000000,#ffffff","angle":180}""") as BackgroundStyle.Gradient).orientation)
        // not a gradient: the background colour, else the first colour given
        assertEquals(BackgroundStyle.Color(Color.parseColor("#239bff"), null, 0), background("""{"type":"flat","colors":"#239bff,#017df7"}"""))
        // An explicit backgroundColor wins over the colours list.
        assertEquals(Color.BLACK, (background("""{"type":"flat","colors":"#239bff","backgroundColor":"#000000"}""") as BackgroundStyle.Color).backgroundColor)
        // Lightness is judged from the colours: two near-white colours count as light, and the
        // blue in the next check does not.
        assertTrue(background("""{"type":"gradient","colors":"#ffffff,#eeeeee"}""").isBackgroundLight())
        assertFalse(background("""{"backgroundColor":"#0883f9"}""").isBackgroundLight())
    }

    @Test
    fun pageStyleHidesBarsAndPicksTheStatusBarText() {
        // the style the app opens its home page with
        val home = PageStyle.from(JSONObject("""{"hideNavBar":true,"hideAppBar":true,"appBarColor":"#0883f9",
            "appBar":{"type":"flat","colors":"#239bff,#017df7","offsets":"0,1","angle":0}}"""), null)
        // The flat appBar keeps only its first colour, and because the blue appBarColor is not
        // light, the dark status bar text flag comes out false.
        assertEquals(PageStyle(true, true, Color.parseColor("#0883f9"), false, BackgroundStyle.Color(Color.parseColor("#239bff"), null, 0), null), home)
        // an explicit flag wins; else the app bar colour, then the gradient's mean lightness decide; else dark text
        assertFalse(PageStyle.from(JSONObject("""{"darkStatusBarText":false,"appBarColor":"#ffffff"}"""), null).darkStatusBarText!!)
        // A white app bar colour on its own asks for dark text.
        assertTrue(PageStyle.from(JSONObject("""{"appBarColor":"#ffffff"}"""), null).darkStatusBarText!!)
        // The mean of white and black is not treated as light, so the text does not turn dark.
        assertFalse(PageStyle.from(JSONObject("""{"appBar":{"type":"gradient","colors":"#ffffff,#000000"}}"""), null).darkStatusBarText!!)
        // With nothing to decide from, the flag is true rather than null.
        assertTrue(PageStyle.from(JSONObject("{}"), null).darkStatusBarText!!)
        // bars the page leaves out follow the config's style
        val config = MiniAppWebConfig.getMiniAppConfig(null, null, PageStyle(hideNavBar = true, hideAppBar = true))
        // Only hideAppBar is given, so hideNavBar comes from the config, while the explicit false
        // wins for the app bar.
        PageStyle.from(JSONObject("""{"hideAppBar":false}"""), config).let {
            assertTrue(it.hideNavBar)
            assertFalse(it.hideAppBar)
        }
    }

    @Test
    fun stylesAndTheMiniAppConfigSurviveAParcel() {
        // Both background styles mix null and non-null fields, so the parcel must keep the nulls
        // apart from the values.
        val style = PageStyle(false, true, Color.RED, null,
            BackgroundStyle.Gradient(listOf(Color.RED, Color.BLUE), listOf(0f, 1f), Orientation.TL_BR, Color.GREEN, null, 14),
            BackgroundStyle.Color(null, Color.WHITE, null))
        // A database record with id, name, source path and trusted host filled in, which is
        // wrapped into the config together with the plugin class and the style.
        val app = DBMiniApp().apply { open_id = 1001; app_name = "微猫"; source_path = "/data/mini-app/1001"; trust_host = "*" }
        val parcel = Parcel.obtain()
        // Both objects go into one parcel and are read back in the same order after rewinding to
        // position 0.
        parcel.writeParcelable(style, 0)
        parcel.writeParcelable(MiniAppWebConfig.getMiniAppConfig(app, WeimaoPlugin::class.java, style), 0)
        parcel.setDataPosition(0)
        assertEquals(style, parcel.readParcelable<PageStyle>(javaClass.classLoader))
        // The config comes back as a WebConfig read with the test's class loader.
        val config = parcel.readParcelable<WebConfig>(javaClass.classLoader)!!
        parcel.recycle()
        // The page style survives inside the config, and the plugin comes back as an instance of
        // the class that was passed in.
        assertEquals(style, config.showNavigationBar())
        assertTrue(config.appPlugin() is WeimaoPlugin)
    }
}
