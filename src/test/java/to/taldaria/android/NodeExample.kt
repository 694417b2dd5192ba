/*
 * Walks the normal flow once and prints what it sees: start() queues the service intent, deliver()
 * and idle() bring the service to the foreground, then describe() with the text system property
 * queues a second intent whose command updates the notification line.
 */
package to.taldaria.android

import android.app.Notification
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command, `mvn -B test -Dtest=NodeExample -Dtext="..."`: runs the app under
 * Robolectric with the real MainApplication and does the JavaScript side's part alone.
 */
@RunWith(RobolectricTestRunner::class)
class NodeExample {
    @Test
    fun run() {
        val js = JsSide()
        js.module.start(js.promise())
        val service = js.deliver()
        js.idle()
        // This is the notification last passed to startForeground.
        val n = shadowOf(service.get()).lastForegroundNotification
        println("notification: ${n.extras.getString(Notification.EXTRA_TITLE)}: " +
            "${n.extras.getString(Notification.EXTRA_TEXT)} [${n.actions.joinToString { it.title }}]")
        println("start() resolved ${js.resolved}")
        js.module.describe(System.getProperty("text", ""), js.promise())
        // describe() only queues an intent; running it through the same controller is what changes
        // the shown notification.
        service.withIntent(shadowOf(js.app).nextStartedService).startCommand(0, 2)
        val line = shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT)
        println("describe() resolved ${js.resolved}; notification line: $line")
    }
}
