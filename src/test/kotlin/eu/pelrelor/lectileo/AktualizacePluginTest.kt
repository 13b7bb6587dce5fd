/*
 * Drives the Aktualizace plugin through the Capacitor bridge of a Robolectric MainActivity,
 * against a local Jetty server that serves a random APK. Each test gets its own file, server and
 * app, all created lazily. The app's plugin configuration carries the server's address, so the
 * server must start before the app is made, and the lazy chain makes sure it does. The tests check
 * the install-source rule of stav, the events of stahni, rejection of bad versions before any
 * request, silence after zrus, and the installer intent of instaluj.
 */
package eu.pelrelor.lectileo

import android.content.Intent
import android.content.pm.ApplicationInfo
import com.getcapacitor.CapConfig
import com.getcapacitor.JSObject
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

/** The Aktualizace plugin through the bridge, against the update server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AktualizacePluginTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The fixed seed makes every run serve the same 200,000 bytes. The folder is created on first
     * use, after the TemporaryFolder rule has been applied.
     */
    private val apk by lazy { File(tmp.newFolder("server"), "lectileo.apk").apply { writeBytes(Random(2).nextBytes(200_000)) } }
    /**
     * Reading apk here writes the file before the server starts serving its folder.
     */
    private val server by lazy { AktualizacniServer(apk.parentFile) }
    private val aplikace by lazy {
        // Gives the server's address, with its random port, as zaklad in the Aktualizace plugin
        // configuration.
        val nastaveni = JSONObject().put("Aktualizace", JSONObject().put("zaklad", server.zaklad))
        Aplikace(CapConfig.Builder(RuntimeEnvironment.getApplication()).setPluginsConfiguration(nastaveni).create())
    }
    /**
     * This is a getter, so each read builds the path from the current activity's cache directory.
     */
    private val slozka get() = File(aplikace.aktivita.cacheDir, "aktualizace")

    @After
    fun zastav() = server.close()

    /**
     * The hash is uppercased, so the plugin is expected to accept hex digits in either case.
     */
    private fun VydanaVerze.json() = JSObject().put("versionCode", versionCode).put("versionName", versionName)
        .put("soubor", soubor).put("velikost", velikost).put("sha256", sha256.uppercase())

    private fun povoleno() = aplikace.zavolej("Aktualizace", "stav").getBool("povoleno")

    @Test
    fun stavPovoluJenVydaniMimoObchod() {
        // There is no install source and the build is not debuggable, so updates are allowed.
        assertEquals(true, povoleno())
        val pm = shadowOf(aplikace.aktivita.packageManager)
        pm.setInstallSourceInfo(aplikace.aktivita.packageName, "com.android.vending", "com.android.vending")
        assertEquals(false, povoleno())
        // Clearing the source would allow updates again, so the debuggable flag alone must be what
        // disables them here.
        pm.setInstallSourceInfo(aplikace.aktivita.packageName, null, null)
        aplikace.aktivita.applicationInfo.flags = aplikace.aktivita.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        assertEquals(false, povoleno())
    }

    @Test
    fun stahniHlasiPostupAHotovo() {
        // Both listeners are registered before stahni, so no event can arrive unheard.
        val postup = aplikace.poslouchej("Aktualizace", "postup")
        val hotovo = aplikace.poslouchej("Aktualizace", "hotovo")
        val odpoved = aplikace.zavolej("Aktualizace", "stahni", server.verze(apk).json())
        // stahni resolves at once with empty data; the download goes on and reports through
        // events.
        assertEquals(JSObject().toString(), odpoved.toString())
        // Waits up to ten seconds for the first hotovo event; versionCode 7 comes from
        // server.verze.
        assertEquals(7, cekej { aplikace.udalosti(hotovo).firstOrNull() }.getInt("versionCode"))
        assertEquals("""{"versionCode":7,"procenta":100}""", aplikace.udalosti(postup).last().toString())
        // The download is stored as lectileo-7.apk in the cache folder and matches the served
        // bytes exactly.
        assertArrayEquals(apk.readBytes(), File(slozka, "lectileo-7.apk").readBytes())
    }

    @Test
    fun neplatnaVerzeNicNespusti() {
        val verze = server.verze(apk)
        // Each copy breaks one field: versionCode 0, a file name containing a slash, and a
        // three-character hash.
        for (spatna in listOf(verze.copy(versionCode = 0), verze.copy(soubor = "a/b.apk"), verze.copy(sha256 = "abc"))) {
            assertEquals("neplatna_verze", aplikace.zavolej("Aktualizace", "stahni", spatna.json()).getString("code"))
        }
        // No request reached the server and no folder was made, so validation happens before any
        // network or file work.
        assertEquals(0, server.pozadavky.get())
        assertFalse(slozka.exists())
    }

    @Test
    fun zrusenaStahovaniUzNicNehlasi() {
        val udalosti = listOf("postup", "hotovo", "chyba").map { aplikace.poslouchej("Aktualizace", it) }
        // The server holds each request on this latch, which keeps the download open until zrus
        // has run.
        val brana = CountDownLatch(1).also { server.brana = it }
        aplikace.zavolej("Aktualizace", "stahni", server.verze(apk).json())
        // Waits for the request to reach the server, so that zrus cancels a download that is in
        // flight.
        cekej { server.pozadavky.get().takeIf { it > 0 } }
        aplikace.zavolej("Aktualizace", "zrus")
        // Cleared before the latch is released, so no later request waits on it.
        server.brana = null
        brana.countDown()
        // Uncancelled, the download would end well within this time.
        Thread.sleep(500)
        assertEquals(emptyList<JSObject>(), udalosti.flatMap { aplikace.udalosti(it) })
    }

    @Test
    fun instalujPredaApkInstalatoru() {
        // Nothing has been downloaded for version 7 yet, so instaluj rejects with chybi_soubor.
        assertEquals("chybi_soubor", aplikace.zavolej("Aktualizace", "instaluj", JSObject().put("versionCode", 7)).getString("code"))
        val hotovo = aplikace.poslouchej("Aktualizace", "hotovo")
        aplikace.zavolej("Aktualizace", "stahni", server.verze(apk).json())
        cekej { aplikace.udalosti(hotovo).firstOrNull() }
        aplikace.zavolej("Aktualizace", "instaluj", JSObject().put("versionCode", 7))
        val zamer = shadowOf(aplikace.aktivita).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, zamer.action)
        // The APK is shared as a content URI through the app's FileProvider, under its aktualizace
        // path.
        assertEquals("content://eu.pelrelor.lectileo.fileprovider/aktualizace/lectileo-7.apk", zamer.dataString)
        assertEquals("application/vnd.android.package-archive", zamer.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, zamer.flags)
    }
}
