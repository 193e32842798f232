package app.tvui

import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.leanback.widget.HorizontalGridView
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.uimanager.BaseViewManager
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.renrovia.tvlist.ListScreen
import com.renrovia.tvlist.ProgramGuideView
import com.renrovia.tvlist.RowListView
import com.renrovia.tvlist.RowsGridView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TvUiDelegatesTest {
  /** A manager of the kind that would use the unwired delegates: it records what reaches each controller. */
  private class Recorder(delegate: (BaseViewManager<*, *>) -> ViewManagerDelegate<View>) :
    SimpleViewManager<View>(), HighlightController, NameController, RenderStateController, ViewVisibilityController {
    val calls = mutableListOf<List<Any?>>()
    private val delegate = delegate(this)

    override fun getName() = "Recorder"
    override fun createViewInstance(reactContext: ThemedReactContext) = View(reactContext)
    override fun getDelegate() = delegate
    override fun highlightTraceUpdates(view: View, paths: ReadableArray) { calls += listOf("trace", paths) }
    override fun highlightElements(view: View, elements: ReadableArray) { calls += listOf("elements", elements) }
    override fun clearElementsHighlights(view: View) { calls += listOf("clear") }
    override fun setName(view: View, name: String) { calls += listOf("name", name) }
    override fun setRenderState(view: View, state: Int) { calls += listOf("renderState", state) }
    override fun setInitialHidden(view: View, hidden: Boolean) { calls += listOf("initialHidden", hidden) }
    override fun setRemoveClippedSubviews(view: View, enabled: Boolean) { calls += listOf("removeClipped", enabled) }
    override fun setVisible(view: View, visible: Boolean) { calls += listOf("visible", visible) }
  }

  private fun Recorder.props(vararg sets: Map<String, Any?>) = apply {
    val view = View(RuntimeEnvironment.getApplication())
    for (props in sets) updateProperties(view, props)
  }

  @Test
  fun unwiredDelegatesRouteTheirPropsAndCommandsWithNullDefaults() {
    val other = mapOf("other" to 1.0)
    assertEquals(
      listOf(listOf("name", "Kim"), listOf("name", "")),
      Recorder(::NamedViewManager).props(mapOf("name" to "Kim"), mapOf("name" to null), other).calls,
    )
    assertEquals(
      listOf(listOf("renderState", 2), listOf("initialHidden", true), listOf("removeClipped", true),
        listOf("renderState", 0), listOf("initialHidden", false), listOf("removeClipped", false)),
      Recorder(::RenderStateViewManager).props(
        mapOf("renderState" to 2.9, "initialHidden" to true, "removeClippedSubviews" to true),
        mapOf("renderState" to null, "initialHidden" to null, "removeClippedSubviews" to null), other,
      ).calls,
    )
    assertEquals(
      listOf(listOf("visible", true), listOf("visible", false)),
      Recorder(::VisibilityViewManager).props(mapOf("visible" to true), mapOf("visible" to null), other).calls,
    )
    for (base in listOf(::DefaultViewManager, ::FallbackViewManager, ::PassiveViewManager, ::DevHighlightViewManager)) {
      assertTrue(Recorder(base).props(mapOf("name" to "Kim", "visible" to true, "renderState" to 1.0)).calls.isEmpty())
    }

    val highlight = Recorder(::DevHighlightViewManager)
    val view = View(RuntimeEnvironment.getApplication())
    val paths = ReadableArray(listOf("a"))
    for (command in listOf("highlightTraceUpdates", "highlightElements", "clearElementsHighlights", "unknown")) {
      highlight.receiveCommand(view, command, ReadableArray(listOf(paths)))
    }
    assertEquals(listOf(listOf("trace", paths), listOf("elements", paths), listOf("clear")), highlight.calls)
  }

  @Test
  fun wiredDelegatesGiveTheirNullDefaultsThroughTheManagers() {
    val screen = ListScreen()
    val rowList = screen.show<RowsGridView>("KDTVRowList", mapOf(
      "rowsJson" to """{"rows":[{"id":"r","title":"T","items":[{"id":"a","title":"A"}]}]}""", "cardWidth" to null,
      "cardSpacing" to null, "contentPaddingStart" to null, "contentPaddingTop" to null, "rowAlignmentOffset" to null,
      "rowAlignmentOffsetPercent" to null, "claimsFocus" to null, "artworkSuspended" to null, "other" to 1.0,
    ))
    val row = rowList.getChildAt(0) as LinearLayout
    val strip = row.getChildAt(1) as HorizontalGridView
    assertEquals(listOf(150, 16, 72, 0, 0, 0f, false), listOf(strip.getChildAt(0).width, strip.horizontalSpacing,
      row.getChildAt(0).paddingLeft, rowList.paddingTop, rowList.windowAlignmentOffset, rowList.windowAlignmentOffsetPercent,
      rowList.hasFocus()))
    screen.update(rowList, mapOf("rowsJson" to null))
    assertEquals(0, rowList.childCount)

    screen.root.removeAllViews()
    val channels = screen.show<ProgramGuideView>("KDTVChannelList", mapOf(
      "channelsJson" to """{"channels":[{"id":"c","name":"C"}]}""", "programsJson" to null, "stylesJson" to null,
      "playingChannelId" to null, "focusChannelId" to null, "claimsFocus" to null, "nextFocusLeftTag" to null,
      "designScale" to null, "other" to 1.0,
    ))
    assertEquals(listOf(96, false), listOf(channels.getChildAt(0).height, channels.hasFocus()))
    screen.root.removeAllViews()
    val titles = screen.show<RowListView>("KDTVCategoryList", mapOf(
      "titlesJson" to """["A"]""", "selectedTitle" to null, "stylesJson" to null, "claimsFocus" to null,
      "designScale" to null, "other" to 1.0,
    ), FrameLayout.LayoutParams(600, 1080))
    assertEquals(listOf(54, false), listOf(titles.getChildAt(0).height, titles.hasFocus()))
  }
}
