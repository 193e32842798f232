/*
 * Exposes ProgramGuideView to React Native as KDTVChannelList. Channel, program and style JSON,
 * the focused and playing channel ids, the focus claim, a left-neighbour tag and a design scale
 * all reach the view through the setter overrides. The view applies its pending updates after each
 * update transaction. Each view's ChannelListener turns click, long-click, focus and visible-range
 * callbacks into direct events. The event names emitted are the four listed in EVENT_NAMES, each
 * registered under a JavaScript prop of the same name.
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
import app.tvui.ChannelGuideController
import app.tvui.ChannelGuideViewManager

class KDTVChannelListManager :
    SimpleViewManager<ProgramGuideView>(),
    ChannelGuideController {
    /**
     * Built with this manager as its ChannelGuideController, so prop updates routed through the
     * delegate can reach the setter overrides below.
     */
    private val delegate = ChannelGuideViewManager(this)

    override fun getDelegate(): ViewManagerDelegate<ProgramGuideView> = delegate

    override fun getName(): String = NAME

    override fun createViewInstance(reactContext: ThemedReactContext): ProgramGuideView =
        ProgramGuideView(reactContext).apply {
            // The listener holds this view, so every event is addressed to the id of the view that
            // raised it.
            listener = ChannelListener(reactContext, this)
        }

    /**
     * Runs after all props of one update have been passed to the setters, so the view can handle,
     * for example, new channels and new programs together.
     */
    override fun onAfterUpdateTransaction(view: ProgramGuideView) {
        super.onAfterUpdateTransaction(view)
        view.applyPendingUpdates()
    }

    @ReactProp(name = "channelsJson")
    override fun setChannelsJson(
        view: View,
        json: String?,
    ) {
        (view as ProgramGuideView).setChannelsJson(json)
    }

    @ReactProp(name = "programsJson")
    override fun setProgramsJson(
        view: View,
        json: String?,
    ) {
        (view as ProgramGuideView).setProgramsJson(json)
    }

    @ReactProp(name = "stylesJson")
    override fun setStylesJson(
        view: View,
        json: String?,
    ) {
        (view as ProgramGuideView).setStylesJson(json)
    }

    /**
     * The focused channel and the playing channel are separate props, so focus can move without
     * changing which channel is marked as playing.
     */
    @ReactProp(name = "focusChannelId")
    override fun setFocusChannelId(
        view: View,
        channelId: String?,
    ) {
        (view as ProgramGuideView).setFocusChannelId(channelId)
    }

    @ReactProp(name = "playingChannelId")
    override fun setPlayingChannelId(
        view: View,
        channelId: String?,
    ) {
        (view as ProgramGuideView).setPlayingChannelId(channelId)
    }

    @ReactProp(name = "claimsFocus", defaultBoolean = false)
    override fun setClaimsFocus(
        view: View,
        claimsFocus: Boolean,
    ) {
        (view as ProgramGuideView).setClaimsFocus(claimsFocus)
    }

    /**
     * Passes a plain integer tag through unchanged; the view decides what the tag refers to.
     */
    @ReactProp(name = "nextFocusLeftTag", defaultInt = 0)
    override fun setNextFocusLeftTag(
        view: View,
        tag: Int,
    ) {
        (view as ProgramGuideView).setNextFocusLeftTag(tag)
    }

    @ReactProp(name = "designScale", defaultDouble = 1.0)
    override fun setDesignScale(
        view: View,
        scale: Double,
    ) {
        (view as ProgramGuideView).setDesignScale(if (scale.isNaN()) 1.0 else scale)
    }

    /**
     * Each name maps to a registrationName equal to itself; for example, onVisibleRangeChange is
     * bound to the JavaScript prop onVisibleRangeChange.
     */
    override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
        EVENT_NAMES.associateWith { mapOf("registrationName" to it) as Any }.toMutableMap()

    private class ChannelListener(
        private val reactContext: ReactContext,
        private val listView: ProgramGuideView,
    ) : ProgramGuideView.OnChannelEventListener {
        override fun onChannelClick(
            index: Int,
            channelId: String,
        ) {
            emit("onChannelPress", buildPayload(index, channelId))
        }

        override fun onChannelLongClick(
            index: Int,
            channelId: String,
        ) {
            emit("onChannelLongPress", buildPayload(index, channelId))
        }

        override fun onChannelFocus(
            index: Int,
            channelId: String,
        ) {
            emit("onChannelFocus", buildPayload(index, channelId))
        }

        // Sends the first and last indices as given, without channel ids, so JavaScript receives
        // the visible range as two integers.
        override fun onVisibleRangeChanged(
            first: Int,
            last: Int,
        ) {
            emit(
                "onVisibleRangeChange",
                Arguments.createMap().apply {
                    putInt("first", first)
                    putInt("last", last)
                },
            )
        }

        // Shared by press, long press and focus, so those three events carry the same index and
        // channelId fields.
        private fun buildPayload(
            index: Int,
            channelId: String,
        ): WritableMap =
            Arguments.createMap().apply {
                putInt("index", index)
                putString("channelId", channelId)
            }

        private fun emit(
            eventName: String,
            payload: WritableMap,
        ) {
            // The lookup uses the view's id on each call, and the surface id is read at send time;
            // when the first call returns null, the event is not sent.
            UIManagerHelper.getEventDispatcherForReactTag(reactContext, listView.id)
                ?.dispatchEvent(ChannelEvent(UIManagerHelper.getSurfaceId(listView), listView.id, eventName, payload))
        }
    }

    /**
     * The name and payload come from the constructor, so one class carries all four events:
     * getEventName returns the name and getEventData returns the payload.
     */
    private class ChannelEvent(
        surfaceId: Int,
        viewId: Int,
        private val eventName: String,
        private val payload: WritableMap,
    ) : Event<ChannelEvent>(surfaceId, viewId) {
        override fun getEventName(): String = eventName

        override fun getEventData(): WritableMap = payload
    }

    companion object {
        const val NAME = "KDTVChannelList"
        private val EVENT_NAMES =
            listOf(
                "onChannelPress",
                "onChannelLongPress",
                "onChannelFocus",
                "onVisibleRangeChange",
            )
    }
}
