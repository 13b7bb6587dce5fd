package eu.pelrelor.lectileo

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

const val ZPRAVA_NESEDI = "Stažený soubor nesedí s tím, co je na serveru. Zkus to znovu."
const val ZPRAVA_SIT = "Stažení se nepovedlo. Zkontroluj připojení a zkus to znovu."
/**
 * Letters, digits, dot, underscore and hyphen only, ending in .apk, so a matching name holds no
 * path separator.
 */
internal val PLATNE_JMENO = Regex("^[A-Za-z0-9._-]+\\.apk$")
/**
 * Exactly 64 lowercase hex digits, the same form hex() produces from a 32-byte SHA-256.
 */
internal val PLATNY_OTISK = Regex("^[0-9a-f]{64}$")

/**
 * Stažení APK s kontrolou SHA-256, navázáním přerušeného přenosu přes HTTP Range
 * a možností stažení zrušit.
 *
 * Práci dělá jedno vlákno, jedno připojení najednou. `zrus` zvedne generaci
 * a okamžitě shodí spojení v běhu. APK vznikne jen z částečného souboru,
 * jehož otisk sedí s tím, co katalog vyhlásil.
 */
class Stahovac(
    private val zaklad: String,
    private val adresar: File,
    private val pokusu: Int = 4,
    private val prodlevaMs: Long = 1_500,
) {
    // One worker thread, so requests run one after another. The thread is a daemon, so it does not
    // keep the process alive.
    private val vlakno = Executors.newSingleThreadExecutor { r ->
        Thread(r, "lectileo-aktualizace").apply { isDaemon = true }
    }

    private val zamek = Any()

    // Bumpuje se při každé nové žádosti i zrušení. Úloha porovnává s číslem
    // své žádosti a umlká, jakmile už nikdo nečeká výsledek.
    private var generace = 0

    // Written by the worker and read by callers of stahni and zrus on other threads.
    @Volatile
    private var spojeni: HttpURLConnection? = null

    /**
     * Stáhne `verze.soubor` relativně k `zaklad`, naváže na uloženou část přes
     * HTTP Range, ověří SHA-256 a po zdárném ověření ji přejmenuje na cílový soubor.
     * Při síťové chybě to zkusí znovu s rostoucí prodlevou; při neplatném otisku
     * částečný soubor odstraní. Postup, výsledek i chyba se hlásí přes `posluchac`
     * na vlákně stahování.
     */
    fun stahni(verze: VydanaVerze, posluchac: PosluchacStahovani) {
        val zivot = synchronized(zamek) { ++generace }
        // Dropping the running connection makes its blocked read fail, so the older task ends and
        // the queued one can start.
        spojeni?.disconnect()
        vlakno.execute {
            val plati = { synchronized(zamek) { generace == zivot } }
            if (!plati()) return@execute
            val vysledek = runCatching {
                stahniTed(verze, plati) { procento ->
                    // Postup zrušené žádosti se už nehlásí.
                    if (plati()) posluchac.postup(procento)
                }
            }
            // Zrušená žádost už nic nehlásí.
            if (!plati()) return@execute
            // Only NeplatnySoubor gets the mismatch message. Every other failure, including a
            // failed rename, is reported as a network error.
            vysledek.fold(
                onSuccess = { posluchac.hotovo(it) },
                onFailure = { chyba ->
                    posluchac.chyba(
                        if (chyba is NeplatnySoubor) ZPRAVA_NESEDI else ZPRAVA_SIT,
                    )
                },
            )
        }
    }

    /**
     * Přeruší všechno čekající i probíhající a dál už neohlašuje žádný průběh ani
     * výsledek.
     */
    fun zrus() {
        synchronized(zamek) { ++generace }
        // A disconnect ends a blocked read with an IOException. The retry loop then sees the
        // bumped generation and throws Zruseno.
        spojeni?.disconnect()
    }

    /**
     * Hotové stažení pro kód verze, nebo `null`, když zatím žádné není.
     */
    fun hotovySoubor(versionCode: Int): File? =
        File(adresar, jmeno(versionCode)).takeIf { it.isFile }

    private fun jmeno(versionCode: Int) = "lectileo-$versionCode.apk"

    private fun stahniTed(
        verze: VydanaVerze,
        plati: () -> Boolean,
        postup: (Int) -> Unit,
    ): File {
        adresar.mkdirs()
        val cil = File(adresar, jmeno(verze.versionCode))
        // Hotové, nedotčené stažení se nestahuje znovu.
        if (cil.length() == verze.velikost && otisk(cil) == verze.sha256) return cil

        val cast = File(adresar, "${cil.name}.cast")
        // Sem patří jen aktuální částečný soubor; ostatní soubory nesmí zůstat.
        adresar.listFiles().orEmpty()
            .filter { it != cast }
            .forEach { it.delete() }
        // Částečný soubor, který není kratší než celý, se zahodí.
        if (cast.exists() && cast.length() >= verze.velikost) cast.delete()

        // Thrown only when pokusu is below 1 and the loop never runs.
        var posledni: IOException = IOException("Stažení se nezačalo")
        for (pokus in 1..pokusu) {
            if (!plati()) throw Zruseno()
            // The wait grows linearly: with 1 500 ms and 4 attempts, the waits are 0, 1 500, 3 000
            // and 4 500 ms.
            if (pokus > 1 && prodlevaMs > 0) Thread.sleep(prodlevaMs * (pokus - 1))
            // Checked again after sleeping, so a request cancelled meanwhile opens no connection.
            if (!plati()) throw Zruseno()
            try {
                stahniCast(verze, cast, plati, postup)
                if (!cast.renameTo(cil)) throw IOException("Soubor nejde přejmenovat")
                return cil
            } catch (neplatny: NeplatnySoubor) {
                // stahniCast už částečný soubor smazal; znovu se nezkouší.
                throw neplatny
            } catch (vyjimka: IOException) {
                // Zruseno is also an IOException and lands here. The check at the top of the next
                // iteration rethrows it.
                posledni = vyjimka
            }
        }
        throw posledni
    }

    private fun stahniCast(
        verze: VydanaVerze,
        cast: File,
        plati: () -> Boolean,
        postup: (Int) -> Unit,
    ) {
        val uzDole = if (cast.exists()) cast.length() else 0L
        // The file name replaces whatever follows the last slash of zaklad, so zaklad needs a
        // trailing slash to keep its final path segment.
        val spoj = (URL(URL(zaklad), verze.soubor).openConnection() as HttpURLConnection)
            .also { spojeni = it }
        try {
            spoj.connectTimeout = 15_000
            spoj.readTimeout = 60_000
            spoj.useCaches = false
            // An uncompressed body keeps byte counts and Range offsets equal to the stored file
            // and to velikost.
            spoj.setRequestProperty("Accept-Encoding", "identity")
            // Range jen navazuje přenos; celý soubor se pak ověří vlastním SHA-256.
            if (uzDole > 0) spoj.setRequestProperty("Range", "bytes=$uzDole-")
            if (!plati()) throw Zruseno()
            // Reading the response code opens the connection, so cancellation is checked just
            // before it.
            val kod = spoj.responseCode
            // 416: rozdělaná část nesedí se souborem na serveru, začne se znovu.
            if (kod == 416) {
                cast.delete()
                throw IOException("Rozdělaná část nesedí se souborem na serveru")
            }
            if (kod !in 200..299) throw IOException("HTTP $kod")
            // Bez 206 posílá server celý soubor, takže se částečný soubor přepíše.
            val obnoveno = kod == HttpURLConnection.HTTP_PARTIAL && uzDole > 0
            if (!obnoveno && uzDole > 0) cast.delete()

            val soucet = MessageDigest.getInstance("SHA-256")
            var uzPrijato = if (obnoveno) {
                // Bytes already on disk are hashed again so the digest covers the whole file. The
                // returned count becomes the starting progress.
                cast.inputStream().use { pridej(it, soucet) }
            } else 0L
            var posledniProcento = procento(uzPrijato, verze)
            // Po navázání se hned ohlásí dosavadní postup.
            if (obnoveno) postup(posledniProcento)

            spoj.inputStream.use { vstup ->
                FileOutputStream(cast, obnoveno).use { vystup ->
                    val vyrovnavaci = ByteArray(64 * 1024)
                    while (true) {
                        val prijato = vstup.read(vyrovnavaci)
                        if (prijato < 0) break
                        // Zrušení se projeví i uprostřed přenosu.
                        if (!plati()) throw Zruseno()
                        vystup.write(vyrovnavaci, 0, prijato)
                        soucet.update(vyrovnavaci, 0, prijato)
                        uzPrijato += prijato
                        val procentoTed = procento(uzPrijato, verze)
                        if (procentoTed != posledniProcento) {
                            posledniProcento = procentoTed
                            postup(procentoTed)
                        }
                    }
                }
            }

            // Předčasný konec přenosu je síťová chyba, další pokus naváže přes Range.
            if (uzPrijato < verze.velikost) {
                throw IOException("Přenos skončil dřív: $uzPrijato z ${verze.velikost}")
            }

            // Extra bytes or a wrong hash make the file unusable, so it is deleted and not
            // retried.
            if (uzPrijato != verze.velikost || hex(soucet.digest()) != verze.sha256) {
                cast.delete()
                throw NeplatnySoubor()
            }
        } finally {
            spoj.disconnect()
            // Cleared so a later zrus has no finished connection to disconnect.
            spojeni = null
        }
    }

    private fun procento(uzPrijato: Long, verze: VydanaVerze) =
        (uzPrijato * 100 / verze.velikost).toInt().coerceIn(0, 100)

    private class Zruseno : IOException("Zrušeno")

    // Not an IOException, so the retry loop's IOException handler never swallows it.
    private class NeplatnySoubor : Exception()

    private companion object {
        fun otisk(soubor: File): String {
            val soucet = MessageDigest.getInstance("SHA-256")
            soubor.inputStream().use { pridej(it, soucet) }
            return hex(soucet.digest())
        }

        fun pridej(vstup: InputStream, soucet: MessageDigest): Long {
            val vyrovnavaci = ByteArray(64 * 1024)
            var uzPrijato = 0L
            while (true) {
                val prijato = vstup.read(vyrovnavaci)
                if (prijato < 0) return uzPrijato
                soucet.update(vyrovnavaci, 0, prijato)
                uzPrijato += prijato
            }
        }

        // Two lowercase hex digits per byte, so 32 bytes give 64 characters.
        fun hex(bajty: ByteArray): String = bajty.joinToString("") { "%02x".format(it) }
    }
}
