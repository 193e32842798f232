/*
 * Stand-in for React Native's view event base class under its minified name (see
 * stubs/react-native/README.md): the same thing as events.ViewEvent, with b naming the event and
 * k giving its data.
 */
package d8

import com.facebook.react.bridge.WritableMap
import events.ViewEvent

abstract class d_2(surfaceId: Int, viewId: Int) : ViewEvent(surfaceId, viewId) {
  abstract fun b(): String

  abstract fun k(): WritableMap

  final override fun getEventName(): String = b()

  final override fun getEventData(): WritableMap = k()
}
