/*
 * Declares the speech-synthesis operations the app uses; most return the platform's integer status
 * codes, and SyntezaAndroid implements them over TextToSpeech.
 */
package eu.pelrelor.lectileo

import java.util.Locale

/**
 * Rozhraní nad syntézou řeči.
 */
interface Synteza {
    fun nastavPosluchace(p: PosluchacSyntezy)

    fun dostupnostJazyka(lokalita: Locale): Int

    fun nastavJazyk(lokalita: Locale): Int

    fun nastavRychlost(rychlost: Float): Int

    fun mluv(text: String, idPromluvy: String): Int

    fun zastav(): Int

    fun vypni()

    fun vychoziModul(): String
}
