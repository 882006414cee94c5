/*
 * Builds one focusable rail card: a vertical stack holding a padded ring frame, then a title row
 * and a year row. Inside the ring, a rounded-corner poster image sits under a centered fallback
 * title. bind fills the card from a RailItem and loads the poster with Glide, or shows the
 * fallback text when there is no URL. bindSkeleton shows an empty placeholder instead, and recycle
 * releases the image. Focus changes only the ring's stroke color and the card's scale, so layout
 * never shifts.
 */
package com.eltevan.rails

import android.content.Context
import android.graphics.Color
import android.graphics.Outline
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide

/**
 * A poster card cell: a focus ring with a gap around a [posterHeight] image,
 * title and year below. [totalHeight] is the pixel height of the whole cell.
 */
class PosterCardView(
  context: Context,
  private val cardWidth: Int,
  private val posterHeight: Int,
  textAreaHeight: Int,
) : LinearLayout(context) {
  private val density = resources.displayMetrics.density
  private val ringStroke = dp(2f)
  private val ringGap = dp(2f)

  /**
   * Matches the ring's height plus the text area; e.g. density 2 gives stroke 4 and gap 4, so
   * poster 300 and text 60 give 300 + 16 + 60 = 376.
   */
  val totalHeight: Int = posterHeight + 2 * (ringStroke + ringGap) + textAreaHeight

  private val ring = FrameLayout(context)
  private val poster = ImageView(context)
  private val fallbackTitle = TextView(context)
  private val titleView = TextView(context)
  private val yearView = TextView(context)

  private val ringDrawable =
    GradientDrawable().apply {
      cornerRadius = dp(8f).toFloat()
      // The stroke starts transparent at full width, so focus only recolors it and the poster
      // never moves.
      setStroke(ringStroke, Color.TRANSPARENT)
    }

  init {
    orientation = VERTICAL
    isFocusable = true
    isFocusableInTouchMode = false
    // The card itself takes focus; its children never do.
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS

    ring.background = ringDrawable
    val insets = ringStroke + ringGap
    // Padding by stroke plus gap keeps the poster clear of the ring's stroke.
    ring.setPadding(insets, insets, insets, insets)
    addView(
      ring,
      LayoutParams(LayoutParams.MATCH_PARENT, posterHeight + 2 * insets),
    )

    poster.scaleType = ImageView.ScaleType.CENTER_CROP
    poster.setBackgroundColor(RailsTheme.colPanel)
    poster.clipToOutline = true
    poster.outlineProvider =
      object : ViewOutlineProvider() {
        override fun getOutline(
          view: View,
          outline: Outline,
        ) {
          // Uses the view's current size on each outline query, so the 4dp rounded clip follows
          // layout changes.
          outline.setRoundRect(0, 0, view.width, view.height, dp(4f).toFloat())
        }
      }
    ring.addView(poster, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

    fallbackTitle.setTextColor(RailsTheme.colText)
    fallbackTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
    fallbackTitle.gravity = Gravity.CENTER
    fallbackTitle.setPadding(dp(10f), dp(10f), dp(10f), dp(10f))
    fallbackTitle.visibility = GONE
    // Added after the poster, so it draws on top of it in the frame.
    ring.addView(
      fallbackTitle,
      FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT),
    )

    titleView.setTextColor(RailsTheme.colText)
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
    titleView.maxLines = 1
    titleView.ellipsize = TextUtils.TruncateAt.END
    titleView.setPadding(dp(4f), dp(6f), dp(4f), 0)
    addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    yearView.setTextColor(RailsTheme.colTextMuted)
    yearView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
    yearView.maxLines = 1
    yearView.setPadding(dp(4f), 0, dp(4f), 0)
    addView(yearView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

    onFocusChangeListener = ringFocusListener(ringDrawable, ringStroke)
  }

  /**
   * Truncates toward zero, e.g. 2dp at density 1.5 gives 3px, and at 0.75 gives 1px.
   */
  private fun dp(v: Float): Int = (v * density).toInt()

  /** Bind a loaded item; [onPress]/[onLongPress] handle click and long click. */
  fun bind(
    item: RailItem,
    onPress: () -> Unit,
    onLongPress: () -> Unit,
  ) {
    titleView.text = item.title
    yearView.text = item.year ?: ""
    // Restores the title that bindSkeleton hid.
    titleView.visibility = VISIBLE
    // INVISIBLE keeps the row's space, so cards with and without a year stay aligned.
    yearView.visibility = if (item.year.isNullOrEmpty()) INVISIBLE else VISIBLE

    if (item.posterUrl != null) {
      // Hides fallback text left over from an earlier bind of this reused view.
      fallbackTitle.visibility = GONE
      Glide.with(poster).load(item.posterUrl).into(poster)
    } else {
      poster.setImageDrawable(null)
      fallbackTitle.text = item.title
      fallbackTitle.visibility = VISIBLE
    }
    // Undoes the skeleton color set by bindSkeleton.
    poster.setBackgroundColor(RailsTheme.colPanel)

    setOnClickListener { onPress() }
    setOnLongClickListener {
      onLongPress()
      // Returning true consumes the long press.
      true
    }
  }

  /** Placeholder: no metadata, skeleton poster block. */
  fun bindSkeleton() {
    titleView.visibility = INVISIBLE
    yearView.visibility = INVISIBLE
    fallbackTitle.visibility = GONE
    // Cancels any pending poster load before the image is cleared.
    Glide.with(poster).clear(poster)
    poster.setImageDrawable(null)
    poster.setBackgroundColor(RailsTheme.colSkeleton)
    setOnClickListener(null)
    setOnLongClickListener(null)
  }

  fun recycle() {
    Glide.with(poster).clear(poster)
    poster.setImageDrawable(null)
  }
}

internal fun ringFocusListener(ringDrawable: GradientDrawable, ringStroke: Int) =
  View.OnFocusChangeListener { card, hasFocus ->
    ringDrawable.setStroke(ringStroke, if (hasFocus) RailsTheme.colHighlight else Color.TRANSPARENT)
    // Scaling is a draw-time transform, so a 200px card looks 208px wide without relayout.
    card.animate()
      .scaleX(if (hasFocus) 1.04f else 1.0f)
      .scaleY(if (hasFocus) 1.04f else 1.0f)
      .setDuration(150)
      .start()
  }
