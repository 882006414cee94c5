package com.eltevan.rails

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.leanback.widget.BaseGridView
import androidx.leanback.widget.GridFocus
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.OnChildViewHolderSelectedListener
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import com.facebook.react.bridge.ReadableMap

/**
 * All-in-one rails surface: a vertical [VerticalGridView] of titled horizontal
 * [HorizontalGridView] rows.
 *
 * Row heights are sized to the card so that the row wrapper measures exactly
 * the card.
 */
class RailsView(context: Context) : FrameLayout(context) {

  /** Fired when a card is activated. */
  var onCardPressed: ((railId: String, itemId: String) -> Unit)? = null
  /** Fired on long-press of a card. */
  var onCardLongPressed: ((railId: String, itemId: String) -> Unit)? = null
  /** Fired when a different row becomes selected. */
  var onVisibleRails: ((selectedRailIndex: Int) -> Unit)? = null

  /**
   * Screen density in pixels per dp; every dp() conversion below scales by it.
   */
  private val density = resources.displayMetrics.density

  /**
   * Truncates toward zero: 37dp at density 1.5 is 55.5px, stored as 55px.
   */
  private fun dp(v: Float) = (v * density).toInt()

  // Card geometry.
  private val cardWidth = dp(160f)
  private val posterHeight = dp(233f)
  private val textAreaHeight = dp(37f)
  private var cardGap = dp(8f)
  private var rowSpacing = dp(24f)
  private var railPadding = dp(16f)

  // Focus ring padding. Titles are indented past it so every title starts
  // at the same x as the card.
  private val ringStroke = dp(2f)
  private val ringGap = dp(2f)

  // The card carries a ring margin (stroke + gap) on each side; the row
  // height must include that margin.
  private val cardHeight = posterHeight + (ringStroke + ringGap) * 2 + textAreaHeight

  /** Channel-card geometry — wide logo card. */
  private val channelCardWidth = dp(200f)
  private val channelCardHeight = dp(80f)

