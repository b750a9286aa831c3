/*
 * Bundles optional settings for a text view's compound drawables. Each side's icon can be given as
 * a resource id or a Drawable, together with an RTL flag, padding and icon size in pixels,
 * dimension resources for padding, width, height or square size, and a tint color resource. Every
 * field defaults to null, or false.
 */
package ui.vectortext

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.Px

/**
 * Being a data class, it provides equals and copy.
 */
data class VectorTextViewParams(
    @DrawableRes var drawableStartRes : Int? = null,
    @DrawableRes var drawableEndRes : Int? = null,
    @DrawableRes var drawableBottomRes : Int? = null,
    @DrawableRes var drawableTopRes : Int? = null,
    var drawableStart: Drawable? = null,
    var drawableEnd: Drawable? = null,
    var drawableBottom: Drawable? = null,
    var drawableTop: Drawable? = null,
    var isRtlLayout : Boolean = false,

    @Px val compoundDrawablePadding : Int? = null,
    @Px val iconWidth: Int? = null,
    @Px val iconHeight : Int? = null,

    @DimenRes var compoundDrawablePaddingRes : Int? = null,

    @ColorRes var tintColor : Int? = null,

    @DimenRes var widthRes : Int? = null,
    @DimenRes var heightRes : Int? = null,
    @DimenRes var squareSizeRes : Int? = null
)
