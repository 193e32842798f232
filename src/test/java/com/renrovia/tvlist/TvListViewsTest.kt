/*
 * Drives the three native lists, reached through ListScreen by their manager names, the way a
 * screen would use them. Each test shows a view with JSON-string props, reads the child views it
 * built, presses keys through the window, and compares the payloads of the view events it sent.
 * Events collect in one AppUnderTest for the whole test. So a test that shows several lists in
 * turn relies on each list sending its own event names. Artwork comes from a loopback server that
 * each test stops in finally.
 */
package com.renrovia.tvlist

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent.KEYCODE_DPAD_CENTER
import android.view.KeyEvent.KEYCODE_DPAD_DOWN
import android.view.KeyEvent.KEYCODE_DPAD_LEFT
import android.view.KeyEvent.KEYCODE_DPAD_RIGHT
import android.view.KeyEvent.KEYCODE_DPAD_UP
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.leanback.widget.HorizontalGridView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.serveArt
import testing.url

@RunWith(RobolectricTestRunner::class)
class TvListViewsTest {
  /**
   * Title defaults to the id in upper case. Extra pairs come later in mapOf, so a repeated key, as
   * in "title" to "C2", replaces that default.
   */
  private fun item(id: String, vararg fields: Pair<String, Any>) = JSONObject(mapOf("id" to id, "title" to id.uppercase(), *fields))

  /**
   * Wraps the row maps as {"rows": [...]} and returns the text the rowsJson prop takes.
   */
  private fun rowsJson(vararg rows: Map<String, Any>) = JSONObject().put("rows", JSONArray(rows.map { JSONObject(it) })).toString()

