/*
 * Tests Predcitac on the JVM with engines the test drives. The factory returns Engine objects kept
 * in enginy, and the watchdog hook only stores its block in hlidky, so the test decides when an
 * engine counts as silent. An engine starts only when the test calls its naInit, and engine events
 * reach Predcitac through the listener it registered on the engine. What Predcitac reports is
 * recorded as strings in udalosti.
 */
package eu.pelrelor.lectileo

import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Locale

/** Predcitac's rules with engines the test drives; the watchdog runs when the test says. */
class PredcitacTest {
    /**
     * Records what Predcitac asks of it. Every call succeeds, except mluv while odmita is set.
     */
    private inner class Engine(val naInit: (Int) -> Unit, val modul: String?) : Synteza {
        /**
         * Set by nastavPosluchace; tests call it to fire engine events.
         */
        lateinit var posluchac: PosluchacSyntezy
        val promluvy = mutableListOf<String>()
        val rychlosti = mutableListOf<Float>()
        var jazyky = 0

        override fun nastavPosluchace(p: PosluchacSyntezy) { posluchac = p }
        override fun dostupnostJazyka(lokalita: Locale) = TextToSpeech.LANG_AVAILABLE
        override fun nastavJazyk(lokalita: Locale) = TextToSpeech.SUCCESS.also { jazyky++ }
        override fun nastavRychlost(rychlost: Float) = TextToSpeech.SUCCESS.also { rychlosti += rychlost }
        override fun mluv(text: String, idPromluvy: String): Int {
            promluvy += "$text=$idPromluvy"
            return if (odmita) TextToSpeech.ERROR else TextToSpeech.SUCCESS
        }
        override fun zastav() = TextToSpeech.SUCCESS
        override fun vypni() {}
        override fun vychoziModul() = "vychozi"
    }

    private val enginy = mutableListOf<Engine>()
    private val udalosti = mutableListOf<String>()
    private val hlidky = mutableListOf<() -> Unit>()
    private var odmita = false

    /**
     * nejdou lists the modules whose engine creation throws, with null standing for the default
     * engine; moduly is the list of installed modules.
     */
    private fun predcitac(moduly: List<String> = emptyList(), nejdou: Set<String?> = emptySet()) = Predcitac(
        { naInit, modul ->
            check(modul !in nejdou)
            Engine(naInit, modul).also { enginy += it }
        },
        { null },
        { moduly },
        object : UdalostiHlasu {
            override fun chyba(id: String, stav: StavHlasu) { udalosti += "chyba $id ${stav.kod}" }
            override fun konec(id: String) { udalosti += "konec $id" }
            override fun preruseno(id: String) { udalosti += "preruseno $id" }
            override fun slovo(id: String, od: Int, konecSlova: Int) { udalosti += "slovo $id $od-$konecSlova" }
        },
        { _, blok -> hlidky += blok },
    )

    /**
     * A Predcitac whose first engine has already started successfully.
     */
    private fun pripravene() = predcitac().also { enginy.last().naInit(TextToSpeech.SUCCESS) }

    @Test
    fun chybaHlasuPrevadiStavEnginu() {
        // Passes false, true and the module to chybaHlasu; the lambda returns dostupnost as the
        // language availability.
        fun stav(dostupnost: Int, modul: String? = null) = Predcitac.chybaHlasu(false, true, modul) { dostupnost }
        // The erroring lambdas prove that availability is not asked for in these two cases.
        assertEquals(StavHlasu.CHYBI_MODUL, Predcitac.chybaHlasu(true, false, null) { error("neptá se") })
        assertEquals(StavHlasu.NEVIME, Predcitac.chybaHlasu(false, false, null) { error("neptá se") })
        assertEquals(StavHlasu.OK, stav(TextToSpeech.LANG_COUNTRY_AVAILABLE))
        assertEquals(StavHlasu.CHYBI_JAZYK, stav(TextToSpeech.LANG_NOT_SUPPORTED))
        assertEquals(StavHlasu.CHYBI_DATA, stav(TextToSpeech.LANG_MISSING_DATA, "com.reecedunn.espeak"))
        // Missing data gives chybiData for another module, but nevime for Google TTS.
        assertEquals(StavHlasu.NEVIME, stav(TextToSpeech.LANG_MISSING_DATA, Predcitac.GOOGLE_TTS))
        // A lambda that throws gives nevime.
        assertEquals(StavHlasu.NEVIME, Predcitac.chybaHlasu(false, true, null) { error("engine spadl") })
    }

