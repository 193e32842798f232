/*
 * Shows a scrolling list of channels, each row holding a logo, a name and two cards for the
 * program on now and the one after it. The host pushes channels, programs, styles and the playing
 * channel through setters that only record values or set flags. Nothing is parsed into rows until
 * applyPendingUpdates() runs, which turns the pending JSON into models and picks the narrowest
 * adapter notification: a full rebind, per-row program payloads, or a playing payload. Rows read
 * the shared channels, programs, palette and designScale fields when they bind, and a repeating
 * runnable reissues the program payload so airing state and progress follow the clock.
 */
package com.renrovia.tvlist

import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.FocusFinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.renrovia.R
import java.util.Date
import java.util.HashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Vertical channel list with a now/next program strip per row.
 *
 * Setters only stash incoming values; applyPendingUpdates() parses them and
 * issues one coalesced rebind. Logos load through Glide, decoded as RGB_565 on
 * low-RAM devices. Program cells are refreshed once a minute while attached.
 */
class ProgramGuideView(context: Context) : VerticalGridView(context) {

    /**
     * Callbacks to the host. Positions are adapter indices into the current channel list, and the
     * id is that channel's id at the moment the event fires.
     */
    interface OnChannelEventListener {
        fun onChannelFocus(position: Int, channelId: String)
        fun onChannelClick(position: Int, channelId: String)
        fun onChannelLongClick(position: Int, channelId: String)
        fun onVisibleRangeChanged(first: Int, last: Int)
    }

    /**
     * Null is allowed: every event is dropped while no listener is set.
     */
    var listener: OnChannelEventListener? = null

    /**
     * Only takes effect at the next applyPendingUpdates(), which rebuilds rows because sizes are
     * converted through dpToPx when views are constructed. An equal value leaves stylesChanged
     * untouched, so no rebuild happens.
     */
    fun setDesignScale(value: Double) {
        val scale = value.toFloat()
        if (scale == designScale) return
        designScale = scale
        stylesChanged = true
    }

    /**
     * Zero turns the DPAD_LEFT redirect in focusSearch off.
     */
    fun setNextFocusLeftTag(tagId: Int) {
        nextFocusLeftTag = tagId
    }

    /**
     * Used only when a channel list with a new key arrives, to choose which row is selected. Later
     * calls do not move the current selection.
     */
    fun setFocusChannelId(channelId: String?) {
        focusChannelId = channelId
    }

    /**
     * An unchanged id sets no flag, so applyPendingUpdates() issues no playing payload for it.
     */
    fun setPlayingChannelId(channelId: String?) {
        if (channelId == playingChannelId) return
        playingChannelId = channelId
        playingChanged = true
    }

    /**
     * Parsed straight away, unlike the channel and program JSON. Rows only show the new colors
     * after applyPendingUpdates() rebuilds them.
     */
    fun setStylesJson(json: String?) {
        palette = Palette.parse(json)
        stylesChanged = true
    }

    /**
     * Null is stored as an empty string. It is still a pending value, so the next apply parses it
     * to an empty list and clears the grid.
     */
    fun setChannelsJson(json: String?) {
        pendingChannelsJson = json ?: ""
    }

    fun setProgramsJson(json: String?) {
        pendingProgramsJson = json ?: ""
    }

    /**
     * False is ignored rather than cancelling an earlier claim. The claim stays pending until a
     * pass runs with at least one channel.
     */
    fun setClaimsFocus(claim: Boolean) {
        if (claim) pendingClaimsFocus = true
    }

    // ── Models ─────────────────────────────────────────────────────────────
    data class Program(val title: String, val start: Long, val end: Long)
    /**
     * logo is null whenever the JSON value is missing or empty, and that null is what makes the
     * row show its placeholder.
     */
    data class Channel(val id: String, val name: String, val logo: String?)
    /**
     * Either side may be null. Program start and end are epoch milliseconds, since they are
     * compared with System.currentTimeMillis() and formatted through Date.
     */
    data class ProgramPair(val current: Program?, val next: Program?)

