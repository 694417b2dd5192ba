/*
 * Plays the JavaScript side against the real app: it builds the TaldariaNode module from
 * MainApplication's packages, records device events by name, and captures promise results. Tests
 * call promise() for each module call, deliver() to bring up the service Android was asked to
 * start, and idle() to let timed work run.
 */
package to.taldaria.android

import android.os.Looper
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * Host stand-in for the JavaScript side: a React context that records the events sent to
 * JavaScript, the TaldariaNode module taken from MainApplication's own React packages, and
 * promises that keep what they resolved. [deliver] does Android's part of starting NodeService.
 */
class JsSide : BridgeReactContext(getApplication()) {
    val app = getApplication() as MainApplication
    val events = mutableListOf<String>()
    /**
     * Holds the first argument of the last resolved promise; promise() resets it to null, so a
     * stale result cannot pass for a new one.
     */
    var resolved: Any? = null

    // React Native reads the host's protected getPackages() and takes a plain ReactPackage's
    // modules from createNativeModules.
    @Suppress("UNCHECKED_CAST")
    val module = (ReactNativeHost::class.java.getDeclaredMethod("getPackages")
        .apply { isAccessible = true }.invoke(app.reactNativeHost) as List<ReactPackage>)
        .filterNot { it is BaseReactPackage }.flatMap { it.createNativeModules(this) }
        .single { it.name == "TaldariaNode" } as TaldariaNodeModule

    /**
     * Every JavaScript module request gets an emitter that keeps only the event name, so tests
     * check the order and count of events, not their payloads; the cast fails for any other module
     * type.
     */
    override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T =
        type.cast(object : DeviceEventManagerModule.RCTDeviceEventEmitter {
            override fun emit(eventName: String, data: Any?) { events += eventName }
        })

    fun promise(): Promise {
        resolved = null
        return PromiseImpl({ resolved = it[0] }, null)
    }

    /** Creates NodeService from the next intent started, as Android would, and runs its command. */
    fun deliver(): ServiceController<NodeService> =
        Robolectric.buildService(NodeService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)

    /**
     * Advances the main looper's fake clock by six seconds, running delayed main-thread tasks that
     * fall due in that span.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
}
