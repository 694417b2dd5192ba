/*
 * Replaces SoLoader.init with SoLoader.setInTestMode, so MainApplication.onCreate can run on the
 * JVM once this shadow is registered with Robolectric.
 */
package to.taldaria.android

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Host stand-in for the native start-up: no native library loads on a JVM, so MainApplication's
 * SoLoader.init becomes SoLoader's own test mode.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @Implementation
        @JvmStatic
        fun init(context: Context, mapping: ExternalSoMapping) = SoLoader.setInTestMode()
    }
}
