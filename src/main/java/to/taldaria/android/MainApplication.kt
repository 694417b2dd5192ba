/*
 * Sets up the process-wide React Native host: the packages offered to JavaScript, including
 * TaldariaNodePackage, and fixed flags for developer support, the new architecture and Hermes. The
 * ReactHost is built from that same host, and onCreate prepares native library loading before it
 * loads the new-architecture entry point.
 */
package to.taldaria.android

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.load
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.shell.MainReactPackage
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/**
 * Starts React Native with the new architecture, which [MainActivity] asks for. The JavaScript
 * entry "index" comes from the dev server that R.string.react_native_dev_server_ip and
 * R.integer.react_native_dev_server_port name.
 */
class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // MainReactPackage supplies React Native's core modules and TaldariaNodePackage adds
        // TaldariaNode; JsSide finds that module by filtering this list.
        override fun getPackages(): List<ReactPackage> =
            listOf(MainReactPackage(), TaldariaNodePackage())

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = true

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // SoLoader has to be set up before load(), which relies on it; under tests ShadowSoLoader
    // turns this call into SoLoader's test mode.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    load()
  }
}
