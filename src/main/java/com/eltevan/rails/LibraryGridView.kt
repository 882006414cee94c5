/*
 * Shows a scrollable grid of poster or channel cards for React Native. setItems and setCardType
 * change what the adapter reads and rebind every card; the column count follows the card type and
 * the view's width and is recomputed when the size changes. Activating or long-pressing a card
 * calls the matching callback with the item's id. Each layout request also posts a full measure
 * and layout of this view, since React Native does not lay out its children.
 */
package com.eltevan.rails

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

/**
 * The library: one [VerticalGridView] of the rails' cards, as many columns as fit its width.
 */
class LibraryGridView(context: Context) : FrameLayout(context) {

  /** Fired when a card is activated. */
  var onCardPressed: ((itemId: String) -> Unit)? = null
  /** Fired on long-press of a card. */
  var onCardLongPressed: ((itemId: String) -> Unit)? = null

  private val density = resources.displayMetrics.density
  private fun dp(v: Float) = (v * density).toInt()

  // The same card geometry as RailsView's.
  private val cardWidth = dp(160f)
  private val posterHeight = dp(233f)
  private val textAreaHeight = dp(37f)
  private val channelCardWidth = dp(200f)
  private val channelCardHeight = dp(80f)
  private val cardGap = dp(8f)
  private val gridPadding = dp(16f)

  /**
   * "channel" selects channel cards; any other value, or null through setCardType, selects poster
   * cards.
   */
  private var cardType = "poster"
  private var items: List<RailItem> = emptyList()

  private val cardsAdapter = CardsAdapter()
  private val grid = VerticalGridView(context).apply {
    setItemSpacing(cardGap)
    setPadding(gridPadding, gridPadding, gridPadding, gridPadding)
    setClipChildren(false)
    setClipToPadding(false)
    setItemAnimator(null)
  }

  init {
    setBackgroundColor(Color.TRANSPARENT)
    grid.adapter = cardsAdapter
    addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  fun setCardType(value: String?) {
    cardType = value ?: "poster"
    updateColumns()
    // Rebinding everything makes the adapter create cards of the new view type, as getItemViewType
    // reads cardType.
    cardsAdapter.notifyDataSetChanged()
  }

  fun setItems(next: List<RailItem>) {
    items = next
    cardsAdapter.notifyDataSetChanged()
  }

  /** Selects and scrolls to the item at [index], clamped to the items there are. */
  fun jumpToIndex(index: Int) {
    if (items.isEmpty()) return
    // Index 50 with 10 items selects item 9; a negative index selects 0.
    grid.setSelectedPosition(index.coerceIn(0, items.size - 1))
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    updateColumns()
  }

  private fun updateColumns() {
    // Width is 0 before the first layout, so the count waits for onSizeChanged.
    if (width <= 0) return
    val card = if (cardType == "channel") channelCardWidth else cardWidth
    // n cards fit when n × card + (n − 1) × gap ≤ width − 2 × padding; at 1 px per dp, 1920 px
    // with 160 px cards gives (1920 − 32 + 8) / 168 = 11.
    grid.setNumColumns(maxOf(1, (width - 2 * gridPadding + cardGap) / (card + cardGap)))
  }

  private inner class CardHolder(view: View) : RecyclerView.ViewHolder(view)

  private inner class CardsAdapter : RecyclerView.Adapter<CardHolder>() {
    override fun getItemCount(): Int = items.size

    /**
     * View type 1 is a channel card, 0 a poster card.
     */
    override fun getItemViewType(position: Int): Int = if (cardType == "channel") 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
      val view = if (viewType == 1) {
        ChannelCardView(parent.context).apply {
          layoutParams = ViewGroup.LayoutParams(channelCardWidth, channelCardHeight)
        }
      } else {
        PosterCardView(parent.context, cardWidth, posterHeight, textAreaHeight).apply {
          layoutParams = ViewGroup.LayoutParams(cardWidth, totalHeight)
        }
      }
      return CardHolder(view)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
      val item = items[position]
      // The lambdas read onCardPressed and onCardLongPressed when invoked, so callbacks set after
      // binding still fire.
      val pressed: () -> Unit = { onCardPressed?.invoke(item.id) }
      val longPressed: () -> Unit = { onCardLongPressed?.invoke(item.id) }
      when (val v = holder.itemView) {
        is PosterCardView -> v.bind(item, pressed, longPressed)
        is ChannelCardView -> v.bind(item, pressed, longPressed)
      }
    }

    override fun onViewRecycled(holder: CardHolder) {
      when (val v = holder.itemView) {
        is PosterCardView -> v.recycle()
        is ChannelCardView -> v.recycle()
      }
    }
  }

  /** As in RailsView: React Native lays out none of a native view's children, so this does. */
  private val measureAndLayout = Runnable {
    // Measures at exactly the size already set, then lays out in place; posting runs this after
    // the request returns.
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  override fun requestLayout() {
    super.requestLayout()
    post(measureAndLayout)
  }
}
