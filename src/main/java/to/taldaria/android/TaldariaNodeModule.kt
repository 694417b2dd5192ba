package to.taldaria.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Lets the js node ask for a foreground service that keeps it running
 * while the app is in the background.
 *
 * `start()` registers a hook that emits [EVENT_SERVICE_STOPPED] when the
 * user hits Stop in the notification, so the js node knows to suspend.
 */
class TaldariaNodeModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {

    override fun getName(): String = NAME

    @ReactMethod
    fun start(promise: Promise) {
        try {
            // The hook is set before the service starts, so a Stop tap right after start already
            // reaches js. Each call replaces any earlier hook.
            NodeService.onStopRequested = { emit(EVENT_SERVICE_STOPPED) }
            val intent = Intent(ctx, NodeService::class.java).setAction(NodeService.ACTION_START)
            ContextCompat.startForegroundService(ctx, intent)
        } catch (_: Throwable) { promise.resolve(false); return }
        // Resolves true once the service reports running, or false after 5000 ms. At 50 ms per
        // poll that is about 100 checks.
        awaitRunning(promise, System.currentTimeMillis() + START_TIMEOUT_MS)
    }

    // Polls on the main looper until the service reports running or the deadline passes.
    private fun awaitRunning(promise: Promise, deadline: Long) {
        // running is only set after startForeground has succeeded, so true means the notification
        // is up.
        if (NodeService.running) { promise.resolve(true); return }
        if (System.currentTimeMillis() >= deadline) { promise.resolve(false); return }
        // Each path either resolves or reposts, so the promise settles exactly once.
        Handler(Looper.getMainLooper()).postDelayed({ awaitRunning(promise, deadline) }, POLL_MS)
    }

    private fun emit(event: String) {
        try {
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(event, null)
        } catch (_: Throwable) {
            // js side not reachable - nothing to tell.
        }
    }

    @ReactMethod
    fun describe(text: String, promise: Promise) {
        try {
            val intent = Intent(ctx, NodeService::class.java)
                .setAction(NodeService.ACTION_UPDATE)
                .putExtra(NodeService.EXTRA_TEXT, text)
            // This also starts the service if it is not running, because every non-stop command
            // goes foreground. Blank text keeps the old line but still resolves true.
            ContextCompat.startForegroundService(ctx, intent)
            promise.resolve(true)
        } catch (_: Throwable) {
            promise.resolve(false)
        }
    }

    /**
     * The active network's DNS servers as host address strings. Scoped
     * addresses (containing '%') are skipped.
     */
    @ReactMethod
    fun dnsServers(promise: Promise) {
        val arr = Arguments.createArray()
        try {
            val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val link = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
            for (addr in link?.dnsServers ?: emptyList()) {
                val host = addr.hostAddress ?: continue
                // This drops scoped IPv6 forms such as "fe80::1%wlan0".
                if (host.contains('%')) continue
                arr.pushString(host)
            }
        } catch (_: Throwable) { /* degrade to no extra dns servers */ }
        // Always resolves with an array, which is empty when nothing could be read.
        promise.resolve(arr)
    }

    /** Stops the service if running; no-op otherwise. */
    @ReactMethod
    fun stop(promise: Promise) {
        // Resolves true whether or not a service was running.
        try { ctx.stopService(Intent(ctx, NodeService::class.java)) } catch (_: Throwable) { /* gone */ }
        promise.resolve(true)
    }

    override fun invalidate() {
        // detach the hook so a killed-RCT closure isn't held past teardown.
        NodeService.onStopRequested = null
        super.invalidate()
    }

    companion object {
        const val NAME = "TaldariaNode"
        /** Sent to js when the user stops the node from the notification. */
        const val EVENT_SERVICE_STOPPED = "taldaria-node-service-stopped"
        private const val START_TIMEOUT_MS = 5000L
        private const val POLL_MS = 50L
    }
}
