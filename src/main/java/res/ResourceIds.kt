/*
 * The drawable resources the app uses from code: the notification small icon and the channel-logo
 * placeholder.
 */
package res

import com.renrovia.R

object ResourceIds {
    val smallIcon = R.drawable.ic_notification
    val channelPlaceholder = R.drawable.channel_placeholder
}
