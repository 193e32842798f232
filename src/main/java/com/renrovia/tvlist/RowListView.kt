/*
 * Shows a vertical, focus-driven list of text rows on a leanback VerticalGridView, one row per
 * title from a JSON array, and highlights the row whose title matches the selected title. The
 * setters only record new values and raise pending flags. Nothing changes on screen until
 * applyPendingUpdates runs, which restyles, swaps in parsed titles, refreshes the selection and
 * claims focus, in that fixed order. The inner RowAdapter and RowItemView read titles,
 * selectedTitle, palette and designScale straight from the enclosing view. They report clicks,
 * focus gains and settled focus losses through RowListener with the row position and title.
 */
package com.renrovia.tvlist

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.FocusFinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.TextView

import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView

import org.json.JSONArray
import org.json.JSONObject

class RowListView(context: Context) : VerticalGridView(context) {
    /**
     * Positions are indexes into the current titles list. onFocusLost fires only once focus has
     * left the whole list, not when it moves between rows.
     */
    interface RowListener {
        fun onItemFocused(position: Int, title: String)
        fun onFocusLost(position: Int)
        fun onItemClick(position: Int, title: String)
    }

    var listener: RowListener? = null

    private var titles: List<String> = emptyList()
    private var selectedTitle: String? = null
    /**
     * Null means no update is waiting; an empty string means clear the list, because setTitlesJson
     * turns null into an empty string.
     */
    private var pendingTitlesJson: String? = null
    /**
     * Multiplier applied to every dp size and to the text size; for example, with a scale of 1.5,
     * dp(8f) converts 12 dp to pixels.
     */
    private var designScale = 1f
    private var palette = Palette.parse(null)
    private val mediumTypeface = TypefaceHelper.createTypeface(context, 500)
    private val semiBoldTypeface = TypefaceHelper.createTypeface(context, 600)
    private val adapter = RowAdapter()
    /**
     * These flags let several setters batch up before a single applyPendingUpdates pass; each flag
     * is cleared at the start of the step that handles it.
     */
    private var stylesPending = false
    private var selectionPending = false
    private var claimFocusPending = false

