package eu.pelrelor.lectileo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech

/**
 * Cesty do systémového nastavení hlasu, do obchodu a ke stažení hlasových dat.
 */
object NastaveniHlasu {
    private const val OBCHOD_PLAY = "com.android.vending"
    private const val NASTAVENI_TTS = "com.android.settings.TTS_SETTINGS"

    /** Google TTS v Obchodě Play. */
    const val ODKAZ_GOOGLE_TTS_OBCHOD = "market://details?id=com.google.android.tts"

    /** eSpeak na F-Droidu jako náhrada, kde Obchod Play není. */
    const val ODKAZ_ESPEAK = "https://f-droid.org/packages/com.reecedunn.espeak/"

    /**
     * Je Obchod Play nainstalovaný, povolený a spustitelný?
     */
    fun maObchodPlay(kontext: Context): Boolean = try {
        // Throws NameNotFoundException when the store is not installed.
        val obchod = kontext.packageManager.getApplicationInfo(OBCHOD_PLAY, 0)
        // A disabled store or one without a launcher entry also counts as absent.
        obchod.enabled && kontext.packageManager.getLaunchIntentForPackage(OBCHOD_PLAY) != null
    } catch (_: PackageManager.NameNotFoundException) {
        false
    } catch (_: RuntimeException) {
        false
    }

    /**
     * Otevře Google TTS v Obchodě Play; bez obchodu nebo při neúspěchu odkáže na eSpeak.
     */
    fun nainstalujModul(kontext: Context): Boolean =
        (maObchodPlay(kontext) && spust(kontext, odkaz(ODKAZ_GOOGLE_TTS_OBCHOD))) || stahniEspeak(kontext)

    /**
     * Otevře stránku eSpeak na F-Droidu; vrací, zda se podařilo něco spustit.
     */
    fun stahniEspeak(kontext: Context): Boolean = spust(kontext, odkaz(ODKAZ_ESPEAK))

    /** Zkusí instalaci hlasových dat modulu, pak jeho aplikaci, nakonec nastavení. */
    fun stahniData(kontext: Context, balicek: String?): Boolean {
        val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
        val ok = if (balicek != null) {
            // The engine's own install screen first; if it has none, the engine app itself.
            spust(kontext, intent.setPackage(balicek)) || spustAplikaci(kontext, balicek)
        } else {
            spust(kontext, intent)
        }
        // False only when every route, including both settings screens, failed to start.
        return ok || otevriNastaveni(kontext)
    }

    /**
     * The TTS settings screen is not always present, so general settings serve as fallback.
     */
    fun otevriNastaveni(kontext: Context): Boolean =
        spust(kontext, Intent(NASTAVENI_TTS)) || spust(kontext, Intent(Settings.ACTION_SETTINGS))

    private fun spustAplikaci(kontext: Context, balicek: String): Boolean {
        val intent = try {
            // Null when the package is not installed or has no launcher activity.
            kontext.packageManager.getLaunchIntentForPackage(balicek)
        } catch (_: RuntimeException) {
            null
        }
        return intent != null && spust(kontext, intent)
    }

    private fun odkaz(adresa: String): Intent = Intent(Intent.ACTION_VIEW, Uri.parse(adresa))

    /**
     * ActivityNotFoundException is a RuntimeException, so an unresolvable intent returns false
     * instead of crashing.
     */
    private fun spust(kontext: Context, zamer: Intent): Boolean = try {
        // Mimo aktivitu je potřeba nový úkol.
        if (kontext !is Activity) zamer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        kontext.startActivity(zamer)
        true
    } catch (_: RuntimeException) {
        false
    }
}