    @Test
    fun planPripojeniZacinaVychozimAGooglem() {
        // The default engine, null, comes first, then Google TTS, then the other modules once
        // each; x, the default's package, is dropped.
        assertEquals(
            listOf(null, Predcitac.GOOGLE_TTS, "b"),
            Predcitac.planPripojeni("x", listOf("x", "b", Predcitac.GOOGLE_TTS, "b")),
        )
    }

    @Test
    fun dalsiModulKdyzEngineNejdeVytvoritNeboMlci() {
        val predcitac = predcitac(listOf("b", Predcitac.GOOGLE_TTS), nejdou = setOf(null))
        // The default can't be made, Google TTS never answers and the watchdog moves on to b.
        hlidky.last()()
        enginy.last().naInit(TextToSpeech.SUCCESS)
        // The default is missing from enginy because creating it threw.
        assertEquals(listOf(Predcitac.GOOGLE_TTS, "b"), enginy.map { it.modul })
        assertEquals(StavHlasu.OK to "b", predcitac.stav() to predcitac.balicekModulu())
        // A late answer of the abandoned engine changes nothing.
        enginy.first().naInit(TextToSpeech.ERROR)
        assertEquals(StavHlasu.OK, predcitac.stav())
    }

    @Test
    fun dveChybySyntezyPoSobeZnamenajiChybejiciData() {
        val predcitac = pripravene()
        val engine = enginy.single()
        predcitac.rekni("jedna", 1.2f, "a")
        engine.posluchac.chyba("lectileo-1", TextToSpeech.ERROR_SYNTHESIS)
        predcitac.rekni("dvě", 1.2f, "b")
        engine.posluchac.chyba("lectileo-2", TextToSpeech.ERROR_SERVICE)
        // The first synthesis error reports nevime; a second one in a row reports chybiData.
        assertEquals(listOf("chyba a nevime", "chyba b chybiData"), udalosti)
        // Czech is set once, and the rate is sent only when it changes.
        assertEquals(1 to listOf(Predcitac.RYCHLOST, 1.2f), engine.jazyky to engine.rychlosti)
    }

    @Test
    fun odmitnutaPromluvaPripojiEngineJednou() {
        odmita = true
        val predcitac = pripravene()
        predcitac.rekni("text", 1f, "a")
        enginy.last().naInit(TextToSpeech.SUCCESS)
        // The first engine refuses, so Predcitac creates one new engine. That one refuses
        // lectileo-2 too, and the error is reported instead of connecting again.
        assertEquals(2, enginy.size)
        assertEquals(listOf("text=lectileo-2"), enginy.last().promluvy)
        assertEquals(listOf("chyba a nevime"), udalosti)
    }

    @Test
    fun novejsiPozadavekNahradiCekajici() {
        val predcitac = predcitac()
        predcitac.rekni("první", 1f, "a")
        predcitac.rekni("druhý", 1f, "b")
        enginy.single().naInit(TextToSpeech.SUCCESS)
        // Only the second text, submitted before init, is spoken, and the replaced first request
        // reports no event.
        assertEquals(listOf("druhý=lectileo-1"), enginy.single().promluvy)
        assertEquals(emptyList<String>(), udalosti)
    }

    @Test
    fun prerusHlasiKazdeIdJednou() {
        val predcitac = pripravene()
        predcitac.rekni("text", 1f, "a")
        predcitac.prerus()
        predcitac.prerus()
        enginy.single().posluchac.preruseno("lectileo-1")
        // The second prerus and the engine's own preruseno add nothing once a has been reported.
        assertEquals(listOf("preruseno a"), udalosti)
    }

    @Test
    fun udalostiStarehoEnginuSePoPripojeniZahazuji() {
        val predcitac = pripravene()
        val stary = enginy.single()
        predcitac.rekni("text", 1f, "a")
        // Replacing the engine mid-utterance reports a as an error. Later word, end and init
        // events from the old engine are dropped.
        predcitac.zkusZnovu(vzdy = true)
        enginy.last().naInit(TextToSpeech.SUCCESS)
        stary.posluchac.slovo("lectileo-1", 0, 4)
        stary.posluchac.hotovo("lectileo-1")
        stary.naInit(TextToSpeech.ERROR)
        assertEquals(listOf("chyba a nevime"), udalosti)
        assertEquals(StavHlasu.OK, predcitac.stav())
    }
}
