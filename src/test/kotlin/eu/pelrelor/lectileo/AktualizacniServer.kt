/*
 * Serves a folder as static files with Jetty on a random loopback port. The file handler is
 * wrapped so that each request is counted, optionally held on a latch, and optionally refused once
 * with 416. zaklad is read after construction, because only a started server has a bound port.
 * verze builds a file's catalog entry, and close stops Jetty.
 */
package eu.pelrelor.lectileo

import org.eclipse.jetty.server.Handler
import org.eclipse.jetty.server.Request
import org.eclipse.jetty.server.Response
import org.eclipse.jetty.server.Server
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.handler.ResourceHandler
import org.eclipse.jetty.util.Callback
import org.eclipse.jetty.util.resource.ResourceFactory
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** The update server of the tests: Jetty's static file server on 127.0.0.1 over [slozka]. */
class AktualizacniServer(slozka: File, rozsahy: Boolean = true) : AutoCloseable {
    /**
     * Incremented before any wait or refusal, so held and refused requests are counted too.
     */
    val pozadavky = AtomicInteger()

    /** Answers the next request with 416. */
    @Volatile var odmitniRozsah = false

    /** While set, requests wait for it. */
    @Volatile var brana: CountDownLatch? = null

    /**
     * Port 0 lets the system pick a free port.
     */
    private val jetty = Server(InetSocketAddress("127.0.0.1", 0))

    init {
        val soubory = ResourceHandler().apply {
            baseResource = ResourceFactory.of(jetty).newResource(slozka.toPath())
            // When rozsahy is false, the handler ignores Range headers and sends the whole file.
            isAcceptRanges = rozsahy
        }
        jetty.handler = object : Handler.Wrapper(soubory) {
            override fun handle(request: Request, response: Response, callback: Callback): Boolean {
                pozadavky.incrementAndGet()
                // Blocks the Jetty thread until the latch opens; nothing is blocked while brana is
                // null.
                brana?.await()
                if (!odmitniRozsah) return super.handle(request, response, callback)
                // Cleared before the 416 is written, so only one request is refused.
                odmitniRozsah = false
                Response.writeError(request, response, callback, 416)
                return true
            }
        }
        jetty.start()
    }

    /**
     * The first connector's bound port, known only after start in init.
     */
    val zaklad get() = "http://127.0.0.1:${(jetty.connectors[0] as ServerConnector).localPort}/"

    /** What the catalog says of [soubor]: its name, size and SHA-256. */
    fun verze(soubor: File) = VydanaVerze(
        7, "1.7", soubor.name, soubor.length(),
        MessageDigest.getInstance("SHA-256").digest(soubor.readBytes()).joinToString("") { "%02x".format(it) },
    )

    override fun close() = jetty.stop()
}