    // ── Palette (parsed once per styles update, never per bind) ────────────
    private data class Palette(
        val rowFill: Int,
        val rowFillFocused: Int,
        val rowBorder: Int,
        val rowBorderStrong: Int,
        val playingFill: Int,
        val playingBorder: Int,
        val cardFill: Int,
        val cardEmptyFill: Int,
        val cardAiringFill: Int,
        val progressFill: Int,
        val progressLine: Int,
        val focusedGradient: Pair<Int, Int>,
        val airingGradient: Pair<Int, Int>,
        val title: Int,
        val time: Int,
        val empty: Int,
        val emptyFocused: Int,
        val name: Int,
        val white: Int,
    ) {
        companion object {
            /**
             * A null, malformed or non-object string falls back to an empty object, so every color
             * takes its fallback and parse never throws.
             */
            fun parse(json: String?): Palette {
                val root = try {
                    JSONObject(json ?: "{}")
                } catch (e: Exception) {
                    JSONObject()
                }
                // Colors are read as longs and then narrowed, so ARGB values above Int.MAX_VALUE
                // keep their bit pattern. For example, 0xFFFFFFFF becomes -1. A key holding a
                // non-number gives the fallback.
                fun color(key: String, fallback: Long): Int = root.optLong(key, fallback).toInt()
                return Palette(
                    rowFill = color("rowFill", 0x6B1E2E4AL),
                    rowFillFocused = color("rowFillFocused", 0xB8395A8FL),
                    rowBorder = color("rowBorder", 0x3DFFFFFFL),
                    rowBorderStrong = color("rowBorderStrong", 0x73FFFFFFL),
                    playingFill = color("playingFill", 0x5926598CL),
                    playingBorder = color("playingBorder", 0x990A84FFL),
                    cardFill = color("cardFill", 0x11FFFFFFL),
                    cardEmptyFill = color("cardEmptyFill", 0x08FFFFFFL),
                    cardAiringFill = color("cardAiringFill", 0x1F2578B9L),
                    progressFill = color("progressFill", 0x1AFFFFFFL),
                    progressLine = color("progressLine", 0xFF2F4874L),
                    focusedGradient = color("focusedStart", 0xFF2E94D4L) to color("focusedEnd", 0xFF1C5C9EL),
                    airingGradient = color("airingStart", 0x8C2E94D4L) to color("airingEnd", 0x661C5C9EL),
                    title = color("title", 0xEBFFFFFFL),
                    time = color("time", 0xBFFFFFFFL),
                    empty = color("empty", 0x99FFFFFFL),
                    emptyFocused = color("emptyFocused", 0xD1FFFFFFL),
                    name = color("name", 0xDBFFFFFFL),
                    white = Color.WHITE,
                )
            }
        }
    }

    /**
     * Multiplies every dp and sp value used by the rows.
     */
    private var designScale = 1f
    /**
     * Starts with all fallback colors, so rows can bind before any styles arrive.
     */
    private var palette = Palette.parse(null)

    // ── State ──────────────────────────────────────────────────────────────
    private var channelsKey: String? = null
    /**
     * Adapter items, always in this order. It is replaced as a whole and never changed in place.
     */
    private var channels: List<Channel> = emptyList()
    /**
     * Keyed by channel id. A channel with no entry binds a null pair and shows both empty labels.
     */
    private var programs: Map<String, ProgramPair> = emptyMap()
    private var playingChannelId: String? = null
    private var focusChannelId: String? = null
    private var nextFocusLeftTag = 0

    // Each setter stashes the raw JSON and applyPendingUpdates() does one
    // parse and one coalesced rebind.
    private var pendingChannelsJson: String? = null
    private var pendingProgramsJson: String? = null
    private var playingChanged = false
    private var stylesChanged = false
    private var pendingClaimsFocus = false

    /**
     * -1 means no range has been reported yet, so the next updateVisibleRange call always reports.
     */
    private var firstVisibleIdx = -1
    private var lastVisibleIdx = -1

    /**
     * A single instance is kept so that a styles change can reattach it after the pool is cleared.
     */
    private val adapter = ChannelAdapter()
    private val timeFmt = android.text.format.DateFormat.getTimeFormat(context)
    /**
     * A missing ActivityManager counts as not low-RAM.
     */
    private val isLowRam: Boolean = (context.getSystemService(Context.ACTIVITY_SERVICE)
        as? ActivityManager)?.isLowRamDevice ?: false
    /**
     * Bound to the application context, so logo requests are not tied to the lifecycle of any one
     * screen.
     */
    private val glide: RequestManager = Glide.with(context.applicationContext)
    /**
     * SemiBold and bold faces for the row title, built once and swapped on focus changes.
     */
    private val stdTypeface: Typeface = TypefaceHelper.createTypeface(context, 600)
    private val boldTypeface: Typeface = TypefaceHelper.createTypeface(context, 700)

