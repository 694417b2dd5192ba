/*
 * Registers one native module and no views with React Native; each call builds a new
 * TaldariaNodeModule bound to the context it is given.
 */
package to.taldaria.android

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/** Hands [TaldariaNodeModule] to React Native, which makes it reachable from JavaScript. */
class TaldariaNodePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(TaldariaNodeModule(reactContext))

    /**
     * No native UI components are offered.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
