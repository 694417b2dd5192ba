/*
 * Tests TaldariaNodeModule and NodeService through JsSide: start's deadline and foreground
 * notification, describe's line handling, the DNS server list, stop, and the notification's open
 * and Stop actions. Each test gets a fresh JsSide, and afterwards the service is created and
 * destroyed, so the state held in NodeService's companion does not carry over between tests.
 */
package to.taldaria.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockStatic
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class TaldariaNodeTest {
    private val js = JsSide()

    // NodeService keeps running in its companion; its own onDestroy clears it.
    @After fun stopService() { Robolectric.buildService(NodeService::class.java).create().destroy() }

    // The deadline reads System.currentTimeMillis, which Robolectric fakes in instrumented packages.
    @Test
    @Config(instrumentedPackages = ["to.taldaria.android"])
    fun startGoesForegroundOrResolvesFalseAfterDeadline() {
        // The service is never delivered here, so after six idle seconds start() resolves false.
        js.module.start(js.promise())
        js.idle()
        assertEquals(false, js.resolved)

        js.module.start(js.promise())
        // This time the service is created from the start intent, so start() resolves true once
        // idle runs.
        val service = js.deliver().get()
        js.idle()
        assertEquals(true, js.resolved)
        assertTrue(NodeService.running)
        val n = shadowOf(service).lastForegroundNotification
        val nm = js.app.getSystemService(NotificationManager::class.java)!!
        // The channel must be registered with NotificationManager under the id taldaria-node.
        assertEquals("taldaria-node", nm.getNotificationChannel(n.channelId).id)
        assertEquals("taldaria", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(NodeService.text, n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Stop", n.actions.single().title)
    }

    @Test
    fun describeSetsLineKeepsItWhenBlankAndStartsService() {
        // describe() resolves true before any service exists, and its intent starts NodeService.
        js.module.describe("3 peers", js.promise())
        assertEquals(true, js.resolved)
        val controller = js.deliver()
        assertTrue(NodeService.running)
        // A blank line is ignored, so the second command still shows 3 peers.
        js.module.describe(" ", js.promise())
        controller.withIntent(shadowOf(js.app).nextStartedService).startCommand(0, 2)
        val n = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("3 peers", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun dnsServersListsActiveNetworkHostsButScoped() {
        // Arguments.createArray normally builds a native array; mocking it to return JavaOnlyArray
        // keeps the call on the JVM.
        mockStatic(Arguments::class.java).use {
            it.`when`<Any> { Arguments.createArray() }.thenAnswer { JavaOnlyArray() }
            js.module.dnsServers(js.promise())
            // With no DNS servers set, the result is an empty array, not null.
            assertEquals(0, (js.resolved as JavaOnlyArray).size())

            val cm = js.app.getSystemService(ConnectivityManager::class.java)!!
            // Of four servers, fe80::1%1 carries a scope id and is dropped, while 2001:db8::53
            // comes back in InetAddress's full uncompressed form, with the order kept.
            val dns = listOf("9.9.9.9", "fe80::1%1", "2001:db8::53", "1.1.1.1").map(InetAddress::getByName)
            shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply { setDnsServers(dns) })
            js.module.dnsServers(js.promise())
            assertEquals(listOf("9.9.9.9", "2001:db8:0:0:0:0:0:53", "1.1.1.1"), (js.resolved as JavaOnlyArray).toArrayList())
        }
    }

    @Test
    fun stopStopsServiceAndResolvesTrueEitherWay() {
        // stop() resolves true even when no service is running.
        js.module.stop(js.promise())
        assertEquals(true, js.resolved)
        js.module.start(js.promise())
        val controller = js.deliver()
        js.module.stop(js.promise())
        assertEquals(true, js.resolved)
        // stop() asks Android to stop NodeService by class; running is cleared only when the
        // controller destroys the service.
        assertEquals(NodeService::class.java.name, shadowOf(js.app).nextStoppedService.component!!.className)
        controller.destroy()
        assertFalse(NodeService.running)
    }

    @Test
    fun notificationTapOpensAppAndStopEndsServiceAndTellsJs() {
        js.module.start(js.promise())
        val controller = js.deliver()
        val n = shadowOf(controller.get()).lastForegroundNotification
        // Tapping the notification body opens MainActivity as single top rather than stacking a
        // new copy.
        n.contentIntent.send()
        val open = shadowOf(js.app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, open.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // The Stop action's PendingIntent wraps an intent that is fed straight back into the
        // service.
        val stop = shadowOf(n.actions.single().actionIntent).savedIntent
        // Restarts the service with a plain intent, then delivers Stop and checks that it ends the
        // service.
        fun tapStopAfterRestart() {
            controller.withIntent(Intent(js.app, NodeService::class.java)).startCommand(0, 2)
            assertTrue(NodeService.running)
            controller.withIntent(stop).startCommand(0, 3)
            assertFalse(NodeService.running)
        }
        tapStopAfterRestart()
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Stop leaves the foreground, calls stopSelf, and sends exactly one serviceStopped event
        // to JavaScript.
        assertEquals(listOf(TaldariaNodeModule.EVENT_SERVICE_STOPPED), js.events)

        // After invalidate() the module sends no more events, so Stop still ends the service but
        // no second event arrives.
        js.module.invalidate()
        tapStopAfterRestart()
        assertEquals(1, js.events.size)

        // A stop hook that throws must not keep Stop from ending the service.
        NodeService.onStopRequested = { error("hook failed") }
        tapStopAfterRestart()
    }
}
