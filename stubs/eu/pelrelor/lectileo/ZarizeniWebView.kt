/*
 * Stand-in for the device's WebView, which Robolectric lacks: a shadow of ServiceWorkerController
 * that hands out a plain instance (Capacitor's Bridge.loadWebView registers its service worker
 * client there), and a current WebView package (Bridge.isMinimumWebViewInstalled reads its
 * version). It renders nothing.
 */
package eu.pelrelor.lectileo

import android.content.pm.PackageInfo
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

@Implements(ServiceWorkerController::class)
class ZarizeniWebView {
    companion object {
        private val ovladac = object : ServiceWorkerController() {
            // Capacitor only registers its client; nothing reads the settings.
            override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings =
                throw UnsupportedOperationException()

            override fun setServiceWorkerClient(client: ServiceWorkerClient?) {}
        }

        @JvmStatic
        @Implementation
        fun getInstance(): ServiceWorkerController = ovladac

        /** Called before the activity starts; Robolectric clears it after every test. */
        fun nainstaluj() = ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply {
                packageName = "com.google.android.webview"
                versionName = "135.0.0.0"
            },
        )
    }
}
