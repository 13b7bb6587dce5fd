/*
 * Exposes a speech reader to the web layer as the Capacitor plugin "Hlas". Every use of predcitac
 * is queued on one single-thread executor, so the reader is created once and its calls never
 * overlap. load() creates it early, and methods that need it create it on demand. Reader events
 * reach JavaScript listeners as "slovo", "konec", "chyba" and "preruseno". Methods that open
 * settings or a store set cekaNaNavrat, and handleOnResume reads it to decide how zkusZnovu
 * retries.
 */
package eu.pelrelor.lectileo

import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit

@CapacitorPlugin(name = "Hlas")
class HlasPlugin : Plugin() {

    /**
     * Null until load() or the first call that needs it, and null again after handleOnDestroy.
     */
    private var predcitac: Predcitac? = null

    /** Jedno vlákno: vytvoření předčítače i každé `rekni` se řadí za sebe, bez zámků. */
    private val vlakno = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "lectileo-hlas")
    }

    /** Uživatel odešel do nastavení nebo obchodu; po návratu se hlas zkusí znovu. */
    @Volatile
    private var cekaNaNavrat = false

    internal fun spust(blok: () -> Unit) {
        // Once handleOnDestroy has shut the executor down, execute throws and the block is
        // dropped.
        try { vlakno.execute(blok) } catch (_: RejectedExecutionException) {
            // vlákno už je zavřené — tiché ignorování.
        }
    }

    internal fun naplanuj(ms: Long, blok: () -> Unit) {
        // Delayed blocks run on the same thread, so they are serialized with every other call.
        try { vlakno.schedule({ blok() }, ms, TimeUnit.MILLISECONDS) }
        catch (_: RejectedExecutionException) { /* tichý no-op */ }
    }

    private fun sPredcitacem(blok: (Predcitac) -> Unit) = spust {
        // The check and the creation both run on vlakno, so two calls cannot each build a reader.
        blok(predcitac ?: vytvor().also { predcitac = it })
    }

    private fun vytvor(): Predcitac {
        val kontext = context.applicationContext
        // The reader gets an engine factory, lookups for the default engine and the installed
        // engine packages, the event sink, and this plugin's scheduling, so its own work also runs
        // on vlakno.
        return Predcitac(
            { naInit, s -> SyntezaAndroid(kontext, naInit, s) },
            {
                runCatching {
                    Settings.Secure.getString(kontext.contentResolver, "tts_default_synth")
                }.getOrNull()?.takeIf { it.isNotBlank() }
            },
            {
                runCatching {
                    kontext.packageManager
                        .queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
                        .mapNotNull { it.serviceInfo?.packageName }
                }.getOrDefault(emptyList())
            },
            object : UdalostiHlasu {
                // konecSlova is sent as "do", for example {"id":"a","od":4,"do":9}.
                override fun slovo(id: String, od: Int, konecSlova: Int) = notifyListeners(
                    "slovo",
                    JSObject().put("id", id).put("od", od).put("do", konecSlova),
                )

                override fun konec(id: String) = notifyListeners("konec", JSObject().put("id", id))

                override fun chyba(id: String, stav: StavHlasu) = notifyListeners(
                    "chyba",
                    JSObject()
                        .put("id", id)
                        .put("stav", stav.kod)
                        .put("maModul", maModul()),
                )

                override fun preruseno(id: String) =
                    notifyListeners("preruseno", JSObject().put("id", id))
            },
            { ms, blok -> naplanuj(ms, blok) },
            { blok -> spust(blok) },
        )
    }

    /**
     * False when there is no reader yet.
     */
    private fun maModul(): Boolean = predcitac?.selhaloSModulem == true

    override fun load() {
        // Předčítač se vytvoří hned po načtení pluginu.
        spust { if (predcitac == null) predcitac = vytvor() }
    }

    @PluginMethod
    fun stav(call: PluginCall) = sPredcitacem { p ->
        call.resolve(JSObject().put("stav", p.stav().kod).put("maModul", maModul()))
    }

    @PluginMethod
    fun rekni(call: PluginCall) {
        val text = call.getString("text")
        val id = call.getString("id")
        if (text == null || id == null) {
            call.reject("Chybí text nebo id.")
            return
        }
        // A missing rychlost uses Predcitac.RYCHLOST; 3.5 is clamped to 2.0, and 0.0 to 0.1.
        val rychlost = (call.getDouble("rychlost")?.toFloat() ?: Predcitac.RYCHLOST).coerceIn(0.1f, 2.0f)
        sPredcitacem { p ->
            p.rekni(text, rychlost, id)
            call.resolve()
        }
    }

    @PluginMethod
    fun zastav(call: PluginCall) = spust {
        // Does not create a reader; with none, the call only resolves.
        predcitac?.zastav()
        call.resolve()
    }

    @PluginMethod
    fun otevriNastaveni(call: PluginCall) {
        // The flag is set only if an activity was actually launched.
        if (NastaveniHlasu.otevriNastaveni(activity ?: context)) cekaNaNavrat = true
        call.resolve()
    }

    @PluginMethod
    fun stahniData(call: PluginCall) = sPredcitacem { p ->
        if (NastaveniHlasu.stahniData(activity ?: context, p.balicekModulu())) cekaNaNavrat = true
        call.resolve()
    }

    @PluginMethod
    fun nainstalujModul(call: PluginCall) {
        if (NastaveniHlasu.nainstalujModul(activity ?: context)) cekaNaNavrat = true
        call.resolve()
    }

    @PluginMethod
    fun stahniEspeak(call: PluginCall) {
        if (NastaveniHlasu.stahniEspeak(activity ?: context)) cekaNaNavrat = true
        call.resolve()
    }

    @PluginMethod
    fun zkusZnovu(call: PluginCall) = sPredcitacem { p ->
        p.zkusZnovu(true)
        call.resolve()
    }

    override fun handleOnResume() {
        // Read and cleared before queuing, so one return from settings passes true once and later
        // resumes pass false.
        val navrat = cekaNaNavrat
        cekaNaNavrat = false
        spust { predcitac?.zkusZnovu(navrat) }
    }

    override fun handleOnStop() {
        // Při odchodu aplikace do pozadí se čtení přeruší.
        spust { predcitac?.prerus() }
    }

    override fun handleOnDestroy() {
        // Předčítač se zavře ještě na vlákně, pak se vlákno ukončí.
        spust {
            predcitac?.zavri()
            predcitac = null
        }
        // Blocks already queued, including the close above, still run; later spust calls are
        // rejected.
        vlakno.shutdown()
    }
}