  /**
   * Depth-first order from descendants, so a row reads its title and then each card's texts in
   * card order; TextViews not shown are dropped.
   */
  private fun texts(view: View) =
    view.descendants().filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }.toList()

  /**
   * The first child of a row is its title, so the card strip is taken as the second.
   */
  private fun strip(row: LinearLayout) = row.getChildAt(1) as HorizontalGridView

  /**
   * Only the cards the strip holds as children at this moment.
   */
  private fun cards(row: LinearLayout) = strip(row).let { s -> (0 until s.childCount).map { s.getChildAt(it) } }

  private fun art(card: View) = card.descendants().filterIsInstance<ImageView>().first()

  @Test
  fun rowListShowsRowsAndCardsAndReportsFocusAndPresses() {
    val screen = ListScreen()
    val server = serveArt()
    try {
      // r1 uses the list-wide cardWidth and sets every card field on a. r2 is ranked with its own
      // cardWidth 120. r3 is hidden, and r4 has no items.
      val rows = rowsJson(
        mapOf("id" to "r1", "title" to "Continue", "aspect" to "landscape", "items" to JSONArray(listOf(
          item("a", "subtitle" to "S1 E2", "imageUrl" to server.url("/art.png"), "progress" to 0.5, "badge" to "NEW", "rating" to "8.1"),
          item("b"), item("c"),
        ))),
        mapOf("id" to "r2", "title" to "Top", "ranked" to true, "cardWidth" to 120, "items" to JSONArray(listOf(item("d"), item("e")))),
        mapOf("id" to "r3", "title" to "Hidden", "hidden" to true, "items" to JSONArray(listOf(item("f")))),
        mapOf("id" to "r4", "title" to "Empty"),
      )
      // Numbers go in as Double, the type JavaScript numbers take over the bridge. claimsFocus
      // gives the list focus on show, hence the first onItemFocus for a before any key.
      val view = screen.show<RowsGridView>("KDTVRowList", mapOf(
        "rowsJson" to rows, "cardWidth" to 200.0, "cardSpacing" to 20.0, "contentPaddingStart" to 40.0,
        "contentPaddingTop" to 24.0, "rowAlignmentOffset" to 30.0, "rowAlignmentOffsetPercent" to 10.0,
        "claimsFocus" to true, "artworkSuspended" to false,
      ))
      // Every row is a child, hidden and empty ones included, so shown[2] is r3.
      val shown = (0 until view.childCount).map { view.getChildAt(it) as LinearLayout }
      assertEquals(listOf("Continue", "NEW", "★ 8.1", "A", "S1 E2", "B", "C"), texts(shown[0]))
      // Three cards at the list's 200 in r1, then two at r2's own 120.
      assertEquals(listOf(200, 200, 200, 120, 120), (cards(shown[0]) + cards(shown[1])).map { it.width })
      assertEquals(listOf(112, 180), listOf(shown[0], shown[1]).map { (art(cards(it)[0]).parent as View).height })
      // The hidden r3 takes zero height. The rest follow the props: contentPaddingTop,
      // contentPaddingStart on the row title, cardSpacing and the two alignment values. 10f must
      // be a Float to equal the grid's float percent.
      assertEquals(listOf(0, 24, 40, 20, 30, 10f), listOf(shown[2].height, view.paddingTop, shown[0].getChildAt(0).paddingLeft,
        strip(shown[0]).horizontalSpacing,
        view.windowAlignmentOffset, view.windowAlignmentOffsetPercent))
      // Artwork loads in the background, so poll until the first card has it.
      screen.waitFor { art(cards(shown[0])[0]).drawable != null }

      // From a, RIGHT moves to b, CENTER presses b, and DOWN goes to d, the first card of r2. LEFT
      // on a first card sends onLeftEdge and leaves focus on d.
      screen.key(KEYCODE_DPAD_RIGHT, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_DOWN, KEYCODE_DPAD_LEFT)
      view.findFocus().performLongClick()
      val a = mapOf("rowIndex" to 0, "itemIndex" to 0, "rowId" to "r1", "itemId" to "a")
      val b = a + ("itemIndex" to 1) + ("itemId" to "b")
      val d = mapOf("rowIndex" to 1, "itemIndex" to 0, "rowId" to "r2", "itemId" to "d")
      assertEquals(listOf(a, b, d), screen.sent("onItemFocus"))
      assertEquals(listOf(b), screen.sent("onItemPress"))
      assertEquals(listOf(d), screen.sent("onItemLongPress"))
      assertEquals(listOf(mapOf<String, Any>()), screen.sent("onLeftEdge"))
      // Only r4, the row without items, asks for loading.
      assertEquals(listOf(mapOf("rowIndex" to 3, "rowId" to "r4")), screen.sent("onRowNeedsLoad"))
      assertEquals(listOf(mapOf("rowIndex" to 0, "rowId" to "r1"), mapOf("rowIndex" to 1, "rowId" to "r2")), screen.sent("onRowEndReached"))
      // Events whose names start with "on" are taken as view events, and each carries the tag 7
      // that ListScreen.show gives the view.
      assertTrue(screen.app.events.filter { it.name.startsWith("on") }.all { it.viewId == 7 })

      // Suspending is expected to drop the drawable at once, while resuming loads it again, hence
      // waitFor.
      screen.update(view, mapOf("artworkSuspended" to true))
      assertNull(art(cards(shown[0])[0]).drawable)
      screen.update(view, mapOf("artworkSuspended" to false))
      screen.waitFor { art(cards(shown[0])[0]).drawable != null }
    } finally {
      server.stop(0)
    }
  }

  /**
   * Reads the solid fill colour of a row's GradientDrawable background. Another drawable type or a
   * missing colour fails the cast or the !!.
   */
  private fun rowColor(row: View) = (row.background as GradientDrawable).color!!.defaultColor

  /** The alpha the now cell of a guide row is drawn with, between its title and its time. */
  private fun nowCellAlpha(row: LinearLayout): Int {
    val cell = (row.getChildAt(2) as LinearLayout).getChildAt(0)
    // Only the cell is drawn into a blank bitmap, so the centre pixel's alpha is what the cell
    // paints, with nothing behind it.
    val bitmap = Bitmap.createBitmap(cell.width, cell.height, Bitmap.Config.ARGB_8888)
    cell.draw(Canvas(bitmap))
    return Color.alpha(bitmap.getPixel(cell.width / 2, cell.height / 2))
  }

  @Test
  fun channelListShowsChannelsWithProgrammesAndReportsFocusAndPresses() {
    val screen = ListScreen()
    val server = serveArt()
    try {
      // Times are epoch milliseconds around now. News ran from ten minutes ago to ten ahead, then
      // Sport. Film began a minute ago, and Later starts in thirty minutes.
      val now = System.currentTimeMillis()
      // Its id 42 is the one nextFocusLeftTag names, and the guide sits 200 px to its right.
      val left = screen.neighbour(42, FrameLayout.LayoutParams(100, 100))
      // c3's logo path is answered with 404. 0xFF112233 is a Long in Kotlin, so the JSON carries a
      // positive decimal, and the assertions compare against toInt().
      val view = screen.show<ProgramGuideView>("KDTVChannelList", mapOf(
        "channelsJson" to JSONObject().put("key", "all").put("channels", JSONArray(listOf(
          mapOf("id" to "c1", "name" to "One", "logo" to server.url("/art.png")),
          mapOf("id" to "c2", "name" to "Two"),
          mapOf("id" to "c3", "name" to "Three", "logo" to server.url("/missing.png")),
        ).map { JSONObject(it) })).toString(),
        "programsJson" to JSONObject().put("c1", JSONArray("[[\"News\",${now - 600_000},${now + 600_000}],[\"Sport\",${now + 600_000},${now + 1_800_000}]]"))
          .put("c2", JSONArray("[[\"Film\",${now - 60_000},${now + 6_000_000}]]"))
          .put("c3", JSONArray("[[\"Later\",${now + 1_800_000},${now + 3_600_000}]]")).toString(),
        "stylesJson" to """{"playingFill":${0xFF112233},"rowFillFocused":${0xFF445566}}""",
        "playingChannelId" to "c2", "focusChannelId" to "c2", "claimsFocus" to true, "nextFocusLeftTag" to 42.0, "designScale" to 1.5,
      ), FrameLayout.LayoutParams(1720, 1080).apply { leftMargin = 200 })
      val rows = (0 until view.childCount).map { view.getChildAt(it) as LinearLayout }
      val logos = rows.map { (it.getChildAt(0) as FrameLayout).getChildAt(0) as ImageView }
      val placeholders = rows.map { (it.getChildAt(0) as FrameLayout).getChildAt(1) }
      // Wait for both the c1 logo to load and the c3 load to fail, which shows its placeholder.
      screen.waitFor { logos[0].drawable != null && placeholders[2].visibility == View.VISIBLE }
      assertEquals(listOf(View.GONE, View.VISIBLE, View.VISIBLE), placeholders.map { it.visibility })
      // Texts with a colon are dropped, leaving names and programme titles only.
      assertEquals(listOf(listOf("One", "News", "Sport"), listOf("Two", "Film", "No Next Program"), listOf("Three", "Later", "No Next Program")),
        rows.map { row -> texts(row).filterNot { ':' in it } })
      assertEquals(listOf(144, 144, 144), rows.map { it.height })
      // c2 is both playing and focused, and the expected fill is rowFillFocused.
      assertEquals(listOf(0x6B1E2E4A, 0xFF445566.toInt()), rows.take(2).map { rowColor(it) })
      assertEquals(listOf(mapOf("first" to 0, "last" to 2)), screen.sent("onVisibleRangeChange"))
      assertEquals(0x11, nowCellAlpha(rows[2]))

      // DOWN moves focus from c2 to c3, then CENTER presses c3.
      screen.key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER)
      // The now cell drawn unfocused before takes the opaque focused gradient.
      assertEquals(255, nowCellAlpha(rows[2]))
      view.findFocus().performLongClick()
      // Once focus has left c2, its row shows playingFill.
      assertEquals(0xFF112233.toInt(), rowColor(rows[1]))
      screen.key(KEYCODE_DPAD_LEFT)
      assertSame(left, view.rootView.findFocus())
      val c3 = mapOf("index" to 2, "channelId" to "c3")
      assertEquals(listOf(mapOf("index" to 1, "channelId" to "c2"), c3), screen.sent("onChannelFocus"))
      assertEquals(listOf(c3), screen.sent("onChannelPress"))
      assertEquals(listOf(c3), screen.sent("onChannelLongPress"))
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun categoryListShowsTitlesAndReportsFocusPressAndBlur() {
    val screen = ListScreen()
    // At x 1000, right of the 600-wide list, so RIGHT can reach it.
    val right = screen.neighbour(5, FrameLayout.LayoutParams(100, 100).apply { leftMargin = 1000 })
    val view = screen.show<RowListView>("KDTVCategoryList", mapOf(
      "titlesJson" to """["News","Sports","Movies"]""", "selectedTitle" to "Sports", "claimsFocus" to true, "designScale" to 2.0,
      "stylesJson" to """{"selectedFill":${0xFF223344},"label":${0xFF778899}}""",
    ), FrameLayout.LayoutParams(600, 1080))
    val rows = (0 until view.childCount).map { view.getChildAt(it) as TextView }
    assertEquals(listOf("News", "Sports", "Movies"), rows.map { it.text.toString() })
    assertEquals(listOf(108, 108, 108), rows.map { it.height })
    assertTrue(rows.none { it.typeface == Typeface.DEFAULT })

    // Focus starts on Sports, the selected title. DOWN reaches Movies, CENTER presses it and RIGHT
    // leaves the list.
    screen.key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_CENTER, KEYCODE_DPAD_RIGHT)
    assertSame(right, view.rootView.findFocus())
    // Fill and white text stay on Sports, the selectedTitle prop, even after Movies is pressed and
    // focus has gone.
    assertEquals(listOf(0xFF223344.toInt(), Color.WHITE), listOf(rowColor(rows[1]), rows[1].currentTextColor))
    assertEquals(0xFF778899.toInt(), rows[0].currentTextColor)
    val movies = mapOf("index" to 2, "title" to "Movies")
    assertEquals(listOf(mapOf("index" to 1, "title" to "Sports"), movies), screen.sent("onCategoryFocus"))
    assertEquals(listOf(movies), screen.sent("onCategoryPress"))
    assertEquals(listOf(mapOf("index" to 2)), screen.sent("onColumnBlur"))
  }

  @Test
  fun rowUpdatesAppendAndDiffCardsAndEventsFollowTheNewPositions() {
    val screen = ListScreen()
    fun rows(vararg rows: Pair<String, List<JSONObject>>) =
      mapOf("rowsJson" to rowsJson(*rows.map { (id, items) -> mapOf("id" to id, "title" to id, "items" to JSONArray(items)) }.toTypedArray()))
    val view = screen.show<RowsGridView>("KDTVRowList", rows("r1" to listOf(item("a"), item("b")), "r2" to listOf(item("c"))))
    val row = { i: Int -> view.getChildAt(i) as LinearLayout }

    screen.update(view, rows("r1" to listOf(item("a"), item("b"), item("x")), "r2" to listOf(item("c", "title" to "C2"))))
    assertEquals(listOf("r1", "A", "B", "X", "r2", "C2"), texts(row(0)) + texts(row(1)))

    // r0 is inserted in front, and r1 becomes z, b, a, so a moves from item 0 to item 2 and r1
    // from row 0 to row 1.
    screen.update(view, rows("r0" to listOf(item("z")), "r1" to listOf(item("z"), item("b"), item("a"))))
    assertEquals(listOf("r0", "Z", "r1", "Z", "B", "A"), texts(row(0)) + texts(row(1)))
    // Only cards that are shown count, so a card the strip still holds but does not show is
    // skipped.
    cards(row(1)).first { it.isShown && texts(it) == listOf("A") }.performClick()
    assertEquals(listOf(mapOf("rowIndex" to 1, "itemIndex" to 2, "rowId" to "r1", "itemId" to "a")), screen.sent("onItemPress"))

    // A ranked row: cards moved by an insertion in front draw their new rank.
    fun ranked(vararg ids: String) = mapOf("rowsJson" to rowsJson(mapOf("id" to "top", "ranked" to true, "items" to JSONArray(ids.map { item(it) }))))
    // Reads the card's private int field named position by reflection.
    val rank = { card: View -> card.javaClass.getDeclaredField("position").apply { isAccessible = true }.getInt(card) }
    screen.update(view, ranked("a", "b"))
    // Inserting z in front should move a and b from ranks 1 and 2 to 2 and 3. Cards are sorted by
    // left edge to compare them in screen order.
    screen.update(view, ranked("z", "a", "b"))
    assertEquals(listOf("Z" to 1, "A" to 2, "B" to 3), cards(row(0)).sortedBy { it.left }.map { texts(it).single() to rank(it) })
  }

  @Test
  fun malformedJsonEmptiesTheListsAndKeepsTheDefaultColours() {
    val screen = ListScreen()
    val rowList = screen.show<RowsGridView>("KDTVRowList", mapOf("rowsJson" to """{"rows":[{"id":"r","items":[{"id":"a"}]}]}"""))
    // Cut-off JSON, an item that is a number, and rows given as an object.
    for (bad in listOf("{", """{"rows":[{"id":"r","items":[1]}]}""", """{"rows":{}}""")) {
      // Resetting to one valid row first makes each drop from 1 to 0 visible.
      screen.update(rowList, mapOf("rowsJson" to """{"rows":[{"id":"r","items":[{"id":"a"}]}]}"""))
      assertEquals(1, rowList.childCount)
      screen.update(rowList, mapOf("rowsJson" to bad))
      assertEquals(bad, 0, rowList.childCount)
    }

    // Clearing keeps the earlier list from taking space or focus.
    screen.root.removeAllViews()
    val guide = screen.show<ProgramGuideView>("KDTVChannelList", mapOf(
      "channelsJson" to """{"channels":[{"id":"c","name":"C"}]}""", "programsJson" to "[", "stylesJson" to "{",
    ))
    // Unreadable programmes still leave the channel with its two programme placeholders.
    assertEquals(listOf("C", "No Program", "No Next Program"), texts(guide))
    assertEquals(0x6B1E2E4A, rowColor(guide.getChildAt(0)))
    screen.update(guide, mapOf("channelsJson" to """{"channels":[1]}"""))
    assertEquals(0, guide.childCount)

    screen.root.removeAllViews()
    val titles = screen.show<RowListView>("KDTVCategoryList", mapOf(
      "titlesJson" to """["A"]""", "selectedTitle" to "A", "stylesJson" to "[",
    ))
    assertEquals(0x6B1E2E4A, rowColor(titles.getChildAt(0)))
    screen.update(titles, mapOf("titlesJson" to """{"A":1}"""))
    assertEquals(0, titles.childCount)
  }

  @Test
  fun focusLeavesEachListAtItsEdgesAndSkipsHiddenRows() {
    val screen = ListScreen()
    // Above spans y 0 to 100, the list 200 to 800, and below 900 to 1000.
    val above = screen.neighbour(1, FrameLayout.LayoutParams(1920, 100))
    val below = screen.neighbour(2, FrameLayout.LayoutParams(1920, 100).apply { topMargin = 900 })
    val list = FrameLayout.LayoutParams(1920, 600).apply { topMargin = 200 }
    val rowList = screen.show<RowsGridView>("KDTVRowList", mapOf("claimsFocus" to true, "rowsJson" to rowsJson(
      mapOf("id" to "r1", "items" to JSONArray(listOf(item("a"), item("b")))),
      mapOf("id" to "r2", "hidden" to true, "items" to JSONArray(listOf(item("h")))),
      mapOf("id" to "r3", "items" to JSONArray(listOf(item("c")))),
    )), list)
    // LEFT on a only sends onLeftEdge, and DOWN passes over the hidden r2 to c.
    screen.key(KEYCODE_DPAD_LEFT, KEYCODE_DPAD_DOWN)
    assertEquals(listOf("a", "c"), screen.sent("onItemFocus").map { it["itemId"] })
    assertEquals(1, screen.sent("onLeftEdge").size)
    screen.key(KEYCODE_DPAD_DOWN)
    assertSame(below, rowList.rootView.findFocus())

    screen.root.removeView(rowList)
    // No view has id 3, so LEFT is expected to keep focus inside the guide.
    val guide = screen.show<ProgramGuideView>("KDTVChannelList", mapOf("claimsFocus" to true,
      "channelsJson" to """{"channels":[{"id":"c1"},{"id":"c2"}]}""", "nextFocusLeftTag" to 3.0), list)
    screen.key(KEYCODE_DPAD_LEFT)
    assertTrue(guide.hasFocus())
    screen.key(KEYCODE_DPAD_UP)
    assertSame(above, guide.rootView.findFocus())

    screen.root.removeView(guide)
    val titles = screen.show<RowListView>("KDTVCategoryList", mapOf("claimsFocus" to true, "titlesJson" to """["A","B"]"""), list)
    // The first DOWN goes from A to B, and the second leaves the list, reporting index 1.
    screen.key(KEYCODE_DPAD_DOWN, KEYCODE_DPAD_DOWN)
    assertSame(below, titles.rootView.findFocus())
    assertEquals(listOf(mapOf("index" to 1)), screen.sent("onColumnBlur"))
  }
}
