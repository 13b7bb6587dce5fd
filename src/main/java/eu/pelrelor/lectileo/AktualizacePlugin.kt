/*
 * Runs a self-update flow for the web layer. stav reports whether in-app updates are allowed.
 * stahni starts a background download through the shared Stahovac and reports progress and outcome
 * as "postup", "hotovo" and "chyba" events. instaluj hands the finished APK to the system
 * installer through a FileProvider URI, and zrus cancels the download. The Stahovac is created in
 * load, so every plugin method relies on load having run first. The screen stays on from the start
 * of a download until it finishes, fails or is cancelled.
 */
package eu.pelrelor.lectileo

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.view.WindowManager
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.io.File

// Plugin Aktualizace: stažení APK z vlastního serveru a předání systémovému instalátoru.

@CapacitorPlugin(name = "Aktualizace")
class AktualizacePlugin : Plugin() {

    private lateinit var stahovac: Stahovac

    override fun load() {
        // Downloads go to an "aktualizace" folder inside the app cache, which the FileProvider
        // used in instaluj has to expose. The server is plugins.Aktualizace.zaklad of the config.
        stahovac = Stahovac(config.getString("zaklad", ZAKLAD), File(context.cacheDir, "aktualizace"))
    }

    // Vlastní aktualizace jsou povolené jen u nedebugovacího buildu, který nebyl nainstalován z Obchodu Play.
    @PluginMethod
    fun stav(call: PluginCall) {
        // FLAG_DEBUGGABLE is one bit in the flags mask, so a debug build gets povoleno false
        // whatever its installer.
        val ladici = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        call.resolve(JSObject().put("povoleno", !ladici && !jeZObchodu(context)))
    }

    // Spustí stahování a hned odpoví; průběh a výsledek jdou posluchačům "postup", "hotovo" a "chyba".
    @PluginMethod
    fun stahni(call: PluginCall) {
        val versionCode = call.getInt("versionCode") ?: 0
        // Missing fields become 0 or empty strings, and the hash is lowercased so the caller may
        // send it in either case.
        val verze = VydanaVerze(
            versionCode = versionCode,
            versionName = call.getString("versionName") ?: "",
            soubor = call.getString("soubor") ?: "",
            velikost = call.data.optLong("velikost", 0L),
            sha256 = (call.getString("sha256") ?: "").lowercase(),
        )
        // Invalid input is rejected before the screen flag is set or any download starts.
        if (!verze.jePlatna()) {
            call.reject("Neplatná verze", "neplatna_verze")
            return
        }

        drzDisplej(true)
        // Every event carries versionCode so the web side can tell which release it concerns; both
        // hotovo and chyba release the screen flag.
        stahovac.stahni(verze, object : PosluchacStahovani {
            override fun postup(procenta: Int) {
                notifyListeners("postup", JSObject().put("versionCode", verze.versionCode).put("procenta", procenta))
            }
            override fun hotovo(soubor: File) {
                drzDisplej(false)
                notifyListeners("hotovo", JSObject().put("versionCode", verze.versionCode))
            }
            override fun chyba(zprava: String) {
                drzDisplej(false)
                notifyListeners("chyba", JSObject().put("versionCode", verze.versionCode).put("zprava", zprava))
            }
        })
        // Resolves at once, so success means only that the download was started.
        call.resolve()
    }

    @PluginMethod
    fun zrus(call: PluginCall) {
        stahovac.zrus()
        drzDisplej(false)
        call.resolve()
    }

    @PluginMethod
    fun instaluj(call: PluginCall) {
        // A missing versionCode becomes 0; null means there is no finished file for that code.
        val soubor = stahovac.hotovySoubor(call.getInt("versionCode") ?: 0)
        if (soubor == null) {
            call.reject("APK není stažené", "chybi_soubor")
            return
        }
        try {
            // The authority has to match a provider declared as packageName plus ".fileprovider",
            // or getUriForFile throws.
            val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", soubor)
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets the installer start from the plugin context, and the read grant lets
            // it open the content URI.
            context.startActivity(intent)
            call.resolve()
        } catch (e: RuntimeException) {
            // Catches both a path the provider does not cover and a device with no activity for
            // the intent.
            call.reject("Instalátor se nespustil", "bez_instalatoru")
        }
    }

    // Během stahování drží displej rozsvícený (příznak okna, ne WakeLock).
    private fun drzDisplej(drz: Boolean) {
        // Without a foreground activity there is no window to flag, so nothing happens; window
        // flags are changed on the UI thread.
        val aktivita = activity ?: return
        aktivita.runOnUiThread {
            if (drz) aktivita.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else aktivita.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    private companion object {
        const val ZAKLAD = "https://updates.example/"

        // Zjistí, zda aplikaci nainstaloval Obchod Play.
        fun jeZObchodu(context: Context): Boolean {
            val pm = context.packageManager
            val instalator = try {
                // Android 11 (R) and later use getInstallSourceInfo instead of the deprecated
                // call; an unknown package yields null, which counts as not from the store.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                    pm.getInstallSourceInfo(context.packageName).installingPackageName
                else @Suppress("DEPRECATION") pm.getInstallerPackageName(context.packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            // Only the Play Store installer counts, so sideloaded builds and other stores return
            // false.
            return instalator == "com.android.vending"
        }
    }
}
