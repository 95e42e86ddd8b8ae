/*
 * Turns a JSON style object into either a solid-color or a linear-gradient background description.
 * Each variant can build its Drawable, report whether its background is light, expose text color
 * and size, and travel through a Parcel. The companion's from reads the JSON, picks a gradient
 * orientation from the angle, and parses colors and offsets. It falls back to a solid Color when
 * the gradient settings cannot be used. Each subclass writes its fields to a Parcel in a fixed
 * order that its CREATOR must read back in the same order.
 */
package com.valnerix.miniapp.config

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.util.TypedValue
import androidx.core.graphics.ColorUtils
import com.valnerix.miniapp.utils.StatusBarUtil
import com.zzwx.log.log
import com.zzwx.utils.Utility
import org.json.JSONObject

/**
 * Sealed, so callers can match exhaustively on Color and Gradient, which both keep nullable text
 * color and text size.
 */
sealed class BackgroundStyle : Parcelable {

    /**
     * Color ignores includeToolbar; Gradient uses it only to choose the drawable's height.
     */
    abstract fun createDrawable(context: Context, includeToolbar: Boolean): Drawable?

    abstract val fontSize: Int?

    abstract val tintColor: Int?

    abstract fun isBackgroundLight(): Boolean
    /**
     * Takes a ColorUtils luminance between 0 and 1 and is true only when it is strictly above 0.5,
     * so exactly 0.5 gives false; both isBackgroundLight overrides return this result.
     */
    fun isDarkText(bgLuminance: Double) = bgLuminance > 0.5


    data class Color(
        val backgroundColor: Int?, val textColor: Int?, val textSize: Int?
    ) : BackgroundStyle() {
        override fun createDrawable(context: Context, includeToolbar: Boolean): Drawable? {
            // With no background color no drawable is built and the caller gets null.
            return if (backgroundColor != null) ColorDrawable(backgroundColor) else null
        }

        override val fontSize: Int?
            get() = textSize

        override val tintColor: Int?
            get() = textColor

        /**
         * A missing background color reports false.
         */
        override fun isBackgroundLight(): Boolean {
            // 简单判断背景色亮度
            return backgroundColor?.let { isDarkText(ColorUtils.calculateLuminance(it)) } ?: false
        }

        override fun describeContents() = 0

        /**
         * Each nullable field is written as a presence flag, 0 for null or 1 followed by the
         * value, in the order backgroundColor, textColor, textSize; createFromParcel must read the
         * same sequence.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            if (backgroundColor == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(backgroundColor)
            }
            if (textColor == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(textColor)
            }
            if (textSize == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(textSize)
            }
        }

        companion object CREATOR : Parcelable.Creator<Color> {
            /**
             * Constructor arguments are evaluated left to right, so each flag read is followed by
             * its value read before the next field's flag, matching writeToParcel.
             */
            override fun createFromParcel(parcel: Parcel) = Color(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                })

