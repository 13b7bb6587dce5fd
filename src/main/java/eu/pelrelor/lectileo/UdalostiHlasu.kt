package eu.pelrelor.lectileo

/**
 * Události hlasu hlášené zpět aplikaci.
 */
interface UdalostiHlasu {
    fun chyba(id: String, stav: StavHlasu)

    fun konec(id: String)

    fun preruseno(id: String)

    /**
     * od and konecSlova delimit the word being read within the spoken text.
     */
    fun slovo(id: String, od: Int, konecSlova: Int)
}
