/*
 * Holds a released build's version code, name, file name, size and sha256 string, and validates
 * them.
 */
package eu.pelrelor.lectileo

data class VydanaVerze(
    val versionCode: Int,
    val versionName: String,
    val soubor: String,
    val velikost: Long,
    val sha256: String
) {
    /**
     * True only if both numbers are positive and the file name and sha256 each match their pattern
     * in full.
     */
    fun jePlatna(): Boolean =
        versionCode > 0 &&
            velikost > 0 &&
            soubor.matches(PLATNE_JMENO) &&
            sha256.matches(PLATNY_OTISK)
}