  /**
   * Single-column list of rows. Both-edge alignment with zero offsets and disabled percents puts
   * the selected row's top edge at the grid's top edge, except near either end of the list.
   */
  private val grid = VerticalGridView(context).apply {
    setNumColumns(1)
    setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE)
    setWindowAlignmentOffset(0)
    setWindowAlignmentOffsetPercent(VerticalGridView.WINDOW_ALIGN_OFFSET_PERCENT_DISABLED)
    setItemAlignmentOffset(0)
    setItemAlignmentOffsetPercent(VerticalGridView.ITEM_ALIGN_OFFSET_PERCENT_DISABLED)
    setItemSpacing(rowSpacing)
    // 24dp bottom padding, none on top.
    setPadding(0, 0, 0, dp(24f))
    // Children may draw past their own bounds and into the padding, so neither is clipped.
    setClipChildren(false)
    setClipToPadding(false)
    // With no animator, rebinding a row in place shows no change animation.
    setItemAnimator(null)
    // Let focus leave the grid through its front edge, but not its end.
    GridFocus.setFocusOutAllowed(this, true, false)
  }

  private val railsAdapter = RailsAdapter()
  private var rails: List<Rail> = emptyList()

  // Per-rail selected-card index, re-applied on rebind so each row
  // returns to the card the user left it on.
  private val railSelections = HashMap<String, Int>()

  init {
    setBackgroundColor(Color.TRANSPARENT)
    grid.adapter = railsAdapter
    grid.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
      override fun onChildViewHolderSelected(
        parent: RecyclerView,
        child: RecyclerView.ViewHolder?,
        position: Int,
        subposition: Int,
      ) {
        // Negative positions (no selection) are dropped, so listeners only get real row indices.
        if (position >= 0) onVisibleRails?.invoke(position)
      }
    })
    addView(grid, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  }

  /** Apply the React `options` prop — geometry overrides. */
  fun setOptions(map: ReadableMap?) {
    if (map == null) return
    // Option values are in dp. cardGap and railPadding only reach the rows on their next bind, so
    // all rows are rebound below.
    if (map.hasKey("cardGap")) cardGap = dp(map.getDouble("cardGap").toFloat())
    if (map.hasKey("rowSpacing")) {
      rowSpacing = dp(map.getDouble("rowSpacing").toFloat())
      grid.setItemSpacing(rowSpacing)
    }
    if (map.hasKey("railPadding")) railPadding = dp(map.getDouble("railPadding").toFloat())
    // Rebind rows so the new geometry is applied.
    railsAdapter.notifyDataSetChanged()
  }

  /**
   * Called from [RailsViewManager.setRails] on every React prop change. If the
   * rail IDs are unchanged we only re-bind the rails that actually changed.
   * If rail IDs differ we do a full dataset notify and let the per-rail
   * selection memory in [RailRowHolder.bind] restore any position the user
   * left the row on.
   */
  fun setRails(next: List<Rail>) {
    val old = rails
    rails = next
    // Any change in count or in the id at any position, including a reorder such as [a, b] to [b,
    // a], takes the full-refresh path.
    if (old.size != rails.size || old.zip(rails).any { it.first.id != it.second.id }) {
      railsAdapter.notifyDataSetChanged()
      return
    }
    for (i in old.indices) {
      // Uses Rail equality: only positions whose rail compares unequal are rebound.
      if (old[i] != rails[i]) railsAdapter.notifyItemChanged(i)
    }
  }

  // =====================================================================
  // Adapter — rows
  // =====================================================================

  private inner class RailRowHolder(
    root: View,
    private val title: TextView,
    private val row: HorizontalGridView,
  ) : RecyclerView.ViewHolder(root) {

    /**
     * The id of the rail currently bound to this holder — the key under which
     * the row's selected card is saved, so the next bind of the same rail id
     * can restore it.
     */
    private var railId: String? = null

    /** Per-row cards adapter. */
    private val cardsAdapter = CardsAdapter()

    init {
      row.adapter = cardsAdapter
      row.setOnChildViewHolderSelectedListener(object : OnChildViewHolderSelectedListener() {
        override fun onChildViewHolderSelected(
          parent: RecyclerView,
          child: RecyclerView.ViewHolder?,
          position: Int,
          subposition: Int,
        ) {
          // Selections that happen before the first bind are ignored.
          val id = railId ?: return
          if (position >= 0) railSelections[id] = position
        }
      })
    }

    fun bind(rail: Rail) {
      railId = rail.id
      title.text = rail.title
      // Default indent: 16 + 2 + 2 = 20dp, matching the card's left edge inside its ring margin.
      title.setPadding(railPadding + ringStroke + ringGap, 0, 0, dp(8f))
      row.setItemSpacing(cardGap)
      row.setPadding(railPadding, 0, railPadding, 0)

      // Poster rows are 233 + (2 + 2) * 2 + 37 = 278dp tall by default. Channel rows are 80dp.
      val desiredHeight = if (rail.cardType == "channel") channelCardHeight else cardHeight
      // Layout params are only reassigned when the height really changes, so binding a row of the
      // same type does not request a layout.
      if (row.layoutParams.height != desiredHeight) {
        val lp = row.layoutParams
        lp.height = desiredHeight
        row.layoutParams = lp
      }
      cardsAdapter.setRail(rail)
      val target = railSelections[rail.id] ?: 0
      // Runs after setRail so the restored index refers to the new cards. A rail with no saved
      // index starts at card 0.
      row.setSelectedPosition(target)
    }

    /**
     * Remembers the row's selected card before the view is recycled, keyed by
     * the rail id it was bound to.
     */
    fun saveSelection() {
      val id = railId ?: return
      // Covers rows that scroll out of view. onChildViewHolderSelected covers selections while the
      // row is bound.
      railSelections[id] = row.selectedPosition
    }
  }

  /** Adapter for cards inside a row. */
  private inner class CardsAdapter : RecyclerView.Adapter<CardHolder>() {
    private var rail: Rail? = null

    fun setRail(next: Rail) {
      rail = next
      notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
      val r = rail ?: return 0
      // While loading, the row shows SKELETON_COUNT placeholders whatever items it already holds.
      return if (r.loading) SKELETON_COUNT else r.items.size
    }

    // 1 = channel card, 0 = poster card.
    override fun getItemViewType(position: Int): Int =
      if (rail?.cardType == "channel") 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardHolder {
      val view = if (viewType == 1) {
        ChannelCardView(parent.context).apply {
          layoutParams = ViewGroup.LayoutParams(channelCardWidth, channelCardHeight)
        }
      } else {
        // The cell height holds the poster, the text area and the ring margin.
        PosterCardView(parent.context, cardWidth, posterHeight, textAreaHeight).apply {
          layoutParams = ViewGroup.LayoutParams(cardWidth, cardHeight)
        }
      }
      return CardHolder(view)
    }

    override fun onBindViewHolder(holder: CardHolder, position: Int) {
      val r = rail ?: return
      // Placeholder cards are bound when loading and for any position past the item list.
      if (r.loading || position >= r.items.size) holder.bindSkeleton()
      else holder.bind(r.id, r.items[position])
    }

    override fun onViewRecycled(holder: CardHolder) {
      holder.recycle()
    }
  }

  /**
   * The item view varies by card type — poster (PosterCardView) or channel
   * (ChannelCardView). Drawing is owned by the concrete views; the holder
   * only delegates bind/bindSkeleton/recycle and wires the press callbacks.
   */
  private inner class CardHolder(view: View) : RecyclerView.ViewHolder(view) {
    fun bind(railId: String, item: RailItem) {
      val pressed: () -> Unit = { onCardPressed?.invoke(railId, item.id) }
      val longPressed: () -> Unit = { onCardLongPressed?.invoke(railId, item.id) }
      when (val v = itemView) {
        is PosterCardView -> v.bind(item, pressed, longPressed)
        is ChannelCardView -> v.bind(item, pressed, longPressed)
      }
    }
    fun bindSkeleton() {
      when (val v = itemView) {
        is PosterCardView -> v.bindSkeleton()
        is ChannelCardView -> v.bindSkeleton()
      }
    }
    fun recycle() {
      when (val v = itemView) {
        is PosterCardView -> v.recycle()
        is ChannelCardView -> v.recycle()
      }
    }
  }

  private inner class RailsAdapter : RecyclerView.Adapter<RailRowHolder>() {
    init {
      // Row ids come from rail ids, so an unchanged rail keeps its row across full refreshes.
      setHasStableIds(true)
    }

    override fun getItemCount(): Int = rails.size

    override fun getItemId(position: Int): Long = rails[position].id.hashCode().toLong()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RailRowHolder {
      // Build a column: title TextView on top, HorizontalGridView below.
      val column = LinearLayout(parent.context).apply {
        orientation = LinearLayout.VERTICAL
        clipChildren = false
        clipToPadding = false
        layoutParams = ViewGroup.LayoutParams(
          LayoutParams.MATCH_PARENT,
          LayoutParams.WRAP_CONTENT,
        )
      }
      val title = TextView(parent.context).apply {
        textSize = 16f
        setTextColor(RailsTheme.colText)
        setPadding(railPadding + ringStroke + ringGap, 0, 0, dp(8f))
      }
      column.addView(title)

      val row = HorizontalGridView(parent.context).apply {
        layoutParams = LinearLayout.LayoutParams(
          LayoutParams.MATCH_PARENT,
          cardHeight,
        )
        setWindowAlignment(BaseGridView.WINDOW_ALIGN_BOTH_EDGE)
        // Align the focused card's center with the row's center.
        setWindowAlignmentOffsetPercent(50f)
        setItemAlignmentOffsetPercent(50f)
        setItemSpacing(cardGap)
        setPadding(railPadding, 0, railPadding, 0)
        setClipToPadding(false)
        setClipChildren(false)
        // The row's height is set only in bind, so card changes never resize it.
        setHasFixedSize(true)
        // Same as the vertical grid — no item animations.
        setItemAnimator(null)
        // Let focus leave the row through its front edge, but not its end.
        GridFocus.setFocusOutAllowed(this, true, false)
      }
      column.addView(row)
      return RailRowHolder(column, title, row)
    }

    override fun onBindViewHolder(holder: RailRowHolder, position: Int) {
      holder.bind(rails[position])
    }

    /**
     * Saves the row's card before its holder is reused for another rail.
     */
    override fun onViewRecycled(holder: RailRowHolder) = holder.saveSelection()
  }

  /**
   * Posted after every requestLayout: re-measures and lays out this view at
   * its current bounds.
   */
  private val measureAndLayout = Runnable {
    // EXACTLY specs at the current width and height re-lay out the children while this view's own
    // size stays the same.
    measure(
      MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
      MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
    )
    layout(left, top, right, bottom)
  }

  /**
   * Every layout request also posts a full measure and layout of this view at its current bounds.
   */
  override fun requestLayout() {
    super.requestLayout()
    post(measureAndLayout)
  }

  private companion object {
    const val SKELETON_COUNT = 8
  }
}
