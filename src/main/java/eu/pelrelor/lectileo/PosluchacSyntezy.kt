package eu.pelrelor.lectileo

/**
 * Události syntézy řeči pro jednotlivé promluvy.
 */
interface PosluchacSyntezy {
    /**
     * Every event carries the utterance id, so callbacks for queued utterances can be told apart.
     */
    fun zacatek(id: String)

    /**
     * konecSlova stands in for do, which is a Kotlin keyword.
     */
    fun slovo(id: String, od: Int, konecSlova: Int)

    fun hotovo(id: String)

    fun chyba(id: String, kod: Int)

    fun preruseno(id: String)
}
