/*
 * Renders a vertically scrolling list of rows from a JSON string parsed into immutable Row and
 * Item values, where each row is an optional title above a horizontally scrolling strip of cards.
 * setRowsJson swaps the row list and tells RowsAdapter which rows changed. Each row holder owns an
 * ItemRowAdapter that appends or diffs its cards and builds PosterCardView instances whose shape
 * is packed into the view type. Card focus, clicks, long presses, the left edge and near-end
 * scrolling are reported through RowsListener, while per-row selections and one-shot notifications
 * are kept in maps and sets on the outer view. Card art loads through one shared Glide request
 * manager, and setArtworkSuspended can clear it and hold it back for every card.
 */
package com.renrovia.tvlist

import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.FocusFinder
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DecodeFormat
import com.renrovia.core.ThemeModule
import org.json.JSONObject

/**
 * Vertical grid of horizontal card rows.
 *
 * Each row shows an optional title plus a [HorizontalGridView] of media cards. Rows are supplied as
 * JSON through [setRowsJson].
 */
class RowsGridView(context: Context) :
  VerticalGridView(context) {

  // MARK: - Props

  data class Item(val id: String, val title: String, val subtitle: String?, val imageUrl: String?, val progress: Float, val badge: String?, val rating: String?)

  /**
   * Card art shape: POSTER art is 2:3 (height = 1.5 × width), LANDSCAPE art is 16:9
   * (height = 0.5625 × width).
   */
  enum class CardAspect { POSTER, LANDSCAPE }

  /**
   * Rows are compared structurally, items included, so any changed field in a row or its cards
   * makes the row unequal and triggers a rebind in setRowsJson. An empty title is stored as null,
   * and a cardWidthDp of zero or less means the view-wide card width applies.
   */
  data class Row(val id: String, val title: String?, val items: List<Item>, val aspect: CardAspect, val hidden: Boolean, val cardWidthDp: Double, val ranked: Boolean)

  /**
   * Replaced as a whole on every setRowsJson call and read by position in the adapters, so
   * positions in adapter notifications must match this list.
   */
  private var rows: List<Row> = emptyList()
  private val rowsAdapter = RowsAdapter()

  // While suspended, card artwork is cleared and no new artwork is loaded.
  private var artworkSuspended: Boolean = false

  /**
   * Cards that are not attached are not visited here; they pick up the flag when next bound,
   * because loadArtwork checks it. Passing the current value does nothing, so Glide's memory cache
   * is cleared only on the change from false to true.
   */
  fun setArtworkSuspended(suspended: Boolean) {
    if (suspended == artworkSuspended) return
    artworkSuspended = suspended
    forEachCard { card -> applyArtworkState(suspended, card) }
    if (suspended) {
      Glide.get(context).clearMemory()
    }
  }

  /**
   * Pixel defaults, converted once from dp; each setter below converts its argument from dp again.
   */
  private var cardWidth: Int = dpToPx(150f)
  private var cardSpacing: Int = dpToPx(16f)
  private var contentPaddingStart: Int = dpToPx(72f)

  /**
   * The full rebind makes each row's updateRow compare its card width with this new default. Rows
   * without their own cardWidth then go through applyRow, which changes the view type, so new
   * cards of the new width are created.
   */
  fun setCardWidth(width: Double) {
    cardWidth = dpToPx(width.toFloat())
    rowsAdapter.notifyDataSetChanged()
  }

  /**
   * Read only when row holders are created or rebound, so existing rows pick up the new spacing on
   * their next bind.
   */
  fun setCardSpacing(spacing: Double) {
    cardSpacing = dpToPx(spacing.toFloat())
  }

  /**
   * Read only in onCreateViewHolder for titles and card strips, so rows that already exist keep
   * the old padding.
   */
  fun setContentPaddingStart(padding: Double) {
    contentPaddingStart = dpToPx(padding.toFloat())
  }

  /**
   * Passed through dpToPx, so the argument is read as dp and stored in pixels.
   */
  fun setRowAlignmentOffset(dp: Double) {
    windowAlignmentOffset = dpToPx(dp.toFloat())
  }

  fun setRowAlignmentOffsetPercent(percent: Double) {
    windowAlignmentOffsetPercent = percent.toFloat()
  }

  private var topPadding: Int = 0

  /**
   * clipToPadding is turned off so rows are still drawn inside the top padding as the list scrolls
   * up under it.
   */
  fun setContentPaddingTop(padding: Double) {
    topPadding = dpToPx(padding.toFloat())
    setPadding(0, topPadding, 0, 0)
    clipToPadding = false
  }

  // Focus is requested on the next frame, after pending layout has run.
  fun setClaimsFocus(claims: Boolean) {
    // A false argument does nothing; it never clears focus.
    if (claims) {
      post { requestFocus() }
    }
  }

  /**
   * Every layout request also queues a forced measure and layout at the current size for the next
   * frame. Removing the runnable before posting it keeps at most one such pass pending, however
   * many requests arrive in one frame.
   */
  override fun requestLayout() {
    super.requestLayout()
    // The super constructor calls this before the runnable has been created.
    val runnable: Runnable? = realignRunnable
    if (runnable != null) {
      removeCallbacks(runnable)
      post(runnable)
    }
  }

  /**
   * Reuses the current width, height and bounds with EXACTLY specs, so children are laid out again
   * without this view changing its own size.
   */
  private val realignRunnable = Runnable {
    // Force an actual measure + layout pass at the current size.
    val w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
    val h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
    measure(w, h)
    layout(left, top, right, bottom)
  }

  var listener: RowsListener? = null

  /**
   * Truncates toward zero: 150 dp at density 2.0 gives 300 px, and 16.5 dp at density 1.5 gives 24
   * px, from 24.75.
   */
  private fun dpToPx(dp: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()

  /**
   * False when the service lookup returns nothing or another type; this flag selects the smaller
   * decode format in loadArtwork.
   */
  private val lowRamDevice: Boolean =
    (context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.isLowRamDevice == true

  /**
   * Built from the application context, so requests follow the application's lifecycle rather than
   * an activity's; every card shares it.
   */
  private val glide: RequestManager = Glide.with(context.applicationContext)

  /**
   * Relies on the row layout built in onCreateViewHolder, where child 1 of each row container is
   * the card strip; any other child is skipped. Only attached rows and cards are visited.
   */
  private fun forEachCard(body: (PosterCardView) -> Unit) {
    for (i in 0 until childCount) {
      val itemsGrid = (getChildAt(i) as? LinearLayout)?.getChildAt(1) as? HorizontalGridView ?: continue
      for (j in 0 until itemsGrid.childCount) {
        val card = itemsGrid.getChildAt(j) as? PosterCardView ?: continue
        body(card)
      }
    }
  }

  /**
   * Three cases apply. A different row count, or any id at a different position, means a full
   * refresh; otherwise only rows whose data is unequal get notifyItemChanged. For example, old ids
   * [a, b] and new ids [b, a] take the full refresh, while the same ids with a new item in b
   * rebind only position 1.
   */
  fun setRowsJson(json: String?) {
    val oldRows = rows
    rows = parseRows(json)

    when {
      oldRows.size != rows.size -> {
        rowsAdapter.notifyDataSetChanged()
      }

      else -> {
        // Check if row IDs or order changed
        val idsChanged = oldRows.indices.any { oldRows[it].id != rows[it].id }
        if (idsChanged) {
          rowsAdapter.notifyDataSetChanged()
        } else {
          // Same row structure, check for content changes
          for (i in oldRows.indices) {
            if (oldRows[i] != rows[i]) {
              // The payload-taking onBindViewHolder does not inspect the payload and runs the same
              // bindRow as a full bind, so the row's holder is rebound in place.
              rowsAdapter.notifyItemChanged(i, "content")
            }
          }
        }
      }
    }
  }

  /**
   * Null or empty input and a missing rows array yield an empty list. Any parse error, including a
   * row or item that is not an object, discards the whole payload rather than keeping a partial
   * list.
   */
  private fun parseRows(json: String?): List<Row> {
    if (json.isNullOrEmpty()) return emptyList()
    return try {
      val rowsArray = JSONObject(json).optJSONArray("rows") ?: return emptyList()
      buildList(rowsArray.length()) {
        for (i in 0 until rowsArray.length()) {
          val row = rowsArray.getJSONObject(i)
          // A row without an items array gets an empty item list, which bindRow shows as a hidden
          // card strip.
          val items = row.optJSONArray("items")?.let { itemsArray ->
            buildList<Item>(itemsArray.length()) {
              for (j in 0 until itemsArray.length()) {
                val item = itemsArray.getJSONObject(j)
                // Missing string fields read as empty through optString. Empty optional strings
                // become null so bind can hide their views, and progress defaults to 0.0.
                add(
                  Item(
                    id = item.optString("id"),
                    title = item.optString("title"),
                    subtitle = item.optString("subtitle").takeIf { s -> s.isNotEmpty() },
                    imageUrl = item.optString("imageUrl").takeIf { s -> s.isNotEmpty() },
                    progress = item.optDouble("progress", 0.0).toFloat(),
                    badge = item.optString("badge").takeIf { s -> s.isNotEmpty() },
                    rating = item.optString("rating").takeIf { s -> s.isNotEmpty() }
                  )
                )
              }
            }
          } ?: emptyList()

          // Only the exact string landscape selects LANDSCAPE; any other or missing aspect falls
          // back to POSTER. A missing cardWidth reads as 0.0, which means the view-wide width.
          add(
            Row(
              id = row.optString("id"),
              title = row.optString("title").takeIf { s -> s.isNotEmpty() },
              items = items,
              aspect = if (row.optString("aspect") == "landscape") CardAspect.LANDSCAPE else CardAspect.POSTER,
              hidden = row.optBoolean("hidden", false),
              cardWidthDp = row.optDouble("cardWidth", 0.0),
              ranked = row.optBoolean("ranked", false)
            )
          )
        }
      }
    } catch (e: Exception) {
      emptyList()
    }
  }

  /**
   * Keys of the form rowId:itemCount already sent to onLoadMore, so each row asks once per list
   * length. Entries are never removed, so the same id and count pair does not fire again later.
   */
  private val seenItemKeys: HashSet<String> = HashSet()
  /**
   * Last selected card position per row id. It is saved when a row holder is recycled or
   * reassigned to another row, and restored in bindRow.
   */
  private val selectedPositions: HashMap<String, Int> = HashMap()

  /**
   * Row ids already reported through onRowShown.
   */
  private val notifiedEmptyRows: HashSet<String> = HashSet()

  /**
   * Returns -1 when the id is not in the current rows, and listener callbacks then receive -1 as
   * the row index.
   */
  private fun indexOfKey(rowId: String): Int = rows.indexOfFirst { it.id == rowId }

  /**
   * Alignment starts at zero offsets; the setters above change the window offsets afterwards. With
   * the item animator removed, data changes are applied without animation. Fixed size tells
   * RecyclerView that adapter changes do not resize the grid itself.
   */
  init {
    adapter = rowsAdapter
    windowAlignment = WINDOW_ALIGN_NO_EDGE
    windowAlignmentOffsetPercent = 0f
    windowAlignmentOffset = 0
    itemAlignmentOffsetPercent = 0f
    itemAlignmentOffset = 0

    this.isFocusable = true
    descendantFocusability = FOCUS_AFTER_DESCENDANTS
    setHasFixedSize(true)
    itemAnimator = null
  }

  // When focus enters from above or below, offer the grid itself instead of its children.
  override fun addFocusables(views: ArrayList<View>, direction: Int, focusableMode: Int) {
    val isVertical = direction == FOCUS_UP || direction == FOCUS_DOWN
    if (!isVertical || hasFocus()) {
      super.addFocusables(views, direction, focusableMode)
      return
    }

    // Collects what the descendants would offer, then, if any card was added, drops all of them
    // and puts the grid in their place. A grid with no focusable cards adds nothing, so focus can
    // pass over it. Once focus is inside, the branch above lets vertical moves reach individual
    // cards.
    val sizeBefore = views.size
    super.addFocusables(views, direction, focusableMode)
    val added = views.size > sizeBefore

    if (added) {
      while (views.size > sizeBefore) {
        views.removeAt(views.size - 1)
      }
      views.add(this)
    }
  }

  /**
   * Horizontal moves keep the grid's own result. For a vertical move where super returns the
   * focused view itself, meaning focus would not move, a search from the root view is made. That
   * result is used only if it lands outside this grid, so an otherwise absorbed move can leave for
   * neighbouring views.
   */
  override fun focusSearch(focused: View?, direction: Int): View? {
    val result = super.focusSearch(focused, direction)

    val isVertical = direction == FOCUS_UP || direction == FOCUS_DOWN
    if (!isVertical) {
      return result
    }

    // Only step in when super kept focus on the focused view itself
    if (focused == null || result != focused) {
      return result
    }

    val root = rootView as? ViewGroup ?: return result

    val searchResult = FocusFinder.getInstance().findNextFocus(root, focused, direction)

    val valid = searchResult?.let { !isDescendantOf(it) }

    if (valid != null && valid) {
      return searchResult
    }

    return result
  }

  // Walk ancestor chain to check if view is inside this grid
  private fun isDescendantOf(view: View): Boolean {
    // Starts at the view's parent, so the grid itself does not count as its own descendant.
    var parent: ViewParent? = view.parent

    while (parent != null) {
      if (parent === this) {
        return true
      }
      parent = parent.parent
    }

    return false
  }

  private fun applyArtworkState(suspended: Boolean, card: PosterCardView) {
    if (suspended) card.clearImage()
    else card.loadArtwork()
  }

  // MARK: - Row ViewHolder

  private inner class RowViewHolder(val container: LinearLayout) : ViewHolder(container) {
    /**
     * The indexes match the order in which onCreateViewHolder adds the title and the card strip;
     * the casts fail if that order changes.
     */
    val titleView: TextView = container.getChildAt(0) as TextView
    val itemsGrid: HorizontalGridView = container.getChildAt(1) as HorizontalGridView
    /**
     * Each row holder keeps one card adapter for its whole lifetime and points it at whichever row
     * it is bound to.
     */
    val cardAdapter = ItemRowAdapter()
  }

  private inner class RowsAdapter : Adapter<RowViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
      val container = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
        clipChildren = false
        clipToPadding = false
      }

      val title = TextView(context).apply {
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
        TypefaceHelper.applyTypeface(this, 600, true)
        setPadding(contentPaddingStart, dpToPx(8f), 0, dpToPx(8f))
      }
      container.addView(title)

      val itemsGrid = HorizontalGridView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // WRAP_CONTENT lets the strip's height follow its cards, whose minimum height is fixed in
        // PosterCardView.
        setRowHeight(LinearLayout.LayoutParams.WRAP_CONTENT)
        setHasFixedSize(false)
        itemAnimator = null
        clipChildren = false
        clipToPadding = false
        setPadding(contentPaddingStart, dpToPx(6f), contentPaddingStart, dpToPx(6f))
        setItemSpacing(cardSpacing)
        windowAlignment = HorizontalGridView.WINDOW_ALIGN_NO_EDGE
        windowAlignmentOffsetPercent = 0f
        // The focused card aligns at the same start offset as the padding, so scrolling keeps it
        // lined up with the row title.
        windowAlignmentOffset = contentPaddingStart
        itemAlignmentOffsetPercent = 0f
        itemAlignmentOffset = 0
      }
      container.addView(itemsGrid)

      return RowViewHolder(container).apply {
        itemsGrid.adapter = cardAdapter
      }
    }

    // Apply a row's state onto the row's inner item grid
    private fun bindRow(holder: RowViewHolder, row: Row) {
      holder.container.layoutParams.height =
        if (row.hidden) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
      // Reassigning the same params object makes the container request a new layout, so a change
      // between zero and wrap-content height takes effect.
      holder.container.layoutParams = holder.container.layoutParams

      // Hidden rows keep their adapter position at zero height, and none of their cards can take
      // focus.
      holder.container.descendantFocusability =
        if (row.hidden) FOCUS_BLOCK_DESCENDANTS else FOCUS_AFTER_DESCENDANTS

      if (!row.title.isNullOrEmpty()) {
        holder.titleView.visibility = View.VISIBLE
        holder.titleView.text = row.title
      } else {
        holder.titleView.visibility = View.GONE
      }

      holder.itemsGrid.apply {
        visibility = if (row.items.isNotEmpty()) View.VISIBLE else View.GONE
        setItemSpacing(cardSpacing)
      }
      // A differing rowId means this holder is being reused for another row. The previous row's
      // selection is saved, the adapter is reloaded, and the new row's saved selection is
      // restored, clamped to its last card. For example, a saved 12 on a row now holding 5 items
      // selects 4, and an empty row selects 0. The same row only gets updateRow's incremental
      // changes.
      if (holder.cardAdapter.rowId != row.id) {
        holder.cardAdapter.rowId?.let { previousRowId ->
          selectedPositions[previousRowId] = holder.itemsGrid.selectedPosition
        }
        holder.cardAdapter.applyRow(row)
        val targetPosition = selectedPositions[row.id] ?: 0
        holder.itemsGrid.selectedPosition = targetPosition.coerceAtMost((row.items.size - 1).coerceAtLeast(0))
      } else {
        holder.cardAdapter.updateRow(row)
      }
      // add returns false for an id already present, so onRowShown fires once per row id, and only
      // while the row is visible and has no items. The index comes from an equality search in
      // rows.
      if (!row.hidden && row.items.isEmpty() && notifiedEmptyRows.add(row.id)) {
        listener?.onRowShown(rows.indexOf(row), row.id)
      }
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
      bindRow(holder, rows[position])
    }

    override fun onBindViewHolder(holder: RowViewHolder, position: Int, payloads: MutableList<Any>) {
      bindRow(holder, rows[position])
    }

    /**
     * Saves the strip's selection before the holder goes to the pool. rowId stays set, so the next
     * bind can tell whether it gets the same row or a different one.
     */
    override fun onViewRecycled(holder: RowViewHolder) {
      holder.cardAdapter.rowId?.let {
        selectedPositions[it] = holder.itemsGrid.selectedPosition
      }
    }

    override fun getItemCount(): Int = rows.size
  }

  private data class RowRef(val position: Int, val rowId: String, val item: Item)

  private inner class ItemRowAdapter : Adapter<CardViewHolder>() {
    private var items: List<Item> = emptyList()
    var rowId: String? = null
      private set
    private var aspect: CardAspect = CardAspect.POSTER
    private var ranked: Boolean = false
    /**
     * Starts at the view-wide width in effect when the holder is created; applyRow replaces it
     * with the row's own width when one is given.
     */
    private var cardWidthPx: Int = cardWidth

    /**
     * Reads the holder's position at event time rather than the position captured at bind. Returns
     * null if the holder is detached from the adapter, no row is applied yet, or the position lies
     * past the current items after an update.
     */
    private fun resolveItem(holder: CardViewHolder, self: ItemRowAdapter): RowRef? {
      val position = holder.bindingAdapterPosition
      val rowId = self.rowId ?: return null
      if (position == RecyclerView.NO_POSITION || position >= self.items.size) return null
      return RowRef(position, rowId, self.items[position])
    }

    /**
     * A full reset, used on first bind, on a change of row, and when card width, aspect or the
     * ranked flag change. Those three alter the view type and so need freshly created cards.
     */
    fun applyRow(row: Row) {
      rowId = row.id
      aspect = row.aspect
      ranked = row.ranked
      val rowCardWidth = row.cardWidthDp
      cardWidthPx = if (rowCardWidth > 0) dpToPx(rowCardWidth.toFloat()) else cardWidth
      items = row.items
      notifyDataSetChanged()
    }

    fun updateRow(row: Row) {
      // The width is compared after the same dp conversion and fallback that applyRow uses, so an
      // unchanged row never forces a full reset.
      if (cardWidthPx != (if (row.cardWidthDp > 0) dpToPx(row.cardWidthDp.toFloat()) else cardWidth)) { applyRow(row); return }
      if (aspect != row.aspect || ranked != row.ranked) { applyRow(row); return }
      val oldItems = items
      val newItems = row.items
      if (oldItems == newItems) return
      items = newItems
      val commonSize = oldItems.size
      // Fast path for appended pages: if the old list is an exact prefix of the new one, only the
      // tail is inserted. For example, 20 items growing to 40 with the first 20 unchanged inserts
      // 20 at position 20. Any other change is diffed by id and content; in a ranked row also by
      // position, so a card that moves is rebound and draws its new rank.
      if (commonSize < newItems.size && newItems.subList(0, commonSize) == oldItems) {
        notifyItemRangeInserted(commonSize, newItems.size - commonSize)
      } else {
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
          override fun getOldListSize() = oldItems.size
          override fun getNewListSize() = newItems.size
          override fun areItemsTheSame(o: Int, n: Int) = oldItems[o].id == newItems[n].id
          override fun areContentsTheSame(o: Int, n: Int) = oldItems[o] == newItems[n] && (!ranked || o == n)
        }).dispatchUpdatesTo(this)
      }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
      // Decodes the value packed by getItemViewType, which is 4 × width + 2 × aspect ordinal + the
      // ranked bit. For width 300, LANDSCAPE (ordinal 1) and ranked, the type is 1200 + 2 + 1 =
      // 1203; then 1203 / 4 = 300, (1203 / 2) % 2 = 1 and 1203 % 2 = 1.
      val cellWidth = viewType / 4
      val aspect = CardAspect.entries[(viewType / 2) % 2]
      val ranked = viewType % 2 == 1
      return CardViewHolder(PosterCardView(context, cellWidth, aspect, ranked))
    }

    /**
     * Binds the item to the card and attaches its click, long-press, focus and key listeners.
     */
    fun bindCard(holder: CardViewHolder, position: Int) {
      // Rank numbers are one-based, so the first card shows 01.
      holder.card.bind(items[position], position + 1)

      // Listeners are reinstalled on every bind and capture the holder rather than the position,
      // so they stay correct after inserts and moves.
      holder.card.setOnClickListener {
        val click = resolveItem(holder, this) ?: return@setOnClickListener
        listener?.onCardClick(indexOfKey(click.rowId), holder.bindingAdapterPosition, click.rowId, click.item.id)
      }

      holder.card.setOnLongClickListener {
        val press = resolveItem(holder, this)
        if (press != null) {
          listener?.onCardLongPress(indexOfKey(press.rowId), press.position, press.rowId, press.item.id)
        }
        // Returns true even when no item resolves, so the long press is always consumed.
        true
      }

      holder.card.setOnFocusChangeListener { _, hasFocus ->
        holder.card.setFocusedState(hasFocus)
        if (!hasFocus) return@setOnFocusChangeListener

        val focusedRef = resolveItem(holder, this) ?: return@setOnFocusChangeListener
        listener?.onCardFocus(indexOfKey(focusedRef.rowId), focusedRef.position, focusedRef.rowId, focusedRef.item.id)
        // Load-more starts within the last six cards: with 20 items, focusing position 14 or later
        // passes this check, while position 13 returns.
        if (focusedRef.position < items.size - 6) return@setOnFocusChangeListener
        // Request more items once per row and item count
        if (!seenItemKeys.add("${focusedRef.rowId}:${items.size}")) return@setOnFocusChangeListener
        listener?.onLoadMore(indexOfKey(focusedRef.rowId), focusedRef.rowId)
      }

      holder.card.setOnKeyListener { _, keyCode, event ->
        if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && holder.bindingAdapterPosition == 0) {
          // Only a key-down on the first card of a row reports the left edge and consumes the
          // event; every other key falls through to normal focus handling.
          listener?.onLeftEdge()
          true
        } else false
      }
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) = bindCard(holder, position)

    override fun onViewRecycled(holder: CardViewHolder) {
      // Cancels the pending image load and resets the focus visuals before the card is reused.
      holder.card.recycle()
    }

    // Encodes card width, aspect and ranked flag so onCreateViewHolder can build a matching card.
    override fun getItemViewType(position: Int): Int = ((cardWidthPx shl 1) + aspect.ordinal shl 1) + if (ranked) 1 else 0

    override fun getItemCount(): Int = items.size
  }

  private inner class CardViewHolder(val card: PosterCardView) : ViewHolder(card)

  /**
   * Fixed-width card with an art frame holding the artwork, progress bar, badge and rating, above
   * a fitted title and a subtitle. When showIndex is set, it draws its one-based position near the
   * top-left corner. The width is fixed at construction, so cards of different widths need
   * different view types.
   */
  private inner class PosterCardView(
          context: Context, private val cardWidth: Int,
          aspect: CardAspect,
          private val showIndex: Boolean
  ) :
          LinearLayout(context) {
    // Poster art is 2:3 (h = 1.5w); landscape art is 16:9 (h = 0.5625w).
    private val cardArtHeight = (cardWidth * if (aspect == CardAspect.POSTER) 1.5f else 9f / 16f).toInt()
    /**
     * The last URL from bind, kept so loadArtwork can reload it after artwork suspension ends.
     */
    private var imageUrl: String? = null
    private val cornerRadius = dpToPx(12f).toFloat()

    private val artFrame = FrameLayout(context)
    private val artwork = ImageView(context)
    private val accentBar = View(context)
    private val badgeView = TextView(context)
    private val ratingView = TextView(context)
    private val titleView = TextView(context)
    private val subtitleView = TextView(context)

    // Focus is shown as a white outline that follows the rounding. Applied as a foreground to the
    // art frame so it sits over the artwork's edge without changing the card's size.
    private val normalBg = GradientDrawable().apply {
      cornerRadius = this@PosterCardView.cornerRadius
      setColor(Color.parseColor("#1A1A1A"))
      setStroke(dpToPx(2f), Color.TRANSPARENT)
    }
    private val focusBg = GradientDrawable().apply {
      cornerRadius = this@PosterCardView.cornerRadius
      setColor(Color.TRANSPARENT)
      setStroke(dpToPx(3f), Color.WHITE)
    }
    /**
     * The text size scales with the card at 26% of its width, for example 78 px for a 300 px card.
     */
    private val indexPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
      typeface = TypefaceHelper.createTypeface(context, 700, true)
      color = Color.parseColor("#E6FFFFFF")
      style = Paint.Style.FILL
      textSize = cardWidth * 0.26f
      letterSpacing = -0.02f
      setShadowLayer(dpToPx(3f).toFloat(), 0f, 0f, Color.parseColor("#99000000"))
    }

    /**
     * 6% of the width for ranked cards, for example 18 px at 300 px, and zero otherwise.
     */
    private val indexHeadroom = if (showIndex) (cardWidth * 0.06f).toInt() else 0
    /**
     * The height of a digit glyph at indexPaint's size. It is used as the drawing baseline so the
     * number's top sits at the card's top edge.
     */
    private val textHeight = Rect().also { indexPaint.getTextBounds("0", 0, 1, it) }.height()

    private fun fitTitle(title: String) {
      // Try largest → smallest; first one that fits within cardWidth wins
      val paint = titleView.paint
      // The trial sizes are multiplied by density and then applied with COMPLEX_UNIT_DIP, so
      // measurement and display use the same scale. Measurement is single-line. When even the last
      // size is too wide it is used anyway, and the title wraps to two lines with an ellipsis.
      val scale = context.resources.displayMetrics.density
      val size = titleSizes.firstOrNull { dp ->
        paint.textSize = dp * scale
        paint.measureText(title) <= cardWidth
      } ?: titleSizes.last()
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
      titleView.text = title
    }

    /**
     * The one-based rank last drawn; zero means nothing is drawn.
     */
    private var position = 0

    init {
      orientation = VERTICAL
      // The card's pixel width is fixed here; its height grows with content but never below the
      // minimumHeight set at the end of init.
      layoutParams = ViewGroup.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
      // Ranked cards add headroom for the index drawn above the tile.
      setPadding(0, indexHeadroom, 0, 0)
      isFocusable = true
      isFocusableInTouchMode = true
      clipChildren = false
      clipToPadding = false

      artFrame.apply {
        layoutParams = LayoutParams(cardWidth, cardArtHeight)
        background = normalBg
        // Clip artwork + focus ring to the rounded shape.
        clipToOutline = true
      }

      artwork.apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        scaleType = ImageView.ScaleType.CENTER_CROP
      }
      artFrame.addView(artwork)

      accentBar.apply {
        // Starts at zero width; bind sets the width from the item's progress.
        layoutParams = FrameLayout.LayoutParams(0, dpToPx(4f), Gravity.BOTTOM or Gravity.START)
        setBackgroundColor(ThemeModule.accentColor(context))
        visibility = View.GONE
      }
      artFrame.addView(accentBar)

      badgeView.apply {
        layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END).apply {
          setMargins(0, dpToPx(6f), dpToPx(6f), 0)
        }
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        TypefaceHelper.applyTypeface(this, 500, true)
        setPadding(dpToPx(6f), dpToPx(2f), dpToPx(6f), dpToPx(2f))
        background = GradientDrawable().apply {
          cornerRadius = dpToPx(9f).toFloat()
          setColor(Color.parseColor("#E5FF3B30"))
        }
        visibility = View.GONE
      }
      artFrame.addView(badgeView)

      ratingView.apply {
        layoutParams = FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END).apply {
          setMargins(0, 0, dpToPx(6f), dpToPx(10f))
        }
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        TypefaceHelper.applyTypeface(this, 600, true)
        setPadding(dpToPx(6f), dpToPx(2f), dpToPx(6f), dpToPx(2f))
        background = GradientDrawable().apply {
          cornerRadius = dpToPx(6f).toFloat()
          setColor(Color.parseColor("#99000000"))
        }
        visibility = View.GONE
      }
      artFrame.addView(ratingView)

      addView(artFrame)

      titleView.apply {
        layoutParams = LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT).apply {
          topMargin = dpToPx(8f)
        }
        setTextColor(Color.WHITE)
        TypefaceHelper.applyTypeface(this, 600, true)
        maxLines = 2
        ellipsize = TextUtils.TruncateAt.END
      }
      addView(titleView)

      subtitleView.apply {
        layoutParams = LayoutParams(cardWidth, LayoutParams.WRAP_CONTENT)
        setTextColor(Color.parseColor("#B3FFFFFF"))
        setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11f)
        TypefaceHelper.applyTypeface(this, 500, true)
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
      }
      addView(subtitleView)

      // Reserve room for a two-line title at the smallest title size plus a one-line subtitle,
      // so every card keeps the same minimum height regardless of its content.
      val worstTitleH = measureHeight(titleView, titleSizes.last(), "A\nA")
      val subH = measureHeight(subtitleView, 11f, "A")
      // For a 300 px poster card without index, this is 0 + 450 + the 8 dp margin + the two
      // measured text heights.
      minimumHeight = indexHeadroom + cardArtHeight + dpToPx(8f) + worstTitleH + subH
    }

    /**
     * Sets the size and text on the view as a side effect; bind overwrites both later.
     */
    private fun measureHeight(view: TextView, size: Float, text: String): Int {
      view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size)
      view.text = text
      view.measure(
              MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY),
              MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
      )
      return view.measuredHeight
    }

    /**
     * The children are drawn first so the number overlays the artwork.
     */
    override fun dispatchDraw(canvas: Canvas) {
      super.dispatchDraw(canvas)
      if (!showIndex) return
      // Positions below 10 are zero-padded, so 3 draws 03 and 12 draws 12; position 0 draws
      // nothing.
      val text = if (position > 0) position.toString().padStart(2, '0') else return
      canvas.drawText(
              text,
              cardWidth * 0.03f,  // left
              textHeight.toFloat(),   // baseline
              indexPaint
      )
    }


    fun bind(item: Item, index: Int) {
      // Redraw the rank number only when it changed
      if (showIndex && position != index) { position = index; invalidate() }

      // The title size is fitted again for each item because cards are reused across items.
      fitTitle(item.title)
      subtitleView.text = item.subtitle.orEmpty()
      subtitleView.visibility = if (item.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE

      if (item.badge.isNullOrEmpty()) {
        badgeView.visibility = View.GONE
      } else {
        badgeView.visibility = View.VISIBLE
        badgeView.text = item.badge
      }

      if (item.rating.isNullOrEmpty()) {
        ratingView.visibility = View.GONE
      } else {
        ratingView.visibility = View.VISIBLE
        // The span covers only the first character, the star, and colours it with starColor while
        // the rating text stays white.
        ratingView.text = SpannableString("★ ${item.rating}").apply { setSpan(ForegroundColorSpan(starColor), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) }
      }

      // Progress shows only strictly between the bounds. For example, 0.5 on a 300 px frame gives
      // a 150 px bar, while values of 0.05 or below and 0.9 or above hide it.
      if (item.progress > 0.05f && item.progress < 0.9f) {
        accentBar.visibility = View.VISIBLE
        accentBar.layoutParams = (accentBar.layoutParams as FrameLayout.LayoutParams).apply { width = (artFrame.layoutParams.width * item.progress).toInt() }
      } else {
        accentBar.visibility = View.GONE
      }

      imageUrl = item.imageUrl
      loadArtwork()
    }

    /**
     * Called from bind and when artwork suspension ends; a missing URL or active suspension clears
     * the image instead. The decode is sized to the art frame. Low-RAM devices prefer RGB_565,
     * which uses 2 bytes per pixel instead of 4.
     */
    fun loadArtwork() {
      val url = imageUrl
      if (url.isNullOrEmpty() || artworkSuspended) {
        clearImage()
        return
      }
      glide
        .load(url)
        .override(cardWidth, cardArtHeight)
        .centerCrop()
        .format(if (lowRamDevice) DecodeFormat.PREFER_RGB_565 else DecodeFormat.DEFAULT)
        .into(artwork)
    }

    /**
     * The focus animation may have left the card scaled up, so the scale and focus ring are reset
     * along with the image before reuse.
     */
    fun recycle() {
      glide.clear(artwork)
      artwork.setImageDrawable(null)
      scaleX = 1f
      scaleY = 1f
      artFrame.foreground = null
    }

    /**
     * Unlike recycle, this leaves the scale and focus ring untouched, so a focused card keeps its
     * focused look while artwork is suspended.
     */
    fun clearImage() {
      glide.clear(artwork)
      artwork.setImageDrawable(null)
    }

    /**
     * The ring switches at once, while the scale animates from its current value over 120 ms, to
     * 1.06× on focus and back to 1× when focus is lost.
     */
    fun setFocusedState(focused: Boolean) {
      artFrame.foreground = if (focused) focusBg else null
      // Lift the focused card by scaling it up.
      animate()
        .scaleX(if (focused) 1.06f else 1f)
        .scaleY(if (focused) 1.06f else 1f)
        .setDuration(120)
        .start()
    }
  }

  /**
   * Row indexes come from a search by row id and are -1 if the row is gone; card indexes are
   * zero-based adapter positions.
   */
  interface RowsListener {
    fun onCardFocus(rowIndex: Int, cardIndex: Int, rowId: String, itemId: String)
    fun onCardClick(rowIndex: Int, cardIndex: Int, rowId: String, itemId: String)
    fun onCardLongPress(rowIndex: Int, cardIndex: Int, rowId: String, itemId: String)
    fun onLoadMore(rowIndex: Int, rowId: String)
    fun onRowShown(rowIndex: Int, rowId: String)
    fun onLeftEdge()
  }

  companion object {
    /**
     * Used only to colour the star in the rating label.
     */
    private val starColor = Color.parseColor("#FFD60A")
    /**
     * Title sizes are tried in order, largest first. The last is also the fallback and the size
     * used to reserve the minimum card height.
     */
    private val titleSizes = floatArrayOf(13f, 12f, 11f)
  }
}
