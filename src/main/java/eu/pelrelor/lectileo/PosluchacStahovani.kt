/*
 * Reports a download's percent progress, its finished file, or an error message.
 */
package eu.pelrelor.lectileo

import java.io.File

/** Průběh stahování souboru. */
interface PosluchacStahovani {
    fun postup(procenta: Int)

    fun hotovo(soubor: File)

    fun chyba(zprava: String)
}
