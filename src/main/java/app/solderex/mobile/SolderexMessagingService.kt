package app.solderex.mobile

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.solderex.core.PushRules
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Shows Firebase messages that carry a notification, routing a tap to the screen the message
 * names. A message without a notification shows nothing.
 */
class SolderexMessagingService : FirebaseMessagingService() {

    override fun onCreate() {
        super.onCreate()
        // A message can arrive before the first Activity launch, so the channels are created here too.
        AndroidPush.createChannels(this)
    }

    override fun onNewToken(token: String) {
        // The token is not kept here.
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val shown = message.notification ?: return
        // Nothing is built when posting is not allowed.
        if (!AndroidPush.canPost(this)) return
        // With SINGLE_TOP, a tap while MainActivity is on top reaches that instance instead of
        // stacking a new one.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The `screen` extra is set only when PushRules yields a route.
        PushRules.route(message.data["route"], message.data["screen"])
            ?.let { intent.putExtra(AndroidPush.SCREEN_EXTRA, it) }
        // A tagged notification replaces the earlier one with the same tag; an untagged one gets
        // its id from the message id.
        val tag = shown.tag
        // Tagged notifications all use id 0 and are told apart by their tag. Untagged messages
        // with no message id all share one id and replace each other.
        val notificationId = if (tag != null) 0 else (message.messageId ?: "").hashCode()
        // The request code comes from the tag or the message id. With FLAG_UPDATE_CURRENT, a later
        // message with the same code replaces the extras, so an older notification with that code
        // opens the newest screen. Hash collisions share one PendingIntent the same way.
        val open = PendingIntent.getActivity(
            this, (tag ?: message.messageId ?: "").hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // PushRules maps the message's channel id to a local channel.
        val built = NotificationCompat.Builder(this, PushRules.channel(shown.channelId))
            .setSmallIcon(R.drawable.ic_stat_solderex)
            .setContentTitle(shown.title)
            .setContentText(shown.body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(shown.body))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Posting can still fail if the permission was revoked in the meantime.
        try {
            NotificationManagerCompat.from(this).notify(tag, notificationId, built)
        } catch (_: SecurityException) {
        }
    }
}