    init {
        setAdapter(adapter)
        // Edge alignment with 50 percent window and item offsets keeps the focused row centred,
        // except near the ends of the list, where scrolling stops at the edges.
        setWindowAlignment(WINDOW_ALIGN_BOTH_EDGE)
        setWindowAlignmentOffsetPercent(50f)
        setItemAlignmentOffsetPercent(50f)
        setFocusable(true)
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS)
        setHasFixedSize(true)
        // With no item animator, data and payload changes redraw rows in place.
        setItemAnimator(null)
        setClipToPadding(false)
    }

    // Set only after the setup above, so layout requests made while constructing post nothing.
    private val relayoutRunnable: Runnable? = Runnable {
        // Re-runs measure and layout at the view's current bounds with exact specs, so the list
        // settles at its existing size without waiting for a parent pass.
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        layout(left, top, right, bottom)
    }

    fun applyPendingUpdates() {
        // Restyling comes first because padding, spacing and row sizes all depend on designScale.
        // Re-setting the adapter makes the grid bind rows again, which matters because RowItemView
        // applies its sizes and text size only in its constructor.
        if (stylesPending) {
            stylesPending = false
            setPadding(dp(8f), dp(4f), dp(8f), dp(48f))
            setItemSpacing(dp(8f))
            recycledViewPool.clear()
            setAdapter(adapter)
        }

        // The parsed titles are compared with the current list, so an identical list changes
        // nothing; unparsable JSON becomes an empty list.
        val pendingJson = pendingTitlesJson
        var titlesChanged = false
        if (pendingJson != null) {
            pendingTitlesJson = null
            val nextTitles = parseTitles(pendingJson)
            if (nextTitles != titles) {
                val hadTitles = titles.isNotEmpty()
                titles = nextTitles
                adapter.notifyDataSetChanged()
                titlesChanged = true
                // The selection is reapplied only when the list was empty before or does not hold
                // focus, so a data change does not move a user who is navigating the list.
                if (!hadTitles || !hasFocus()) selectionPending = true
            }
        }

        if (selectionPending) {
            selectionPending = false
            // A full data change already rebinds every row, so the selection-only payload is sent
            // only when the titles did not change. For example, with 10 titles and a new
            // selectedTitle, rows 0 through 9 receive the payload and update only their colours
            // and typeface.
            if (!titlesChanged) adapter.notifyItemRangeChanged(0, titles.size, PAYLOAD_SELECTION)
            val selectedIndex = titles.indexOfFirst { it == selectedTitle }
            // Scrolls to the selected row only when that title exists and focus is elsewhere; if
            // titles repeat, indexOfFirst picks the first match.
            if (selectedIndex >= 0 && !hasFocus()) setSelectedPosition(selectedIndex)
        }

        // The focus claim stays pending until there are titles to focus. The request is posted, so
        // it runs on a later turn of the main loop, after this pass.
        if (claimFocusPending && titles.isNotEmpty()) {
            claimFocusPending = false
            post { requestFocus() }
        }
    }

    fun setSelectedTitle(value: String?) {
        // An empty string is treated like null, so both clear the selection; an unchanged value
        // raises no flag.
        val nextTitle = value?.takeIf { it.isNotEmpty() }
        if (nextTitle == selectedTitle) return
        selectedTitle = nextTitle
        selectionPending = true
    }

    fun setDesignScale(value: Double) {
        val nextScale = value.toFloat()
        if (nextScale == designScale) return
        designScale = nextScale
        stylesPending = true
    }

    fun setStylesJson(value: String?) {
        // Always marks styles pending, even when the palette is unchanged; null or malformed JSON
        // yields the default palette.
        palette = Palette.parse(value)
        stylesPending = true
    }

    fun setTitlesJson(value: String?) {
        // Parsing waits until applyPendingUpdates, and only the latest value set before that call
        // is used.
        pendingTitlesJson = value ?: ""
    }

    // When focus cannot move up or down inside the list, hand it to the nearest view outside it.
    override fun focusSearch(focused: View?, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        // Only up and down are handled, and only when the grid's own search returned the focused
        // view, which means focus could not move.
        if ((direction != View.FOCUS_UP && direction != View.FOCUS_DOWN) || focused == null || next !== focused) return next
        val root = rootView as? ViewGroup ?: return next
        val fallback = FocusFinder.getInstance().findNextFocus(root, focused, direction)
        // The fallback is used only if it lies outside this list; otherwise the grid's own result
        // stands.
        return if (fallback != null && !isDescendantOf(fallback)) fallback else next
    }

    fun setClaimsFocus(value: Boolean) {
        // Passing false does not cancel a pending claim; only applyPendingUpdates clears the flag,
        // when it consumes the claim.
        if (value) claimFocusPending = true
    }

    override fun requestLayout() {
        super.requestLayout()
        // The field is still null while the superclass constructor runs, and the safe call skips
        // posting then. Removing the callback before posting it keeps at most one pass queued,
        // however many requests arrive.
        relayoutRunnable?.let {
            removeCallbacks(it)
            post(it)
        }
    }

    /**
     * Walks up the parent chain from the given view, so the list itself does not count; only views
     * strictly inside it return true.
     */
    private fun isDescendantOf(view: View): Boolean {
        var parent: ViewParent? = view.parent
        while (parent != null) {
            if (parent === this) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * Any parse failure empties the whole list rather than keeping part of it.
     */
    private fun parseTitles(json: String): List<String> {
        if (json.isEmpty()) return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Scales by designScale before converting, then truncates toward zero; for example, dp(14f) at
     * scale 1 on a density of 1.5 gives 21 pixels.
     */
    private fun dp(value: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value * designScale, resources.displayMetrics).toInt()

    /**
     * Declared inner so it reads titles and listener straight from the list; all items share one
     * view type.
     */
    private inner class RowAdapter : RecyclerView.Adapter<RowViewHolder>() {
        override fun getItemCount(): Int = titles.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val row = RowItemView(context)
            val holder = RowViewHolder(row)
            // The position and title are looked up at click time from the holder rather than
            // captured at creation, because the holder is reused for other rows.
            holder.row.setOnClickListener { itemView ->
                val (adapterPosition, title) =
                    resolveItem(holder, this@RowListView) ?: return@setOnClickListener
                listener?.onItemClick(adapterPosition, title)
            }
            holder.row.setOnFocusChangeListener { itemView, hasFocus ->
                holder.row.updateAppearance()
                val (adapterPosition, title) =
                    resolveItem(holder, this@RowListView) ?: return@setOnFocusChangeListener
                if (hasFocus) {
                    listener?.onItemFocused(adapterPosition, title)
                } else {
                    val rowView = this@RowListView
                    // The focus loss is checked after posting. If focus has moved to a
                    // neighbouring row, the list has focus again by then and no onFocusLost is
                    // sent.
                    rowView.post { notifyFocusSettled(rowView, adapterPosition) }
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            holder.row.setTitle(titles[position])
        }

        // A selection payload refreshes only colours and typeface; any other payload, or none,
        // falls back to a full bind.
        override fun onBindViewHolder(holder: RowViewHolder, position: Int, payloads: MutableList<Any>) {
            if (payloads.contains(PAYLOAD_SELECTION)) holder.row.updateAppearance()
            else onBindViewHolder(holder, position)
        }

        private fun resolveItem(holder: RowViewHolder, rowView: RowListView): Pair<Int, String>? {
            val adapterPosition = holder.bindingAdapterPosition
            // Rejects NO_POSITION and any index past the end of the current titles, which can
            // happen after the list shrinks.
            if (adapterPosition == RecyclerView.NO_POSITION || adapterPosition >= rowView.titles.size) return null
            return adapterPosition to rowView.titles[adapterPosition]
        }

        private fun notifyFocusSettled(rowView: RowListView, adapterPosition: Int) {
            if (!rowView.hasFocus()) rowView.listener?.onFocusLost(adapterPosition)
        }
    }

    private class RowViewHolder(val row: RowItemView) : RecyclerView.ViewHolder(row)

    private inner class RowItemView(context: Context) : TextView(context) {
        private var title = ""
        /**
         * The corner radius and all sizes below use designScale at construction only, so a later
         * scale change reaches only rows created afterwards.
         */
        private val background = GradientDrawable().apply {
            cornerRadius = dp(14f).toFloat()
            orientation = GradientDrawable.Orientation.TL_BR
        }

        init {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54f))
            isFocusable = true
            isFocusableInTouchMode = true
            setBackground(background)
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(18f), 0, dp(18f), 0)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f * designScale)
        }

        fun setTitle(value: String) {
            title = value
            text = value
            updateAppearance()
        }

        fun updateAppearance() {
            // Focus wins over selection for the background: focused rows get the gradient,
            // selected but unfocused rows get the fill, and all others get a transparent
            // background. The text is white when the row is focused or selected, and only
            // selection makes it semibold.
            val isFocused = hasFocus()
            val isSelected = title == selectedTitle
            if (isFocused) background.colors = intArrayOf(palette.focusedStart, palette.focusedEnd)
            else if (isSelected) background.setColor(palette.selectedFill)
            else background.setColor(Color.TRANSPARENT)
            typeface = if (isSelected) semiBoldTypeface else mediumTypeface
            setTextColor(if (isFocused || isSelected) palette.white else palette.label)
        }
    }

    private data class Palette(
        val focusedStart: Int,
        val focusedEnd: Int,
        val selectedFill: Int,
        val label: Int,
        val white: Int,
    ) {
        companion object {
            fun parse(json: String?): Palette {
                val value = runCatching { JSONObject(json ?: "{}") }.getOrDefault(JSONObject())
                // Colours are read as longs so that 32-bit ARGB values above the Int range fit in
                // JSON, then truncated to their low 32 bits; a missing key, or one that cannot be
                // read as a number, falls back to the default.
                fun color(key: String, fallback: Long): Int = value.optLong(key, fallback).toInt()
                return Palette(
                    focusedStart = color("focusedStart", 0xFF2E94D4),
                    focusedEnd = color("focusedEnd", 0xFF1C5C9E),
                    selectedFill = color("selectedFill", 0x6B1E2E4A),
                    label = color("label", 0xE6FFFFFF),
                    white = Color.WHITE,
                )
            }
        }
    }

    private companion object {
        /**
         * Compared by equality in the payload list, so the same constant must be used both when
         * notifying and when binding.
         */
        private const val PAYLOAD_SELECTION = "state"
    }
}
