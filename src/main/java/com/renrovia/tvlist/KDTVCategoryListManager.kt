/*
 * Exposes RowListView to React Native as KDTVCategoryList. String, boolean and double props reach
 * the view through the setter overrides, and the view is told to apply its pending updates once
 * each update transaction ends. Every view gets its own CategoryListener, which turns focus, blur
 * and click callbacks into direct events carrying an index and, for focus and click, the title.
 * The event names emitted are the three listed in EVENT_NAMES, each registered under a JavaScript
 * prop of the same name.
 */
package com.renrovia.tvlist

import android.view.View
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.uimanager.events.Event
import app.tvui.TitleMenuController
import app.tvui.TitleMenuViewManager

class KDTVCategoryListManager :
    SimpleViewManager<RowListView>(),
    TitleMenuController {
    /**
     * Built with this manager as its TitleMenuController, so prop updates routed through the
     * delegate can reach the setter overrides below.
     */
    private val delegate = TitleMenuViewManager(this)

    override fun getDelegate(): ViewManagerDelegate<RowListView> = delegate

    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): RowListView =
        RowListView(reactContext).apply {
            // The listener holds this view, so each emitted event carries the id of the view that
            // raised it.
            listener = CategoryListener(reactContext, this)
        }

    /**
     * Runs after every prop in one update has been handed to the setters, so the view can act on
     * all of them together instead of once per prop.
     */
    override fun onAfterUpdateTransaction(view: RowListView) {
        super.onAfterUpdateTransaction(view)
        view.applyPendingUpdates()
    }

    @ReactProp(name = "stylesJson")
    override fun setStylesJson(
        view: View,
        stylesJson: String?,
    ) {
        (view as RowListView).setStylesJson(stylesJson)
    }

    @ReactProp(name = "titlesJson")
    override fun setTitlesJson(
        view: View,
        titlesJson: String?,
    ) {
        (view as RowListView).setTitlesJson(titlesJson)
    }

    @ReactProp(name = "selectedTitle")
    override fun setSelectedTitle(
        view: View,
        selectedTitle: String?,
    ) {
        (view as RowListView).setSelectedTitle(selectedTitle)
    }

    @ReactProp(name = "claimsFocus", defaultBoolean = false)
    override fun setClaimsFocus(
        view: View,
        claimsFocus: Boolean,
    ) {
        (view as RowListView).setClaimsFocus(claimsFocus)
    }

    @ReactProp(name = "designScale", defaultDouble = 1.0)
    override fun setDesignScale(
        view: View,
        scale: Double,
    ) {
        (view as RowListView).setDesignScale(if (scale.isNaN()) 1.0 else scale)
    }

    /**
     * Maps each event name to a registrationName of the same string; for example, onCategoryPress
     * becomes a map whose registrationName is onCategoryPress, so the JavaScript prop name equals
     * the emitted name.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        EVENT_NAMES.associateWith { mapOf("registrationName" to it) as Any }.toMutableMap()

    private class CategoryListener(
        private val reactContext: ReactContext,
        private val listView: RowListView,
    ) : RowListView.RowListener {
        override fun onItemFocused(
            index: Int,
            title: String,
        ) {
            emit("onCategoryFocus", buildPayload(index, title))
        }

        // Blur sends only the index, with no title.
        override fun onFocusLost(index: Int) {
            emit(
                "onColumnBlur",
                Arguments.createMap().apply {
                    putInt("index", index)
                },
            )
        }

        override fun onItemClick(
            index: Int,
            title: String,
        ) {
            emit("onCategoryPress", buildPayload(index, title))
        }

        private fun buildPayload(
            index: Int,
            title: String,
        ): WritableMap =
            Arguments.createMap().apply {
                putInt("index", index)
                putString("title", title)
            }

        private fun emit(
            eventName: String,
            payload: WritableMap,
        ) {
            // The lookup uses the view's id on every emit, and the surface id is read from the
            // view at send time; when the first call returns null, nothing is sent.
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, listView.id)
                ?.dispatchEvent(CategoryEvent(UIManagerHelper.getSurfaceId(listView), listView.id, eventName, payload))
        }
    }

    /**
     * The name and payload come from the constructor, so one class serves all three events:
     * getEventName returns the name and getEventData returns the payload.
     */
    private class CategoryEvent(
        surfaceId: Int,
        viewId: Int,
        private val eventName: String,
        private val payload: WritableMap,
    ) : Event<CategoryEvent>(surfaceId, viewId) {
        override fun getEventName(): String = eventName

        override fun getEventData(): WritableMap = payload
    }

    companion object {
        const val NAME = "KDTVCategoryList"
        private val EVENT_NAMES =
            listOf(
                "onCategoryFocus",
                "onCategoryPress",
                "onColumnBlur",
            )
    }
}
