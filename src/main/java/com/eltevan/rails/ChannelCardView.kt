package com.eltevan.rails

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * A channel card cell: a focus ring with a gap around the channel's logo, fitted inside the card,
 * or the channel's title when it has no logo.
 */
class ChannelCardView(context: Context) : FrameLayout(context) {
  private val density = resources.displayMetrics.density
  private val ringStroke = dp(2f)
  private val ringGap = dp(2f)

  private val logo = ImageView(context)
  private val titleView = TextView(context)

  private val ringDrawable =
    GradientDrawable().apply {
      cornerRadius = dp(8f).toFloat()
      // As on the poster card, the transparent stroke reserves the ring's width.
      setStroke(ringStroke, Color.TRANSPARENT)
    }

  init {
    isFocusable = true
    isFocusableInTouchMode = false
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS

    background = ringDrawable
    val insets = ringStroke + ringGap
    setPadding(insets, insets, insets, insets)

    // Fitted, not cropped: a wide or tall logo stays whole inside the card.
    logo.scaleType = ImageView.ScaleType.FIT_CENTER
    logo.setBackgroundColor(RailsTheme.colPanel)
    addView(logo, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    titleView.setTextColor(RailsTheme.colText)
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    titleView.gravity = Gravity.CENTER
    titleView.maxLines = 2
    titleView.ellipsize = TextUtils.TruncateAt.END
    titleView.setPadding(dp(8f), 0, dp(8f), 0)
    titleView.visibility = GONE
    addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    onFocusChangeListener = ringFocusListener(ringDrawable, ringStroke)
  }

  private fun dp(v: Float): Int = (v * density).toInt()

  /** Bind a channel; [onPress]/[onLongPress] handle click and long click. */
  fun bind(
    item: RailItem,
    onPress: () -> Unit,
    onLongPress: () -> Unit,
  ) {
    logo.setBackgroundColor(RailsTheme.colPanel)
    if (item.posterUrl != null) {
      titleView.visibility = GONE
      Glide.with(logo).load(item.posterUrl).into(logo)
    } else {
      Glide.with(logo).clear(logo)
      logo.setImageDrawable(null)
      titleView.text = item.title
      titleView.visibility = VISIBLE
    }
    setOnClickListener { onPress() }
    setOnLongClickListener {
      onLongPress()
      true
    }
  }

  /** Placeholder: skeleton block, no text and no handlers. */
  fun bindSkeleton() {
    titleView.visibility = GONE
    Glide.with(logo).clear(logo)
    logo.setImageDrawable(null)
    logo.setBackgroundColor(RailsTheme.colSkeleton)
    setOnClickListener(null)
    setOnLongClickListener(null)
  }

  fun recycle() {
    Glide.with(logo).clear(logo)
    logo.setImageDrawable(null)
  }
}