    /**
     * Focus and selection sit at the vertical center unless the list is scrolled to either edge.
     */
    init {
        setAdapter(adapter)
        windowAlignment = WINDOW_ALIGN_BOTH_EDGE
        windowAlignmentOffsetPercent = 50f
        itemAlignmentOffsetPercent = 50f
        isFocusable = true
        descendantFocusability = FOCUS_AFTER_DESCENDANTS
        // Rows have a fixed height (96dp scaled), so this holds. Removing the item animator makes
        // payload rebinds update in place without a cross-fade.
        setHasFixedSize(true)
        itemAnimator = null
        clipToPadding = false
        // The visible range is reported only once scrolling settles, not on every frame.
        addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) updateVisibleRange(false)
            }
        })
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────
    private val periodicRefresh = object : Runnable {
        // Reissues the program payload for every row, which recomputes airing state, progress and
        // next-to-now promotion from the current time. It then posts itself again, forming a chain
        // that only the window callbacks stop.
        override fun run() {
            if (channels.isNotEmpty()) adapter.notifyItemRangeChanged(0, channels.size, PAYLOAD_PROGRAMS)
            postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    /**
     * Removing the callback first keeps a second attach from starting a second chain.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        removeCallbacks(periodicRefresh)
        postDelayed(periodicRefresh, REFRESH_INTERVAL_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(periodicRefresh)
        super.onDetachedFromWindow()
    }

    // DPAD_LEFT from inside a row moves focus to the view whose id was given
    // through setNextFocusLeftTag().
    override fun focusSearch(focused: View?, direction: Int): View? {
        // The redirect applies only when focus starts inside this grid and the target is currently
        // shown and focusable. Otherwise the normal search runs.
        if (direction == View.FOCUS_LEFT && focused != null && nextFocusLeftTag != 0 && isDescendant(focused)) {
            val target = rootView.findViewById<View?>(nextFocusLeftTag)
            if (target != null && target.isShown && target.isFocusable) return target
        }
        val result = super.focusSearch(focused, direction)
        // Only vertical moves can fall into this case, for example at the first or last row.
        if (direction == View.FOCUS_UP || direction == View.FOCUS_DOWN) {
            // When the grid keeps focus on the same view, search the whole
            // window for a target outside this grid.
            if (result == focused && focused != null) {
                val root = rootView as? ViewGroup
                if (root != null) {
                    // A result that is still inside the grid is ignored, so focus stays where it
                    // was.
                    val appWide = FocusFinder.getInstance()
                        .findNextFocus(root, focused, direction)
                    if (appWide != null && !isDescendant(appWide)) return appWide
                }
            }
        }
        return result
    }

    /**
     * Walks the parent chain upward, so any depth of nesting counts. The grid itself does not
     * count as its own descendant.
     */
    private fun isDescendant(v: View): Boolean {
        var p: ViewParent? = v.parent
        while (p != null) {
            if (p === this) return true
            p = p.parent
        }
        return false
    }

    /**
     * Each request replaces any pass already posted, so several requests in one frame collapse
     * into one posted measure and layout.
     */
    override fun requestLayout() {
        super.requestLayout()
        // Also called from the super constructor, before layoutRunnable is set.
        if (layoutRunnable != null) {
            removeCallbacks(layoutRunnable)
            post(layoutRunnable)
        }
    }

    /**
     * Re-measures at the view's current exact size and lays it out at its current bounds, then
     * refreshes the visible range, since the row set may have changed without a scroll.
     */
    private val layoutRunnable: Runnable? = Runnable {
        measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
        )
        layout(left, top, right, bottom)
        updateVisibleRange(false)
    }

    // ── Parsing ────────────────────────────────────────────────────────────
    private fun parseChannels(json: String): Pair<String?, List<Channel>> {
        // An empty string clears the list, and its null key differs from any real key.
        if (json.isEmpty()) return null to emptyList()
        return try {
            val root = JSONObject(json)
            // A missing "channels" array gives an empty list. A non-object entry throws, and the
            // catch then drops the whole list.
            val array = root.optJSONArray("channels") ?: JSONArray()
            val list = ArrayList<Channel>(array.length())
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                list.add(
                    Channel(
                        id = item.optString("id"),
                        name = item.optString("name"),
                        logo = item.optString("logo").takeIf { it.isNotEmpty() }
                    )
                )
            }
            // org.json's optString returns an empty string for a missing key, so a list without a
            // key compares equal to another keyless list.
            root.optString("key") to list
        } catch (e: Exception) {
            null to emptyList()
        }
    }

    /**
     * Expects [title, start, end]. Anything that is not an array yields null, and missing fields
     * become an empty title or 0.
     */
    private fun parseProgram(value: Any?): Program? {
        val arr = value as? JSONArray ?: return null
        return Program(arr.optString(0), arr.optLong(1), arr.optLong(2))
    }

    /**
     * Expects an object mapping channel id to [current, next]. Keys whose value is not an array
     * are skipped, and a malformed root gives an empty map.
     */
    private fun parsePrograms(json: String): Map<String, ProgramPair> {
        if (json.isEmpty()) return emptyMap()
        return try {
            val root = JSONObject(json)
            val map = HashMap<String, ProgramPair>(root.length())
            val keys = root.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val arr = root.optJSONArray(key) ?: continue
                map[key] = ProgramPair(parseProgram(arr.opt(0)), parseProgram(arr.opt(1)))
            }
            map
        } catch (e: Exception) {
            emptyMap()
        }
    }

    /**
     * Call this after the setters, on the UI thread. Each pending item is consumed once, and steps
     * that a full rebind already covers are skipped. For example, new channels plus new programs
     * produce one notifyDataSetChanged and no per-row payloads.
     */
    fun applyPendingUpdates() {
        if (stylesChanged) {
            stylesChanged = false
            // Padding and spacing depend on designScale. Clearing the pool and resetting the
            // adapter forces every row to be built again with the new scale and colors.
            setPadding(0, 0, 0, dpToPx(48f))
            setItemSpacing(dpToPx(10f))
            recycledViewPool.clear()
            setAdapter(adapter)
        }

        var channelsResetAll = false

        pendingChannelsJson?.let { json ->
            pendingChannelsJson = null
            val (key, parsed) = parseChannels(json)
            // A changed key always rebinds, even when the list is equal, and also resets
            // selection. The same key with different contents rebinds but keeps the selection.
            val sameKey = key == channelsKey
            if (!sameKey || parsed != channels) {
                channels = parsed
                channelsKey = key
                channelsResetAll = true
                adapter.notifyDataSetChanged()
            } else {
                channelsKey = key
            }
            if (!sameKey) {
                // If the focus channel is missing or unset, indexOfFirst returns -1, which is
                // raised to row 0.
                val focusIdx = channels.indexOfFirst { it.id == focusChannelId }.coerceAtLeast(0)
                if (channels.isNotEmpty()) setSelectedPosition(focusIdx)
                // Clearing the last range makes the next visibility pass report the new list, even
                // if the indices match the old ones.
                firstVisibleIdx = -1
                lastVisibleIdx = -1
            }
        }

        pendingProgramsJson?.let { json ->
            pendingProgramsJson = null
            val old = programs
            programs = parsePrograms(json)
            // Relies on data-class equality of ProgramPair, so only rows whose now/next content
            // changed get a payload. After a full rebind the new map is already read in
            // onBindViewHolder.
            if (!channelsResetAll) {
                channels.forEachIndexed { index, channel ->
                    if (old[channel.id] != programs[channel.id]) {
                        adapter.notifyItemChanged(index, PAYLOAD_PROGRAMS)
                    }
                }
            }
        }

        if (playingChanged) {
            playingChanged = false
            // Every row gets the payload, because both the previously playing row and the newly
            // playing one must redraw.
            if (!channelsResetAll) {
                adapter.notifyItemRangeChanged(0, channels.size, PAYLOAD_PLAYING)
            }
        }

        // Posted so that focus is requested after the rebind has laid out rows. Otherwise there
        // may be no child to take focus yet.
        if (pendingClaimsFocus && channels.isNotEmpty()) {
            pendingClaimsFocus = false
            post { requestFocus() }
        }
    }

    // ── Visible range ──────────────────────────────────────────────────────
    private fun updateVisibleRange(force: Boolean) {
        // Counts a child as visible if any part of it overlaps the grid's height. A child spanning
        // -10..90 with a height of 600 counts, and one whose top is at 600 does not.
        if (channels.isEmpty()) return
        var minP = Int.MAX_VALUE
        var maxP = -1
        val h = height
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.bottom <= 0 || child.top >= h) continue
            val pos = getChildAdapterPosition(child)
            if (pos == NO_POSITION) continue
            if (pos < minP) minP = pos
            if (pos > maxP) maxP = pos
        }
        // No positioned child overlaps, so nothing is reported.
        if (maxP < 0) return
        // Without force, an unchanged range is not reported again.
        if (!force && minP == firstVisibleIdx && maxP == lastVisibleIdx) return
        firstVisibleIdx = minP
        lastVisibleIdx = maxP
        listener?.onVisibleRangeChanged(minP, maxP)
    }

    // ── Helpers ────────────────────────────────────────────────────────────
    private fun formatTime(millis: Long): String = timeFmt.format(Date(millis))

    /**
     * Text sizes stay in sp, so the user's font scale still applies on top of designScale.
     */
    private fun applyTextSize(view: TextView, sp: Float) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp * designScale)
    }

    /**
     * Truncates toward zero. For example, 1dp at scale 1 on a density of 1.5 gives 1px, not 2.
     */
    private fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp * designScale, resources.displayMetrics).toInt()

    // ── ProgramCell: custom-drawn now/next block ───────────────────────────
    private inner class ProgramCell(context: Context, private val emptyLabel: String) : FrameLayout(context) {
        // Drawing state set by bind() and read in dispatchDraw(). The drawing itself runs later,
        // on invalidate.
        private var program: Program? = null
        private var focused = false
        private var airing = false
        private var progress = 0f

        // Captured at construction, so the radius follows the designScale in force when the cell
        // was built.
        private val cornerPx = dpToPx(12f).toFloat()
        // Rebuilt on every size change. It keeps the progress fill inside the rounded corners.
        private val clipPath = Path()
        private val bounds = RectF()
        private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // Has no anti-alias flag. Its rectangles are clipped by clipPath, whose edge already
        // follows the rounded shape.
        private val airingPaint = Paint()
        private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

        // Title sits top-start, and the time label bottom-end. Only one of these two or the empty
        // label is shown at a time.
        private val title = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START
            ).apply { val h = dpToPx(14f); val v = dpToPx(6f); setMargins(h, v, h, 0) }
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            TypefaceHelper.applyTypeface(this, 600, true)
            applyTextSize(this, 20f)
        }
        private val timeLabel = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END
            ).apply { val h = dpToPx(14f); val v = dpToPx(6f); setMargins(h, 0, h, v) }
            maxLines = 1
            TypefaceHelper.applyTypeface(this, 500)
            applyTextSize(this, 16f)
        }
        // The empty label sits a further 6dp lower than the title, so a lone label does not hug
        // the top edge.
        private val emptyLabelView = TextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.START
            ).apply { val h = dpToPx(14f); val v = dpToPx(6f); setMargins(h, v + dpToPx(6f), h, 0) }
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            TypefaceHelper.applyTypeface(this, 500, true)
            applyTextSize(this, 20f)
            text = emptyLabel
        }

        init {
            // A FrameLayout skips its own drawing by default, and the custom painting here depends
            // on it being drawn.
            setWillNotDraw(false)
            addView(title)
            addView(timeLabel)
            addView(emptyLabelView)
        }

        // rowFocused only changes the empty-label color, while isFeatured chooses the gradient
        // fill and the white title. airing is true only if start <= now < end.
        fun bind(program: Program?, now: Long, rowFocused: Boolean, isFeatured: Boolean) {
            this.program = program
            focused = isFeatured
            airing = program != null && program.start <= now && program.end > now
            // Guarding end > start avoids dividing by zero. For start 1000, end 5000 and now 2000,
            // progress is 1000/4000 = 0.25.
            progress = if (airing && program != null && program.end > program.start) {
                ((now - program.start).toFloat() / (program.end - program.start)).coerceIn(0f, 1f)
            } else {
                0f
            }

            if (program == null) {
                title.visibility = View.GONE
                timeLabel.visibility = View.GONE
                emptyLabelView.visibility = View.VISIBLE
                emptyLabelView.setTextColor(if (rowFocused) palette.emptyFocused else palette.empty)
            } else {
                emptyLabelView.visibility = View.GONE
                title.visibility = View.VISIBLE
                timeLabel.visibility = View.VISIBLE
                // Text is set only when it differs, which avoids needless relayouts on each
                // minute-by-minute refresh.
                if (title.text != program.title) title.text = program.title
                val time = "${formatTime(program.start)} - ${formatTime(program.end)}"
                if (timeLabel.text != time) timeLabel.text = time
                title.setTextColor(if (isFeatured) palette.white else palette.title)
                timeLabel.setTextColor(palette.time)
            }
            // Dropping the shader makes dispatchDraw build a new gradient, so a change in airing
            // state picks the other gradient pair.
            fillPaint.shader = null
            invalidate()
        }

        // Paints in layers: the background fill, then the progress band, then the child text, then
        // the border. Text stays above the progress and below the outline.
        override fun dispatchDraw(canvas: Canvas) {
            val w = width.toFloat()
            val h = height.toFloat()
            if (focused) {
                // The paint's alpha modulates the shader, so the translucent card fill left by an
                // unfocused draw is reset to opaque.
                fillPaint.alpha = 255
                // The gradient is built once per bind or size change, using the cell's current
                // width and height.
                if (fillPaint.shader == null) {
                    val grad = if (airing) palette.airingGradient else palette.focusedGradient
                    fillPaint.shader = LinearGradient(0f, 0f, w, h, grad.first, grad.second, Shader.TileMode.CLAMP)
                }
            } else {
                fillPaint.shader = null
                fillPaint.color = when {
                    program == null -> palette.cardEmptyFill
                    airing -> palette.cardAiringFill
                    else -> palette.cardFill
                }
            }
            canvas.drawRoundRect(bounds, cornerPx, cornerPx, fillPaint)

            // The band covers 0..progress*w, and a 2dp line marks the current time. At progress
            // 0.25 on a 400px cell, the line starts at x = 100.
            if (airing) {
                canvas.save()
                canvas.clipPath(clipPath)
                val lineX = progress * w
                airingPaint.color = if (focused) palette.focusedGradient.second else palette.progressFill
                canvas.drawRect(0f, 0f, lineX, h, airingPaint)
                airingPaint.color = palette.progressLine
                canvas.drawRect(lineX, 0f, lineX + dpToPx(2f), h, airingPaint)
                canvas.restore()
            }

            // Children draw after the fill and band, so text is not covered by them.
            super.dispatchDraw(canvas)

            val stroke = dpToPx(if (focused) 2f else 1f).toFloat()
            borderPaint.strokeWidth = stroke
            borderPaint.color = if (focused) palette.rowBorderStrong else palette.rowBorder
            // Half the stroke sits outside the path, so insetting by half keeps the whole border
            // inside the cell. A 2px stroke is inset 1px, with the radius reduced to match.
            val inset = stroke / 2f
            canvas.drawRoundRect(inset, inset, w - inset, h - inset, cornerPx - inset, cornerPx - inset, borderPaint)
        }

        // Bounds, clip path and gradient all depend on size, so all three are refreshed here.
        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            super.onSizeChanged(w, h, oldw, oldh)
            bounds.set(0f, 0f, w.toFloat(), h.toFloat())
            clipPath.reset()
            clipPath.addRoundRect(bounds, cornerPx, cornerPx, Path.Direction.CW)
            fillPaint.shader = null
        }
    }

    // ── ChannelRowView: logo | name | two program cells ────────────────────
    private inner class ChannelRowView(context: Context) : LinearLayout(context) {
        /**
         * channelId lets updateFocusState compare this row with playingChannelId. channelPrograms
         * keeps the last pair so that focus and time refreshes can rebind the cells without the
         * adapter.
         */
        private var channelId: String? = null
        private var channelPrograms: ProgramPair? = null
        /**
         * Last logo requested for this view. A matching logo skips the reload. unbind() clears it
         * so a reused row loads again.
         */
        private var boundLogo: String? = null

        private val logo = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(72f), dpToPx(56f), Gravity.CENTER)
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        /**
         * Shown when there is no logo URL or a load fails, and hidden before each new load.
         */
        private val placeholder = ImageView(context).apply {
            layoutParams = FrameLayout.LayoutParams(dpToPx(36f), dpToPx(36f), Gravity.CENTER)
            setImageResource(R.drawable.channel_placeholder)
            alpha = 0.35f
            visibility = View.GONE
        }
        private val title = TextView(context).apply {
            layoutParams = LayoutParams(dpToPx(140f), dpToPx(56f)).apply {
                marginStart = dpToPx(10f)
                gravity = Gravity.CENTER_VERTICAL
            }
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 3
            ellipsize = TextUtils.TruncateAt.END
            typeface = stdTypeface
            // Sizes in sp are truncated from the scaled floats. For example, scale 1.5 gives a
            // range of 18 to 27 in steps of 1.
            setAutoSizeTextTypeUniformWithConfiguration(
                (12f * designScale).toInt(), (18f * designScale).toInt(), 1,
                TypedValue.COMPLEX_UNIT_SP
            )
        }
        /**
         * Each cell has its own fixed label for a missing program.
         */
        private val nowCell = ProgramCell(context, "No Program")
        private val nextCell = ProgramCell(context, "No Next Program")

        /**
         * Only fill and stroke change per state, so a single drawable per row is reused.
         */
        private val rowBackground = GradientDrawable().apply { cornerRadius = dpToPx(18f).toFloat() }

        init {
            orientation = HORIZONTAL
            // Fixed height. setHasFixedSize on the grid depends on every row matching.
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(96f)
            )
            isFocusable = true
            isFocusableInTouchMode = true
            background = rowBackground
            setPadding(dpToPx(22f), dpToPx(13f), dpToPx(22f), dpToPx(8f))

            // The logo and placeholder share a centered 72dp frame, so swapping between them does
            // not shift the name.
            addView(FrameLayout(context).apply {
                layoutParams = LayoutParams(dpToPx(72f), dpToPx(72f))
                addView(logo)
                addView(placeholder)
            })
            addView(title)
            addView(LinearLayout(context).apply {
                orientation = HORIZONTAL
                // The program area takes the remaining width, split evenly between the two cells
                // with an 8dp gap.
                layoutParams = LayoutParams(0, dpToPx(72f), 1f).apply { marginStart = dpToPx(10f) }
                addView(nowCell, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                addView(nextCell, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f).apply {
                    marginStart = dpToPx(8f)
                })
            })
        }

        /**
         * Name and id update on every bind, and the logo only when its URL changes.
         */
        fun bindChannel(channel: Channel) {
            channelId = channel.id
            title.text = channel.name
            // When a logo URL is unchanged, the current image and placeholder state are kept as they
            // are.
            if (channel.logo != null && channel.logo == boundLogo) return
            boundLogo = channel.logo
            if (channel.logo == null) {
                // Clearing cancels any request still in flight for this view, so a late result
                // cannot land on a row that was bound to another channel.
                glide.clear(logo)
                logo.setImageDrawable(null)
                placeholder.visibility = View.VISIBLE
                return
            }
            placeholder.visibility = View.GONE
            // The request is sized to the 72x56dp logo box. On low-RAM devices RGB_565 is
            // preferred, which stores 2 bytes per pixel.
            glide.load(channel.logo)
                .override(dpToPx(72f), dpToPx(56f))
                .format(if (isLowRam) DecodeFormat.PREFER_RGB_565 else DecodeFormat.DEFAULT)
                .fitCenter()
                .listener(object : RequestListener<Drawable> {
                    override fun onLoadFailed(
                        e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to finish its normal failure handling for
                        // the target.
                        placeholder.visibility = View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource,
                        isFirstResource: Boolean
                    ) = false
                })
                .into(logo)
        }

        /**
         * Rebinds both cells at once, using the current time.
         */
        fun bindPrograms(pair: ProgramPair?) {
            channelPrograms = pair
            updateCells()
        }

        /**
         * Drops the logo and the remembered URL, so the next bindChannel always starts a new load.
         */
        fun unbind() {
            glide.clear(logo)
            logo.setImageDrawable(null)
            boundLogo = null
        }

        /**
         * Focus outranks playing for both fill and border color, while the stroke width follows
         * playing alone. A focused playing row therefore gets the focused colors with a 2dp
         * stroke.
         */
        fun updateFocusState() {
            val focused = hasFocus()
            val playing = channelId != null && channelId == playingChannelId
            rowBackground.setColor(
                when {
                    focused -> palette.rowFillFocused
                    playing -> palette.playingFill
                    else -> palette.rowFill
                }
            )
            rowBackground.setStroke(
                dpToPx(if (playing) 2f else 1f),
                when {
                    focused -> palette.rowBorderStrong
                    playing -> palette.playingBorder
                    else -> palette.rowBorder
                }
            )
            title.typeface = if (focused) boldTypeface else stdTypeface
            title.setTextColor(if (focused) palette.white else palette.name)
            updateCells()
        }

        /**
         * The now/next pair may be older than the current time, so the cells are corrected against
         * now at each bind.
         */
        private fun updateCells() {
            val now = System.currentTimeMillis()
            var current = channelPrograms?.current
            var next = channelPrograms?.next
            // If next has already started, it is promoted. With current 20:00–21:00, next
            // 21:00–22:00 and now 21:15, the now cell shows the 21:00 program and the next cell is
            // empty.
            if (next != null && next.start <= now && next.end > now) {
                current = next
                next = null
            }
            // A next program that has already ended is dropped instead of being shown as upcoming.
            if (next != null && next.end <= now) next = null
            val focused = hasFocus()
            // Only the now cell of the focused row takes the featured gradient.
            nowCell.bind(current, now, focused, focused)
            nextCell.bind(next, now, focused, false)
        }
    }

    // ── Adapter ────────────────────────────────────────────────────────────

    private inner class ChannelAdapter : RecyclerView.Adapter<ChannelAdapter.ChannelViewHolder>() {

        // All listener wiring lives in the ViewHolder (not rebuilt per bind);
        // the listeners read the holder's current position when they fire.
        inner class ChannelViewHolder(val row: ChannelRowView) : RecyclerView.ViewHolder(row) {
            /**
             * The listeners are set once per holder and read the channel list when they fire. The
             * position result is checked against NO_POSITION and the list size, since the list may
             * have been replaced.
             */
            init {
                row.setOnClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < channels.size) {
                        listener?.onChannelClick(pos, channels[pos].id)
                    }
                }
                row.setOnLongClickListener {
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < channels.size) {
                        listener?.onChannelLongClick(pos, channels[pos].id)
                    }
                    // Returning true consumes the long press, so a click does not follow it.
                    true
                }
                // The row restyles on both gaining and losing focus, but the host is told only
                // when focus is gained.
                row.setOnFocusChangeListener { _, hasFocus ->
                    row.updateFocusState()
                    val pos = bindingAdapterPosition
                    if (pos != RecyclerView.NO_POSITION && pos < channels.size && hasFocus) {
                        listener?.onChannelFocus(pos, channels[pos].id)
                    }
                }
            }
        }

        /**
         * Read straight from the shared list. Any replacement must be followed by a notify, which
         * applyPendingUpdates() does.
         */
        override fun getItemCount() = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
            return ChannelViewHolder(ChannelRowView(context))
        }

        /**
         * A full bind sets the channel, programs and focus or playing styling, in that order.
         * Styling comes last because it binds the cells again with the row's focus state.
         */
        override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
            val row = holder.row
            row.bindChannel(channels[position])
            row.bindPrograms(programs[channels[position].id])
            row.updateFocusState()
        }

        /**
         * Payloads can pile up between frames, so both kinds are checked. An empty list means a
         * full bind was requested.
         */
        override fun onBindViewHolder(holder: ChannelViewHolder, pos: Int, payloads: MutableList<Any>) {
            if (payloads.isEmpty()) {
                onBindViewHolder(holder, pos)
                return
            }
            val row = holder.row
            val channel = channels[pos]
            // A program payload only rebinds the cells. A playing payload restyles the whole row,
            // which also rebinds the cells.
            if (PAYLOAD_PROGRAMS in payloads) row.bindPrograms(programs[channel.id])
            if (PAYLOAD_PLAYING in payloads) row.updateFocusState()
        }

        /**
         * Releases the row's image and remembered logo URL.
         */
        override fun onViewRecycled(holder: ChannelViewHolder) {
            holder.row.unbind()
        }
    }

    private companion object {
        /**
         * One minute. The progress band and now/next promotion move no more often than this.
         */
        const val REFRESH_INTERVAL_MS = 60_000L

        /**
         * Payload tokens, matched by equality in the partial bind.
         */
        const val PAYLOAD_PROGRAMS = "programs"
        const val PAYLOAD_PLAYING = "playing"
    }
}
