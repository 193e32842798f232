/* Stand-in for React Native's view event base class (see stubs/react-native/README.md). */
package events

import com.facebook.react.bridge.WritableMap

abstract class ViewEvent(val surfaceId: Int, val viewId: Int) {
  abstract fun getEventName(): String

  abstract fun getEventData(): WritableMap
}
