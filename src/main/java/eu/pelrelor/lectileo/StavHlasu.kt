package eu.pelrelor.lectileo

/**
 * Stav hlasového čtení; `kod` je jeho textová podoba.
 */
enum class StavHlasu(val kod: String) {
    /** Čtení nahlas může jet. */
    OK("ok"),

    /** Stav zatím nejde zjistit. */
    NEVIME("nevime"),

    /** Chybí modul syntézy řeči. */
    CHYBI_MODUL("chybiModul"),

    /** Zvolený jazyk není k dispozici. */
    CHYBI_JAZYK("chybiJazyk"),

    /** Chybí data hlasu. */
    CHYBI_DATA("chybiData"),
}
