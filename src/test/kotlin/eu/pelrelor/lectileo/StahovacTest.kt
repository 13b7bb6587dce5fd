/*
 * Runs Stahovac against the local update server with three attempts and no delay between them.
 * Progress percentages are collected, and each download waits up to 20 seconds for hotovo or an
 * error message. A partial file lectileo-7.apk.cast in the download folder sets up the resume
 * cases. The server's request count shows how many HTTP requests each case took.
 */
package eu.pelrelor.lectileo

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/** Stahovac's rules against the local update server. */
class StahovacTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The fixed seed makes the 300,000 bytes the same on every run.
     */
    private val apk by lazy { File(tmp.newFolder("server"), "lectileo.apk").apply { writeBytes(Random(1).nextBytes(300_000)) } }
    private val adresar by lazy { tmp.newFolder("aktualizace") }
    /**
     * The partial file of version 7 is expected under this name.
     */
    private val cast by lazy { File(adresar, "lectileo-7.apk.cast") }
    private var server: AktualizacniServer? = null
    private val postup = mutableListOf<Int>()

    private fun server(rozsahy: Boolean = true) = AktualizacniServer(apk.parentFile, rozsahy).also { server = it }

    @After
    fun zastav() { server?.close() }

    /** Downloads [verze] and gives "hotovo" or the error message. */
    private fun stahni(server: AktualizacniServer, verze: VydanaVerze = server.verze(apk)): String {
        val vysledek = LinkedBlockingQueue<String>()
        // Callbacks arrive on another thread, so the queue hands the result over.
        Stahovac(server.zaklad, adresar, pokusu = 3, prodlevaMs = 0).stahni(verze, object : PosluchacStahovani {
            override fun postup(procenta: Int) { postup += procenta }
            override fun hotovo(soubor: File) { vysledek += "hotovo" }
            override fun chyba(zprava: String) { vysledek += zprava }
        })
        // If nothing arrives within 20 seconds, poll returns null and the !! throws.
        return vysledek.poll(20, TimeUnit.SECONDS)!!
    }

    private fun stazeno() = File(adresar, "lectileo-7.apk").readBytes()

    @Test
    fun castSeNavazeRozsahemAOtiskneCela() {
        // 100,000 correct bytes are already on disk, so the first progress after resuming is
        // 100,000 of 300,000, which is 33 percent.
        cast.writeBytes(apk.readBytes().copyOf(100_000))
        val server = server()
        assertEquals("hotovo", stahni(server))
        assertEquals(33, postup.first())
        assertArrayEquals(apk.readBytes(), stazeno())
        // A single request means the range continued the part instead of starting over.
        assertEquals(1, server.pozadavky.get())
    }

    @Test
    fun serverBezRozsahuCastPrepise() {
        // The part holds zeros; without range support the whole file is sent and overwrites them.
        cast.writeBytes(ByteArray(100_000))
        assertEquals("hotovo", stahni(server(rozsahy = false)))
        assertArrayEquals(apk.readBytes(), stazeno())
    }

    @Test
    fun odpoved416ZacinaZnovu() {
        cast.writeBytes(apk.readBytes().copyOf(100_000))
        // The range request gets 416, and a second request downloads the file from the start.
        val server = server().apply { odmitniRozsah = true }
        assertEquals("hotovo", stahni(server))
        assertArrayEquals(apk.readBytes(), stazeno())
        assertEquals(2, server.pozadavky.get())
    }

    @Test
    fun nesediciOtiskNeboVelikostSeNeopakuje() {
        val server = server()
        // A wrong hash fails without a retry, one request only, and removes the part; the wrong
        // size below does the same.
        assertEquals(ZPRAVA_NESEDI, stahni(server, server.verze(apk).copy(sha256 = "0".repeat(64))))
        assertFalse(cast.exists())
        assertEquals(ZPRAVA_NESEDI, stahni(server, server.verze(apk).copy(velikost = apk.length() - 1)))
        assertFalse(cast.exists())
        assertEquals(2, server.pozadavky.get())
    }

    @Test
    fun sitovaChybaSeOpakujeAPakHlasiSit() {
        val server = server()
        // Expecting one byte more than the file holds fails as a network error after all three
        // attempts.
        assertEquals(ZPRAVA_SIT, stahni(server, server.verze(apk).copy(velikost = apk.length() + 1)))
        assertEquals(3, server.pozadavky.get())
    }

    @Test
    fun hotovySouborSeNestahujeZnovu() {
        val server = server()
        assertEquals("hotovo", stahni(server))
        // The second call finds lectileo-7.apk complete and makes no request.
        assertEquals("hotovo", stahni(server))
        assertEquals(1, server.pozadavky.get())
    }
}
