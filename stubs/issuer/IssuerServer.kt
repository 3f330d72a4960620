// Stand-in for the credential issuer, which can't be had here: both APIs that the app calls
// (NyxApi's POST /device/register and /device/refresh, NyxEngineApi's GET /device/register and
// /device/credential) on the JDK's HTTP server at 127.0.0.1, always answering JSON. Devices and
// their credentials are made on first request and kept, so a device gets the same credential again.
package issuer

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class IssuerServer {
    private val random = SecureRandom()
    private val devices = AtomicInteger()
    /** Device name to the hash it registered with. */
    private val hashes = ConcurrentHashMap<String, String>()
    /** Device name to its credential. */
    private val credentials = ConcurrentHashMap<String, JSONObject>()
    /** NyxEngineApi uid to its credential. */
    private val issued = ConcurrentHashMap<String, JSONObject>()
    /** Base64 of the certificate's DER, the body of the PEM file. */
    private val serverPubKey = File("stubs/issuer/issuer.pem").readText().replace(Regex("-----[A-Z ]+-----|\\s"), "")
    private val serverPubKeyHash = CertificateFactory.getInstance("X.509")
        .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(serverPubKey))).publicKey.encoded
        .let { Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(it)) }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/device/register") { if (it.requestMethod == "GET") issueUid(it) else register(it) }
        createContext("/device/refresh", ::refresh)
        createContext("/device/credential", ::credential)
        start()
    }

    fun url() = "http://127.0.0.1:${server.address.port}"

    fun stop() = server.stop(0)

    private fun register(exchange: HttpExchange) {
        val request = body(exchange)
        val hash = request.optString("hash")
        if (request.optString("pubKey").isEmpty() || hash.isEmpty()) {
            return answer(exchange, 400, JSONObject().put("error", "pubKey and hash are required"))
        }
        val name = "device-${devices.incrementAndGet()}"
        hashes[name] = hash
        answer(exchange, 200, JSONObject().put("serverPubKey", serverPubKey).put("serverPubKeyHash", serverPubKeyHash).put("name", name))
    }

    private fun refresh(exchange: HttpExchange) {
        val request = body(exchange)
        val name = request.optString("name")
        if (hashes[name] == null || hashes[name] != request.optString("hash")) {
            return answer(exchange, 404, JSONObject().put("error", "device not registered"))
        }
        answer(exchange, 200, credentials.getOrPut(name) {
            JSONObject().put("deviceId", hex(8)).put("payloads", JSONObject()
                .put("access", payload("card:${100000 + random.nextInt(900000)}"))
                .put("keyset", payload("keyset:${hex(4)}")))
        })
    }

    private fun issueUid(exchange: HttpExchange) {
        val uid = hex(8)
        issued[uid] = JSONObject().put("kmd", hex(16)).put("cp", hex(32)).put("badgeid", "${10000 + random.nextInt(90000)}")
        answer(exchange, 200, JSONObject().put("uid", uid))
    }

    private fun credential(exchange: HttpExchange) {
        val uid = exchange.requestURI.query.orEmpty().split("&").firstOrNull { it.startsWith("uid=") }?.substring(4)
        val credential = issued[uid.orEmpty()]
        if (credential == null) {
            answer(exchange, 404, JSONObject().put("error", "uid not issued"))
        } else {
            answer(exchange, 200, credential)
        }
    }

    private fun payload(meta: String) = JSONObject().put("kmd", hex(16)).put("cp", hex(32)).put("meta", JSONArray().put(meta))

    private fun hex(length: Int) = ByteArray(length).also { random.nextBytes(it) }.joinToString("") { "%02X".format(it) }

    private fun body(exchange: HttpExchange) = try {
        JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
    } catch (e: Exception) {
        JSONObject()
    }

    private fun answer(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
