package eu.pelrelor.lectileo

import android.speech.tts.TextToSpeech
import java.util.Locale

/**
 * Předčítání česky přes vyměnitelnou syntézu. Když se modul nepodaří inicializovat,
 * zkouší se postupně další moduly z plánu připojení.
 */
class Predcitac(
    private val vyrobSyntezu: ((Int) -> Unit, String?) -> Synteza,
    private val vychoziModul: () -> String?,
    private val nainstalovaneModuly: () -> List<String?>,
    private val udalosti: UdalostiHlasu,
    private val naplanuj: (Long, () -> Unit) -> Unit,
    // Spouští kód na vlákně, kde žije stav předčítače; výchozí volá přímo.
    private val spust: (() -> Unit) -> Unit = { it() }
) {
    private var tts: Synteza? = null
    private var pripraven = false
    private var selhal = false
    private var jazykNastaven = false
    private var hlasilChybejiciData = false
    /** Selhal plán, ve kterém byl aspoň jeden konkrétní modul. */
    var selhaloSModulem = false
        private set
    private var nastavenaRychlost = RYCHLOST
    private val promluvy = HashMap<String, String>() // id promluvy enginu -> id volajícího
    private var citacPromluv = 0
    private var generace = 0
    /** Počet chyb syntézy/služby po sobě; od dvou se hlásí chybějící data. */
    private var obecneChyby = 0
    /** Požadavek čekající na dokončení inicializace enginu. */
    private var cekajici: Cekajici? = null
    private var modul: String? = null

    init {
        pripoj(planPripojeni(vychoziModul(), nainstalovaneModuly()), 0)
    }

    /** Připojí engine z plánu na pozici [pokus]. */
    private fun pripoj(plan: List<String?>, pokus: Int) {
        // Nová generace zneplatní všechna zpětná volání starších enginů.
        val gen = ++generace
        val stary = tts
        tts = null
        modul = null
        if (stary != null) runCatching { stary.vypni() }
        val vysledek = runCatching {
            vyrobSyntezu({ vysledek ->
                // Volá se z vlákna enginu – zpracování se přesune přes spust.
                spust { if (gen == generace) poInicializaci(vysledek, plan, pokus) }
            }, plan[pokus])
        }
        val novyEngine = vysledek.getOrNull()
        // Creating the engine may re-enter pripoj or zavri through its callback, which bumps
        // generace; the engine then belongs to no generation and is shut down here.
        if (gen != generace) {
            // Mezitím proběhlo jiné připojení nebo zavření – tento engine už není potřeba.
            novyEngine?.let { runCatching { it.vypni() } }
            return
        }
        tts = novyEngine
        if (novyEngine == null) {
            // Engine nejde vytvořit – rovnou jako neúspěšná inicializace.
            poInicializaci(TextToSpeech.ERROR, plan, pokus)
            return
        }
        // Hlídka pro případ, že engine výsledek inicializace nikdy neohlásí.
        naplanuj(CEKANI_NA_INIT_MS) {
            // The watchdog acts only if this generation is still current and got neither result. A
            // later real callback from an abandoned engine is ignored once pripoj has bumped
            // generace.
            if (gen == generace && !pripraven && !selhal) poInicializaci(TextToSpeech.ERROR, plan, pokus)
        }
    }

    /** Vyhodnotí výsledek inicializace: při úspěchu nastaví engine, jinak zkusí další modul z plánu. */
    private fun poInicializaci(vysledek: Int, plan: List<String?>, pokus: Int) {
        val engine = tts
        if (vysledek == TextToSpeech.SUCCESS && engine != null) {
            val gen = generace
            // Bez zvoleného modulu se použije jméno výchozího modulu enginu.
            val zvolen = plan[pokus] ?: runCatching { engine.vychoziModul() }
                .getOrNull()?.takeIf { it.isNotBlank() }
            modul = zvolen
            runCatching { engine.nastavRychlost(RYCHLOST) }
            runCatching { engine.nastavPosluchace(posluchac(gen)) }
            nastavenaRychlost = RYCHLOST
            // The language must be set again on the first utterance for the new engine.
            jazykNastaven = false
            selhal = false
            pripraven = true
            // Promluva, která přišla během inicializace, se teď odešle.
            val cekajici = cekajici
            this.cekajici = null
            if (cekajici != null) mluv(cekajici.text, cekajici.rychlost, cekajici.id, cekajici.opakovani)
        } else {
            val dalsi = pokus + 1
            if (dalsi < plan.size) {
                pripoj(plan, dalsi)
            } else {
                selhal = true
                pripraven = false
                // The plan always starts with null, so this is true exactly when other modules
                // were tried.
                selhaloSModulem = plan.any { it != null }
                // Čekající promluva musí dostat chybu, jinak by na ni volající čekal navždy.
                val cekajici = cekajici
                this.cekajici = null
                cekajici?.let { udalosti.chyba(it.id, StavHlasu.CHYBI_MODUL) }
            }
        }
    }

    /** Posluchač enginu vázaný na generaci [gen]; události starších generací se zahazují. */
    private fun posluchac(gen: Int): PosluchacSyntezy = object : PosluchacSyntezy {
        override fun zacatek(id: String) = spust {
            // Only tracked utterances reset the error count.
            if (gen == generace && id in promluvy) obecneChyby = 0
        }
        override fun hotovo(id: String) = spust {
            if (gen == generace) promluvy.remove(id)?.let {
                obecneChyby = 0
                udalosti.konec(it)
            }
        }
        override fun preruseno(id: String) = spust {
            if (gen == generace) promluvy.remove(id)?.let { udalosti.preruseno(it) }
        }
        override fun chyba(id: String, kod: Int) = spust {
            if (gen == generace) promluvy.remove(id)?.let {
                udalosti.chyba(it, when (kod) {
                    TextToSpeech.ERROR_NOT_INSTALLED_YET -> StavHlasu.CHYBI_DATA
                    // Opakovaná chyba syntézy nebo služby ukazuje na chybějící data.
                    TextToSpeech.ERROR_SYNTHESIS, TextToSpeech.ERROR_SERVICE -> {
                        // Counts consecutive synthesis or service errors. The first gives NEVIME
                        // and the second CHYBI_DATA. The count resets on zacatek or hotovo of a
                        // tracked utterance, or on reconnect.
                        obecneChyby++
                        if (obecneChyby >= 2) StavHlasu.CHYBI_DATA else StavHlasu.NEVIME
                    }
                    else -> StavHlasu.NEVIME
                })
            }
        }

        override fun slovo(id: String, od: Int, konecSlova: Int) = spust {
            if (gen == generace) promluvy[id]?.let { udalosti.slovo(it, od, konecSlova) }
        }
    }

    /** Aktuální stav hlasu; zapamatuje si, že byla nahlášena chybějící data. */
    fun stav(): StavHlasu {
        val dostupnost = chybaHlasu(selhal, pripraven, modul) {
            // Called only when ready and not failed. Any exception, a null tts included, becomes
            // NEVIME inside chybaHlasu.
            tts!!.dostupnostJazyka(CESTINA)
        }
        // The flag lets zkusZnovu() reconnect without vzdy.
        if (dostupnost == StavHlasu.CHYBI_DATA) hlasilChybejiciData = true
        return dostupnost
    }

    /** Balíček modulu běžícího enginu, nebo null, když engine není připraven. */
    fun balicekModulu(): String? = if (pripraven) modul else null

    fun rekni(text: String, rychlost: Float, id: String) = mluv(text, rychlost, id, opakovani = false)

    /**
     * @param opakovani Jde už o opakovaný pokus po znovupřipojení; další se nezkouší.
     */
    private fun mluv(text: String, rychlost: Float, id: String, opakovani: Boolean) {
        // Prázdný text se hned hlásí jako dokončený.
        if (text.isBlank()) { udalosti.konec(id); return }
        val stav = stav()
        // While the engine is still initializing, stav() is NEVIME, so the request is queued below
        // instead of failing.
        if (stav in JISTE_NEJDE) { udalosti.chyba(id, stav); return }
        val engine = tts
        // Only one request waits. A newer one replaces it, and the replaced one gets no event.
        if (!pripraven || engine == null) { cekajici = Cekajici(text, rychlost, id, opakovani); return }
        // Sleduje se jen poslední promluva.
        promluvy.clear()
        // Ids are unique for the instance's lifetime, e.g. "lectileo-1", "lectileo-2".
        val utt = "lectileo-${++citacPromluv}"
        runCatching {
            if (!jazykNastaven) {
                engine.nastavJazyk(CESTINA)
                jazykNastaven = true
            }
            // The rate is sent only when it changes. A new engine resets the cache to RYCHLOST.
            if (nastavenaRychlost != rychlost) {
                engine.nastavRychlost(rychlost)
                nastavenaRychlost = rychlost
            }
            // Zapsat před odesláním, aby zpětná volání enginu promluvu už našla.
            promluvy[utt] = id
            engine.mluv(text, utt)
        }.onFailure {
            promluvy.remove(utt)
            udalosti.chyba(id, StavHlasu.CHYBI_DATA)
        }.onSuccess { vysledek ->
            // Engine promluvu nepřijal – jednou se zkusí znovu připojit a promluvit.
            if (vysledek == TextToSpeech.ERROR) {
                promluvy.remove(utt)
                if (!opakovani) {
                    // opakovani = true limits each request to one reconnect.
                    pripojZnovu(Cekajici(text, rychlost, id, opakovani = true))
                } else {
                    udalosti.chyba(id, StavHlasu.NEVIME)
                }
            }
        }
    }

    fun zastav() {
        // Unlike prerus, no events are sent. The engine is stopped only if something was tracked
        // or waiting.
        val neco = promluvy.isNotEmpty() || cekajici != null
        cekajici = null
        promluvy.clear()
        if (neco) tts?.let { runCatching { it.zastav() } }
    }

    /** Zastaví řeč a všem rozpracovaným promluvám ohlásí přerušení. */
    fun prerus() {
        val ids = promluvy.values.toList() + listOfNotNull(cekajici?.id)
        cekajici = null
        promluvy.clear()
        if (ids.isNotEmpty()) {
            tts?.let { runCatching { it.zastav() } }
            // An id both spoken and waiting is reported once.
            ids.distinct().forEach { udalosti.preruseno(it) }
        }
    }

    /**
     * Znovu připojí engine po selhání nebo po nahlášení chybějících dat.
     * @param vzdy Připojit znovu i bez předchozí chyby.
     */
    fun zkusZnovu(vzdy: Boolean = false) {
        if (selhal || vzdy || hlasilChybejiciData) pripojZnovu(null)
    }

    /** @param cekajiciPak Promluva, která se má odeslat po novém připojení. */
    private fun pripojZnovu(cekajiciPak: Cekajici?) {
        selhal = false
        selhaloSModulem = false
        pripraven = false
        jazykNastaven = false
        hlasilChybejiciData = false
        obecneChyby = 0
        // Všechny ostatní rozpracované promluvy dostanou chybu.
        val osirele = (promluvy.values + listOfNotNull(cekajici?.id))
            .filter { it != cekajiciPak?.id }
        promluvy.clear()
        cekajici = cekajiciPak
        // Events are sent after the state is reset, so handlers see a clean instance.
        osirele.distinct().forEach { udalosti.chyba(it, StavHlasu.NEVIME) }
        pripoj(planPripojeni(vychoziModul(), nainstalovaneModuly()), 0)
    }

    fun zavri() {
        // Bumped before shutdown, so callbacks the shutdown triggers are ignored.
        generace++ // zneplatní zpětná volání současného enginu
        promluvy.clear()
        cekajici = null
        tts?.runCatching { vypni() }
        tts = null
        pripraven = false
    }

    private class Cekajici(val text: String, val rychlost: Float, val id: String, val opakovani: Boolean)

    companion object {
        /** Plán připojení: nejdřív výchozí modul (null), pak ostatní moduly, Google TTS první. */
        fun planPripojeni(vychozi: String?, moduly: List<String?>): List<String?> {
            val zpusobilost = compareBy<String?> { if (it == GOOGLE_TTS) 0 else 1 }
            // Sorting is stable, so apart from Google TTS the modules keep their order. The
            // default is dropped because the leading null already covers it. Example: default "x",
            // modules [x, b, GOOGLE_TTS, b] gives [null, GOOGLE_TTS, b].
            val zbytek = moduly.distinct().sortedWith(zpusobilost).filter { it != vychozi }
            return listOf(null) + zbytek
        }

        /** Stavy, ve kterých promluva jistě neuspěje. */
        private val JISTE_NEJDE = setOf(
            StavHlasu.CHYBI_MODUL,
            StavHlasu.CHYBI_JAZYK,
            StavHlasu.CHYBI_DATA,
        )

        const val GOOGLE_TTS = "com.google.android.tts"

        /** Moduly, u kterých chybějící jazyk znamená nenainstalovaná hlasová data. */
        val MODULY_S_INSTALACI_DAT = setOf("com.reecedunn.espeak", "com.github.olga_yakovleva.rhvoice.android")

        /** Převede stav enginu a dostupnost jazyka na stav hlasu; výjimka dotazu dává NEVIME. */
        fun chybaHlasu(selhala: Boolean, pripravena: Boolean, modul: String?, dostupnost: () -> Int): StavHlasu =
            when {
                // Failure wins over not ready. The language is queried only for a ready engine.
                selhala -> StavHlasu.CHYBI_MODUL
                !pripravena -> StavHlasu.NEVIME
                else -> runCatching { dostupnost() }.fold(
                    onSuccess = {
                        when {
                            // LANG_AVAILABLE and higher values, i.e. country and variant
                            // available, count as OK.
                            it >= TextToSpeech.LANG_AVAILABLE -> StavHlasu.OK
                            it == TextToSpeech.LANG_NOT_SUPPORTED -> StavHlasu.CHYBI_JAZYK
                            // Missing data counts as CHYBI_DATA only for modules that install
                            // data. Otherwise it is NEVIME.
                            it == TextToSpeech.LANG_MISSING_DATA && modul in MODULY_S_INSTALACI_DAT ->
                                StavHlasu.CHYBI_DATA
                            else -> StavHlasu.NEVIME
                        }
                    },
                    onFailure = { StavHlasu.NEVIME }
                )
            }

        val CESTINA: Locale = Locale.forLanguageTag("cs-CZ")

        const val RYCHLOST = 0.9f

        /** Jak dlouho se čeká na výsledek inicializace enginu. */
        const val CEKANI_NA_INIT_MS = 6000L
    }
}
