/*
 * Drives the Hlas plugin through the bridge of a Robolectric MainActivity, with TextToSpeech
 * shadows as the engines. Predcitac creates its engines on another thread, so engine polls until a
 * new instance appears. The test then starts that engine by calling its init listener by hand with
 * success or error, and the plan's next engine appears only after the previous one fails. Package
 * manager shadows add Google TTS, settings or store activities, so the plugin's choice of intent
 * can be read back through nextStartedActivity.
 */
package eu.pelrelor.lectileo

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.getcapacitor.JSObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/** The Hlas plugin as the web layer calls it; Robolectric's TextToSpeech shadow is the engine. */
@RunWith(RobolectricTestRunner::class)
class HlasPluginTest {
    /**
     * This is a getter, so each use shadows the current application's package manager.
     */
    private val pm get() = shadowOf(RuntimeEnvironment.getApplication().packageManager)

    /** The engine Predcitac created after [predchozi], once its thread has made it. */
    private fun engine(predchozi: TextToSpeech? = null) =
        cekej { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== predchozi } }

    /**
     * Calls the listener Predcitac handed the engine, as a real engine does once it is ready;
     * vysledek chooses success or failure.
     */
    private fun inicializuj(tts: TextToSpeech, vysledek: Int = TextToSpeech.SUCCESS) =
        shadowOf(tts).onInitListener.onInit(vysledek)

    /** The first engine, started with Czech. */
    private fun ceskyEngine() = engine().also {
        // Czech is made available before init, so the engine starts with its language supported.
        ShadowTextToSpeech.addLanguageAvailability(Predcitac.CESTINA)
        inicializuj(it)
    }

    /** Waits, without running the main looper (where the engine finishes utterances), for [hotovo]. */
    private fun dokud(hotovo: () -> Boolean) = cekej(hlavniSmycka = false) { hotovo().takeIf { it } }

    /**
     * Reduces stav to the pair of its stav string and its maModul flag.
     */
    private fun Aplikace.stav() = zavolej("Hlas", "stav").let { it.getString("stav") to it.getBool("maModul") }

    /**
     * Sends rekni without waiting and returns the callback id, so a test can watch its answer
     * arrive later.
     */
    private fun Aplikace.rekni(text: String?, id: String?, rychlost: Double? = null) =
        volej("Hlas", "rekni", JSObject().put("text", text).put("id", id).put("rychlost", rychlost))

    /** The app with Google TTS installed, which starts once the default engine has failed. */
    private fun sGooglem(): Pair<Aplikace, TextToSpeech> {
        // A service answering the TTS service intent makes Google TTS an installed engine.
        val sluzba = ComponentName(Predcitac.GOOGLE_TTS, "${Predcitac.GOOGLE_TTS}.Sluzba")
        pm.addServiceIfNotPresent(sluzba)
        pm.addIntentFilterForService(sluzba, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
        val aplikace = Aplikace()
        val vychozi = engine()
        // The first engine is the default; failing it makes Predcitac create the next one, Google
        // TTS, which then starts successfully.
        inicializuj(vychozi, TextToSpeech.ERROR)
        return aplikace to engine(vychozi).also { inicializuj(it) }
    }

    /**
     * Registers a launcher activity in balicek so that intent resolution finds the package; filtr
     * defaults to ACTION_MAIN.
     */
    private fun pridejAktivitu(balicek: String, filtr: IntentFilter = IntentFilter(Intent.ACTION_MAIN)) {
        val aktivita = ComponentName(balicek, "$balicek.Hlavni")
        pm.addActivityIfNotPresent(aktivita)
        pm.addIntentFilterForActivity(aktivita, filtr.apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * The next intent the activity started, as recorded by Robolectric.
     */
    private fun Aplikace.spusteno() = shadowOf(aktivita).nextStartedActivity

    @Test
    fun stavSledujeStartEnginuACestinu() {
        val aplikace = Aplikace()
        // Before any engine has answered, the state is nevime and maModul is false.
        assertEquals("nevime" to false, aplikace.stav())
        ceskyEngine()
        assertEquals("ok" to false, aplikace.stav())
    }

    @Test
    fun stavBezCestinyABezModulu() {
        // The default engine failed, so Google TTS, the next in the plan, starts.
        val (aplikace, google) = sGooglem()
        // Google TTS started, but the shadow has no Czech for it, so the state is chybiJazyk.
        assertEquals("chybiJazyk" to false, aplikace.stav())
        // zkusZnovu creates a new engine; it and the next one both fail. That gives chybiModul,
        // while maModul is true because Google TTS is installed.
        aplikace.zavolej("Hlas", "zkusZnovu")
        val znovu = engine(google)
        inicializuj(znovu, TextToSpeech.ERROR)
        inicializuj(engine(znovu), TextToSpeech.ERROR)
        assertEquals("chybiModul" to true, aplikace.stav())
    }

    @Test
    fun rekniMluviPoStartuAHlasiSlovaAKonecSIdVolajiciho() {
        val aplikace = Aplikace()
        val slova = aplikace.poslouchej("Hlas", "slovo")
        val konce = aplikace.poslouchej("Hlas", "konec")
        // Asked while the engine starts, spoken once it is up.
        val volani = aplikace.rekni("Dobrý den", "a", rychlost = 5.0)
        // rekni is answered before the engine exists.
        cekej { aplikace.odpovedi(volani).firstOrNull() }
        val tts = ceskyEngine()
        // Polling without the main looper leaves the utterance unfinished, so a word event can
        // still be sent for it.
        dokud { shadowOf(tts).lastSpokenText == "Dobrý den" }
        // The engine-side id is lectileo-1; the characters 0 to 5 are reported under the caller's
        // id a.
        shadowOf(tts).utteranceProgressListener.onRangeStart("lectileo-1", 0, 5, 0)
        cekej { aplikace.udalosti(konce).firstOrNull() }
        assertEquals(true, aplikace.odpovedi(volani).single().getBool("success"))
        assertEquals(Predcitac.CESTINA, shadowOf(tts).currentLanguage)
        // 5.0 is clamped to 2.0, which TextToSpeech keeps as 200.
        val parametry = ReflectionHelpers.getField<android.os.Bundle>(tts, "mParams")
        assertEquals(200, parametry.getInt(TextToSpeech.Engine.KEY_PARAM_RATE))
        // Word and end events carry the caller's id, not the engine's utterance id.
        assertEquals("""[{"id":"a","od":0,"do":5}]""", aplikace.udalosti(slova).toString())
        assertEquals("""[{"id":"a"}]""", aplikace.udalosti(konce).toString())
    }

    @Test
    fun rekniPrazdnyTextKonciHnedAChybejiciIdOdmitne() {
        val aplikace = Aplikace()
        val konce = aplikace.poslouchej("Hlas", "konec")
        aplikace.rekni("  ", "b")
        // Blank text is answered with an end event carrying b, although no engine has started.
        assertEquals("b", cekej { aplikace.udalosti(konce).firstOrNull() }.getString("id"))
        // A call without id is rejected with this message.
        assertEquals("Chybí text nebo id.", aplikace.zavolej("Hlas", "rekni", JSObject().put("text", "x")).getString("message"))
    }

    @Test
    fun zastavUtisiEngineBezUdalosti() {
        val aplikace = Aplikace()
        val konce = aplikace.poslouchej("Hlas", "konec")
        val tts = ceskyEngine()
        aplikace.rekni("Text", "c")
        dokud { shadowOf(tts).lastSpokenText == "Text" }
        aplikace.volej("Hlas", "zastav")
        dokud { shadowOf(tts).isStopped }
        // The stav round trip runs pending main-thread work, and still no end event arrives for
        // the stopped utterance.
        aplikace.zavolej("Hlas", "stav")
        assertEquals(emptyList<JSObject>(), aplikace.udalosti(konce))
    }

    @Test
    fun pozadiPreruseCteniAZniceniZavreEngine() {
        val aplikace = Aplikace()
        val preruseni = aplikace.poslouchej("Hlas", "preruseno")
        val tts = ceskyEngine()
        // The activity is paused before rekni; pausing alone does not keep the text from being
        // spoken.
        aplikace.kontroler.pause()
        aplikace.rekni("Text", "d")
        dokud { shadowOf(tts).lastSpokenText == "Text" }
        // Stopping the activity interrupts the utterance and reports preruseno with the caller's
        // id.
        aplikace.kontroler.stop()
        assertEquals("d", cekej { aplikace.udalosti(preruseni).firstOrNull() }.getString("id"))
        // Destroying the activity shuts the engine down.
        aplikace.kontroler.destroy()
        dokud { shadowOf(tts).isShutdown }
    }

    @Test
    fun navratZNastaveniZkusiHlasZnovu() {
        val aplikace = Aplikace()
        val tts = ceskyEngine()
        // An ordinary resume keeps a working engine.
        aplikace.kontroler.pause().resume()
        assertEquals("ok" to false, aplikace.stav())
        // The same instance means no new engine was created.
        assertSame(tts, ShadowTextToSpeech.getLastTextToSpeechInstance())
        // After otevriNastaveni, the next resume creates a new engine.
        aplikace.zavolej("Hlas", "otevriNastaveni")
        aplikace.kontroler.pause().resume()
        assertNotSame(tts, engine(tts))
    }

    @Test
    fun nastaveniJsouTtsNeboObecna() {
        val aplikace = Aplikace()
        aplikace.zavolej("Hlas", "otevriNastaveni")
        // By default Robolectric records an intent without resolving it, so the TTS settings
        // action is the one started.
        assertEquals("com.android.settings.TTS_SETTINGS", aplikace.spusteno().action)
        // From here unresolved intents fail, and the plugin falls back to general settings, which
        // this filter makes resolvable.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pridejAktivitu("com.android.settings", IntentFilter(Settings.ACTION_SETTINGS).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        aplikace.zavolej("Hlas", "otevriNastaveni")
        assertEquals(Settings.ACTION_SETTINGS, aplikace.spusteno().action)
    }

    @Test
    fun stahniDataVeModuluNeboJehoAplikaci() {
        val (aplikace) = sGooglem()
        aplikace.zavolej("Hlas", "stahniData")
        val data = aplikace.spusteno()
        // The install-data intent is addressed to the running engine's package, Google TTS.
        assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA to Predcitac.GOOGLE_TTS, data.action to data.`package`)
        // Without an install screen, the engine's own app opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        pridejAktivitu(Predcitac.GOOGLE_TTS)
        aplikace.zavolej("Hlas", "stahniData")
        // With no install-data screen, the engine package's launcher activity is started.
        assertEquals(ComponentName(Predcitac.GOOGLE_TTS, "${Predcitac.GOOGLE_TTS}.Hlavni"), aplikace.spusteno().component)
    }

    @Test
    fun modulZObchoduPlayNeboEspeak() {
        val aplikace = Aplikace()
        aplikace.zavolej("Hlas", "nainstalujModul")
        // With no Play Store app, both calls open the eSpeak link.
        assertEquals(NastaveniHlasu.ODKAZ_ESPEAK, aplikace.spusteno().dataString)
        aplikace.zavolej("Hlas", "stahniEspeak")
        assertEquals(NastaveniHlasu.ODKAZ_ESPEAK, aplikace.spusteno().dataString)
        // Once the Play Store package has a launcher activity, nainstalujModul opens the Google
        // TTS store link instead.
        pridejAktivitu("com.android.vending")
        aplikace.zavolej("Hlas", "nainstalujModul")
        assertEquals(NastaveniHlasu.ODKAZ_GOOGLE_TTS_OBCHOD, aplikace.spusteno().dataString)
    }
}
