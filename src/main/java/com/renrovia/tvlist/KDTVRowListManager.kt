/*
 * Exposes the row grid as a React Native native view named KDTVRowList. createViewInstance builds
 * a RowsGridView and attaches an EventEmitter as its listener, the annotated setters copy each
 * incoming prop onto the view, and getDelegate hands back a CardRowViewManager built around this
 * manager. Callbacks from the view flow back through EventEmitter, which packs indexes and ids
 * into a map and dispatches a RowEvent. Every name it dispatches must also appear in EVENT_NAMES,
 * so that getExportedCustomDirectEventTypeConstants registers it as a direct event.
 */
package com.renrovia.tvlist

import app.tvui.CardRowController
import app.tvui.CardRowViewManager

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

class KDTVRowListManager : SimpleViewManager<RowsGridView>(), CardRowController {
    /**
     * Receives this manager, which implements CardRowController through the setters below; one
     * delegate serves every view this manager creates.
     */
    private val delegate = CardRowViewManager(this)

    override fun getName(): String = NAME

    /**
     * Each view gets its own EventEmitter bound to that view and context, so every event carries
     * the id of the view that raised it.
     */
    override fun createViewInstance(reactContext: ThemedReactContext): RowsGridView =
        RowsGridView(reactContext).also { view -> view.listener = EventEmitter(reactContext, view) }

    /**
     * Each annotation names the JavaScript prop and its default value; rowsJson declares no
     * default, and its setter takes a nullable String.
     */
    @ReactProp(name = "cardWidth", defaultDouble = 150.0)
    override fun setCardWidth(view: View, value: Double) { (view as RowsGridView).setCardWidth(if (value.isNaN()) 150.0 else value) }
    @ReactProp(name = "cardSpacing", defaultDouble = 16.0)
    override fun setCardSpacing(view: View, value: Double) { (view as RowsGridView).setCardSpacing(value) }
    @ReactProp(name = "contentPaddingStart", defaultDouble = 72.0)
    override fun setContentPaddingStart(view: View, value: Double) { (view as RowsGridView).setContentPaddingStart(value) }
    @ReactProp(name = "contentPaddingTop", defaultDouble = 0.0)
    override fun setContentPaddingTop(view: View, value: Double) { (view as RowsGridView).setContentPaddingTop(value) }
    @ReactProp(name = "rowAlignmentOffset", defaultDouble = 0.0)
    override fun setRowAlignmentOffset(view: View, value: Double) { (view as RowsGridView).setRowAlignmentOffset(value) }
    @ReactProp(name = "rowAlignmentOffsetPercent", defaultDouble = 0.0)
    override fun setRowAlignmentOffsetPercent(view: View, value: Double) { (view as RowsGridView).setRowAlignmentOffsetPercent(value) }
    @ReactProp(name = "rowsJson")
    override fun setRowsJson(view: View, value: String?) { (view as RowsGridView).setRowsJson(value) }
    @ReactProp(name = "claimsFocus", defaultBoolean = false)
    override fun setClaimsFocus(view: View, value: Boolean) { (view as RowsGridView).setClaimsFocus(value) }
    @ReactProp(name = "artworkSuspended", defaultBoolean = false)
    override fun setArtworkSuspended(view: View, value: Boolean) { (view as RowsGridView).setArtworkSuspended(value) }

    override fun getDelegate(): ViewManagerDelegate<RowsGridView> = delegate

    /**
     * Maps each event name to itself under registrationName, for example onItemPress to
     * {registrationName: onItemPress}, so the JavaScript handler prop has the same name as the
     * event.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        EVENT_NAMES.associateWithTo(mutableMapOf()) { name ->
            mapOf("registrationName" to name)
        }

    companion object {
        const val NAME = "KDTVRowList"

        /**
         * Must list every name that dispatchEvent is called with, because an event missing here
         * has no registration entry.
         */
        private val EVENT_NAMES = listOf(
            "onItemPress",
            "onItemLongPress",
            "onItemFocus",
            "onRowNeedsLoad",
            "onRowEndReached",
            "onLeftEdge",
        )
    }

    /**
     * Turns RowsGridView.RowsListener callbacks into React events. Card callbacks send rowIndex,
     * itemIndex, rowId and itemId, row callbacks send rowIndex and rowId, and onLeftEdge sends an
     * empty map.
     */
    private class EventEmitter(
        private val reactContext: ReactContext,
        private val view: RowsGridView,
    ) : RowsGridView.RowsListener {
        override fun onCardClick(rowIndex: Int, itemIndex: Int, rowId: String, itemId: String) {
            dispatchEvent("onItemPress", createItemPayload(rowIndex, itemIndex, rowId, itemId))
        }

        override fun onCardLongPress(rowIndex: Int, itemIndex: Int, rowId: String, itemId: String) {
            dispatchEvent("onItemLongPress", createItemPayload(rowIndex, itemIndex, rowId, itemId))
        }

        override fun onCardFocus(rowIndex: Int, itemIndex: Int, rowId: String, itemId: String) {
            dispatchEvent("onItemFocus", createItemPayload(rowIndex, itemIndex, rowId, itemId))
        }

        /**
         * onRowShown reaches JavaScript under the name onRowNeedsLoad.
         */
        override fun onRowShown(rowIndex: Int, rowId: String) {
            dispatchEvent("onRowNeedsLoad", Arguments.createMap().apply {
                putInt("rowIndex", rowIndex)
                putString("rowId", rowId)
            })
        }

        /**
         * onLoadMore reaches JavaScript as onRowEndReached, with the same row payload as
         * onRowNeedsLoad.
         */
        override fun onLoadMore(rowIndex: Int, rowId: String) {
            dispatchEvent("onRowEndReached", Arguments.createMap().apply {
                putInt("rowIndex", rowIndex)
                putString("rowId", rowId)
            })
        }

        override fun onLeftEdge() {
            dispatchEvent("onLeftEdge", Arguments.createMap())
        }

        /**
         * Looks up the dispatcher by the view's React tag on every call, and reads the surface id
         * and view id from the view at dispatch time; when the lookup returns null, the safe call
         * drops the event.
         */
        private fun dispatchEvent(eventName: String, payload: WritableMap) {
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, view.id)
                ?.dispatchEvent(RowEvent(UIManagerHelper.getSurfaceId(view), view.id, eventName, payload))
        }

        /**
         * Creates a new map on each call, so every dispatched event owns its own payload.
         */
        private fun createItemPayload(rowIndex: Int, itemIndex: Int, rowId: String, itemId: String): WritableMap =
            Arguments.createMap().apply {
                putInt("rowIndex", rowIndex)
                putInt("itemIndex", itemIndex)
                putString("rowId", rowId)
                putString("itemId", itemId)
            }
    }

    /**
     * Carries a name and payload fixed at creation, so one event class serves all six event types;
     * getEventData returns the same map it was given.
     */
    private class RowEvent(
        surfaceId: Int,
        viewId: Int,
        private val eventName: String,
        private val payload: WritableMap,
    ) : Event<RowEvent>(surfaceId, viewId) {
        override fun getEventName(): String = eventName

        override fun getEventData(): WritableMap = payload
    }
}