            override fun newArray(size: Int) = arrayOfNulls<Color>(size)
        }
    }

    data class Gradient(
        val colors: List<Int>,
        val offsets: List<Float>,
        val orientation: GradientDrawable.Orientation,
        val backgroundColor: Int?,
        val textColor: Int?,
        val textSize: Int?
    ) : BackgroundStyle() {
        override fun createDrawable(
            context: Context,
            includeToolbar: Boolean
        ): Drawable {
            // The height h is the status bar height without a toolbar, or the theme's action bar
            // size in pixels with one.
            val drawable = GradientDrawable()
            val h: Int
            if (!includeToolbar) {
                h = StatusBarUtil.getStatusBarHeight(context)
            } else {
                val typedValue = TypedValue()
                // If the theme does not resolve actionBarSize, the height falls back to 0.
                h = if (context.theme.resolveAttribute(
                        android.R.attr.actionBarSize,
                        typedValue,
                        true
                    )
                ) {
                    TypedValue.complexToDimensionPixelSize(
                        typedValue.data,
                        context.resources.displayMetrics
                    )
                } else 0
            }
            // Sets the drawable's intrinsic size to a width of 200 and the height worked out
            // above.
            drawable.setSize(200, h)
            drawable.shape = GradientDrawable.RECTANGLE
            drawable.gradientType = GradientDrawable.LINEAR_GRADIENT
            drawable.orientation = orientation
            val colorsArray = colors.toIntArray()
            // Custom stop positions are used only on API 29 or later, where setColors accepts
            // offsets, and only when there is exactly one offset per color; otherwise the colors
            // are spread evenly.
            if (offsets.isNotEmpty() && offsets.size == colors.size  && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                drawable.setColors(colorsArray, offsets.toFloatArray())
            } else {
                drawable.setColors(colorsArray)
            }
            // The bitmap is drawn only to log its density and is recycled at once; the returned
            // drawable does not depend on it.
            val bitmap = Utility.ImageUtil.drawableToBitmap(drawable)
            log.e(false, "【BackgroundStyle】bmp: ${bitmap.density}")
            bitmap.recycle()
            return drawable
        }

        override val fontSize: Int?
            get() = textSize

        override val tintColor: Int?
            get() = textColor

        override fun isBackgroundLight(): Boolean {
            // Averages luminance over all colors, e.g. white and black give (1.0 + 0.0) / 2 = 0.5,
            // which is not above 0.5, so the result is false; an empty list returns false.
            val bgLuminance = colors.takeIf { it.isNotEmpty() }
                ?.let { colorList ->
                    colorList.sumOf { ColorUtils.calculateLuminance(it) } / colorList.size
                } ?: return false

            return isDarkText(bgLuminance)
        }

        override fun describeContents() = 0

        override fun writeToParcel(parcel: Parcel, flags: Int) {

            // Lists are written size first and then their elements, so the reader can rebuild them
            // with List(size).
            parcel.writeInt(colors.size)
            colors.forEach {
                parcel.writeInt(it)
            }

            parcel.writeInt(offsets.size)
            offsets.forEach {
                parcel.writeFloat(it)
            }

            // Orientation is stored by its enum name and restored with valueOf in
            // createFromParcel.
            parcel.writeString(orientation.name)
            if (backgroundColor == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(backgroundColor)
            }
            if (textColor == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(textColor)
            }
            if (textSize == null) {
                parcel.writeInt(0)
            } else {
                parcel.writeInt(1)
                parcel.writeInt(textSize)
            }
        }

        companion object CREATOR : Parcelable.Creator<Gradient> {
            override fun createFromParcel(parcel: Parcel): Gradient {
                // Reads follow the write order exactly: colors, offsets, orientation name, then
                // three flagged nullable ints.
                val colors = parcel.readInt().let { size ->
                    List(size) {
                        parcel.readInt()
                    }
                }
                val offsets = parcel.readInt().let { size ->
                    List(size) {
                        parcel.readFloat()
                    }
                }
                // The !! throws if no string is present; writeToParcel always writes the name at
                // this position.
                val orientation = GradientDrawable.Orientation.valueOf(parcel.readString()!!)
                val backgroundColor = if (parcel.readInt() == 0) null else parcel.readInt()
                val textColor = if (parcel.readInt() == 0) null else parcel.readInt()
                val textSize = if (parcel.readInt() == 0) {
                    null
                } else {
                    parcel.readInt()
                }

                return Gradient(
                    colors,
                    offsets,
                    orientation,
                    backgroundColor,
                    textColor,
                    textSize
                )
            }

            override fun newArray(size: Int) = arrayOfNulls<Gradient>(size)
        }
    }

    companion object {

        @JvmStatic
        fun from(json: JSONObject?): BackgroundStyle {
            // With a null json every input defaults, angle to 0 and text size and colors to null,
            // so the result is a Color with all fields null.
            val colors = json?.optString("colors") ?: ""
            // The angle is in degrees and its branches are tried top to bottom, so -22 matches
            // LEFT_RIGHT before the TL_BR range. Anything outside -338..337, such as 400, falls to
            // LEFT_RIGHT. For example, 45 gives BL_TR and 270 gives TOP_BOTTOM.
            val angle = json?.optInt("angle", 0) ?: 0
            val offsetsStr = json?.optString("offsets") ?: ""

            // 角度转换方向
            val orientation = when {
                // 左右基础方向（|角度|≤22.5）
                angle in -22..22 -> GradientDrawable.Orientation.LEFT_RIGHT
                // 左下角方向（23-67）
                angle in 23..67 || angle in -338..-294 -> GradientDrawable.Orientation.BL_TR
                // 底部方向（68-112）
                angle in 68..112 || angle in -293..-249 -> GradientDrawable.Orientation.BOTTOM_TOP
                // 右下角方向（113-157）
                angle in 113..157 || angle in -248..-204 -> GradientDrawable.Orientation.BR_TL
                // 右侧基础方向（158-202）
                angle in 158..202 || angle in -203..-159 -> GradientDrawable.Orientation.RIGHT_LEFT
                // 右上角方向（203-247）
                angle in 203..247 || angle in -158..-114 -> GradientDrawable.Orientation.TR_BL
                // 顶部方向（248-292）
                angle in 248..292 || angle in -113..-69 -> GradientDrawable.Orientation.TOP_BOTTOM
                // 左上角方向（293-337）
                angle in 293..337 || angle in -68..-22 -> GradientDrawable.Orientation.TL_BR
                else -> GradientDrawable.Orientation.LEFT_RIGHT
            }

            // An absent key or a string that parseColor cannot read makes runCatching yield null.
            val tintColor = kotlin.runCatching {
                json?.optString("tintColor")?.let { android.graphics.Color.parseColor(it) }
            }.getOrNull()

            val backgroundColor = kotlin.runCatching {
                json?.optString("backgroundColor")
                    ?.let { android.graphics.Color.parseColor(it) }
            }.getOrNull()
            // optInt returns 0 for a missing or non-numeric fontSize, so textSize is null only
            // when json itself is null.
            val textSize = kotlin.runCatching {
                json?.optInt("fontSize")
            }.getOrNull()

            val parsedColors = parseGradientColors(colors)
            val style: BackgroundStyle

            // 校验梯度配置合法性
            if (json?.optString("type") == "gradient" &&
                parsedColors != null &&
                parsedColors.size > 1
            ) {
                // 生成默认均匀偏移值（当偏移值无效时）
                val sanitizedOffsets = if (offsetsStr.isBlank()) {
                    // Even spread: with 3 colors the step is 0.5, giving offsets 0, 0.5 and 1; the
                    // check parsedColors.size > 1 keeps the divisor from being zero.
                    val step = 1f / (parsedColors.size - 1)
                    parsedColors.indices.map { it * step }
                } else {
                    // 验证用户提供的偏移值
                    val rawOffsets = offsetsStr.split(",").mapNotNull {
                        // Entries that are not numbers are dropped, so "0, x, 1" with three colors
                        // yields two offsets and triggers the even fallback; values are not
                        // checked for range or order.
                        it.trim().toFloatOrNull()
                    }
                    if (rawOffsets.size != parsedColors.size) {
                        // 数量不匹配时回退到均匀分布
                        parsedColors.indices.map { it * (1f / (parsedColors.size - 1)) }
                    } else {
                        rawOffsets
                    }
                }

                // The JSON tintColor becomes the gradient's text color, and backgroundColor is
                // kept alongside the gradient colors.
                style = Gradient(
                    colors = parsedColors,
                    offsets = sanitizedOffsets,
                    orientation = orientation,
                    backgroundColor = backgroundColor,
                    textColor = tintColor,
                    textSize = textSize
                )
            } else {
                // 非法梯度配置决策逻辑
                val finalColor = when {
                    // The solid fallback prefers an explicit backgroundColor, then the first
                    // parsed color; e.g. type "gradient" with only one readable color yields a
                    // Color of that color.
                    backgroundColor != null -> backgroundColor

                    // 从梯度中取首色
                    parsedColors?.isNotEmpty() == true -> parsedColors.first()

                    else -> null
                }

                style = Color(
                    backgroundColor = finalColor,
                    textColor = tintColor,
                    textSize = textSize
                )
            }
            return style
        }

        // 无法解析的颜色会被跳过
        private fun parseGradientColors(colors: String?): List<Int>? {
            // Each comma-separated entry is trimmed and parsed, and unreadable ones are skipped,
            // so three entries with one unreadable give a list of two; a non-null input never
            // returns null.
            return colors?.split(",")?.mapNotNull { colorStr ->
                try {
                    android.graphics.Color.parseColor(colorStr.trim())
                } catch (e: Exception) {
                    null
                }
            }
        }
    }
}
