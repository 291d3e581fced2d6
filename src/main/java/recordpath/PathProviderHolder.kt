/*
 * Hands out one shared PathProvider, created on first use: ScopedPathProvider on Android 10 (Q)
 * and later, BasePathProvider on older versions.
 */
package recordpath

import android.os.Build

class PathProviderHolder {

    companion object DefaultStorage {
        private val providerLazy = lazy {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ScopedPathProvider()
            } else {
                BasePathProvider()
            }
        }

        @JvmStatic
        fun getInstance(): PathProvider {
            return providerLazy.value
        }
    }
}
