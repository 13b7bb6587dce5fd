package eu.pelrelor.lectileo

import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import com.getcapacitor.BridgeActivity
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import com.getcapacitor.MessageHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** The web layer of the tests: Capacitor's answers to it, as the WebView would run them. */
@Implements(WebView::class)
class WebovaVrstva : ShadowWebView() {
    val odpovedi = mutableListOf<JSObject>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        val zprava = script.removePrefix("window.Capacitor.fromNative(")
        if (zprava != script) odpovedi += JSObject(zprava.removeSuffix(")"))
    }
}

/** Starts MainActivity as Android does and calls its plugins as the web layer does. */
class Aplikace(config: CapConfig? = null) {
    val kontroler = Robolectric.buildActivity(MainActivity::class.java)
    val aktivita: MainActivity = kontroler.get()
    private var citac = 0

    init {
        ZarizeniWebView.nainstaluj()
        if (config != null) {
            BridgeActivity::class.java.getDeclaredField("config").apply { isAccessible = true }.set(aktivita, config)
        }
        kontroler.setup()
    }

    private val webView get() = Shadow.extract<WebovaVrstva>(aktivita.bridge.webView)

    /** Sends a call through the "androidBridge" JavaScript interface; returns its callback id. */
    fun volej(plugin: String, metoda: String, data: JSObject = JSObject()): String {
        val id = "volani-${++citac}"
        val zprava = JSObject().put("type", "message").put("callbackId", id).put("pluginId", plugin)
            .put("methodName", metoda).put("options", data)
        (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(zprava.toString())
        return id
    }

    /** Every answer so far to callback [id], in order. */
    fun odpovedi(id: String): List<JSObject> {
        shadowOf(Looper.getMainLooper()).idle()
        return webView.odpovedi.filter { it.getString("callbackId") == id }
    }

    /** The first answer to a call: its data, or its error when it was rejected. */
    fun zavolej(plugin: String, metoda: String, data: JSObject = JSObject()): JSObject {
        val id = volej(plugin, metoda, data)
        val odpoved = cekej { odpovedi(id).firstOrNull() }
        return odpoved.getJSObject(if (odpoved.getBool("success") == true) "data" else "error") ?: JSObject()
    }

    /** Listens to [udalost] of [plugin]; [udalosti] then gives what arrived. */
    fun poslouchej(plugin: String, udalost: String) = volej(plugin, "addListener", JSObject().put("eventName", udalost))

    fun udalosti(id: String): List<JSObject> = odpovedi(id).mapNotNull { it.getJSObject("data") }
}

/** Runs the main looper (unless told not to) until [hodnota] gives something, for at most ten seconds. */
fun <T : Any> cekej(hlavniSmycka: Boolean = true, hodnota: () -> T?): T {
    val konec = System.currentTimeMillis() + 10_000
    while (true) {
        if (hlavniSmycka) shadowOf(Looper.getMainLooper()).idle()
        hodnota()?.let { return it }
        check(System.currentTimeMillis() < konec) { "Nedočkali jsme se." }
        Thread.sleep(5)
    }
}
