/*
 * Wraps Android's TextToSpeech as a Synteza: the constructor builds the engine, bound to package
 * balicek when given, and reports init status via naInit. Calls forward straight to the engine
 * with its status codes, and the listener adapter maps utterance callbacks to PosluchacSyntezy,
 * dropping those with a null utterance id.
 */
package eu.pelrelor.lectileo

import android.content.Context
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

import java.util.Locale

/**
 * Syntéza nad systémovým `TextToSpeech`, volitelně s modulem z balíčku `balicek`.
 */
internal class SyntezaAndroid(
    kontext: Context,
    naInit: (Int) -> Unit,
    balicek: String?,
) : Synteza {

    private val tts: TextToSpeech = if (balicek == null) {
        TextToSpeech(kontext) { stav -> naInit(stav) }
    } else {
        // Engine initialization is asynchronous, so the other calls can be relied on only after
        // naInit has reported success.
        TextToSpeech(kontext, TextToSpeech.OnInitListener { stav -> naInit(stav) }, balicek)
    }

    override fun nastavJazyk(lokalita: Locale) = tts.setLanguage(lokalita)

    override fun nastavRychlost(rychlost: Float) = tts.setSpeechRate(rychlost)

    /**
     * QUEUE_FLUSH drops anything queued or playing before speaking, so each call replaces the
     * previous utterance; idPromluvy comes back in the callbacks.
     */
    override fun mluv(text: String, idPromluvy: String) =
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, idPromluvy)

    override fun zastav() = tts.stop()

    override fun vypni() = tts.shutdown()

    override fun vychoziModul(): String = tts.defaultEngine

    override fun dostupnostJazyka(lokalita: Locale) = tts.isLanguageAvailable(lokalita)

    override fun nastavPosluchace(p: PosluchacSyntezy) {
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) {
                utteranceId?.let(p::zacatek)
            }

            override fun onDone(utteranceId: String?) {
                utteranceId?.let(p::hotovo)
            }

            override fun onStop(utteranceId: String?, interrupted: Boolean) {
                utteranceId?.let(p::preruseno)
            }

            @Deprecated("Starší podoba, nové moduly volají onError(id, kód).")
            override fun onError(utteranceId: String?) {
                // Bez kódu se hlásí obecná chyba.
                utteranceId?.let { p.chyba(it, TextToSpeech.ERROR) }
            }

            override fun onError(utteranceId: String?, errorCode: Int) {
                utteranceId?.let { p.chyba(it, errorCode) }
            }

            // Rozsah právě čteného slova v textu.
            override fun onRangeStart(
                utteranceId: String?,
                start: Int,
                end: Int,
                frame: Int,
            ) {
                // Start and end are character offsets into the text passed to mluv for the word
                // about to be spoken; frame is ignored.
                utteranceId?.let { p.slovo(it, start, end) }
            }
        })
    }
}
