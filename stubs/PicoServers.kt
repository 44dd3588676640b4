/*
 * A stand-in for the eight pico servers (https://pico1.directory.example … pico8), a sign-in
 * service that can't be reached here. One MockWebServer on 127.0.0.1:443 serves all eight names
 * and tells them apart by the request's host; stubs/hosts points the names at this machine and
 * trust() makes the JVM trust its certificate. It follows the wire formats of MiniProtocol and
 * DirectoryCache, and checks presentations with MiniZkp's equations.
 */
package ai.sigl.mini.stubs

import ai.sigl.mini.MiniProtocol
import ai.sigl.mini.MiniZkp
import ai.sigl.mini.Target
import ai.sigl.mini.hex
import java.io.File
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.junit.rules.ExternalResource

/** Serves the eight targets while a test runs; the directory lists those at [listed] catalogue indexes. */
class PicoServers(private val listed: List<Int> = MiniProtocol.fallbackTargets.indices.toList()) : ExternalResource() {
    private class User(val number: Int) {
        var seconds = 0L
        var startedAt = 0L
        var awaitingLogin = false
    }

    private val server = MockWebServer()
    private val users = HashMap<String, User>()
    private val links = HashMap<String, WebSocket>()
    /** How many phone links have ended. */
    val closedLinks = AtomicInteger()

    override fun before() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(trust()).build().sslSocketFactory(), false)
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = respond(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 443)
    }

    override fun after() = stop()

    /** Closes every link with the server's sockets. */
    fun stop() = server.shutdown()

    private fun respond(request: RecordedRequest): MockResponse {
        val site = MiniProtocol.fallbackTargets.firstOrNull { it.url == "https://${request.getHeader("Host")}" }
            ?: return MockResponse().setResponseCode(404)
        val body = request.body.readByteArray()
        return when ("${request.method} ${request.path}") {
            "GET /api/sites" -> MockResponse().setBody(Buffer().write(directory()))
            "GET /favicon.png" -> MockResponse().setBody(Buffer().write(File("stubs/favicon.png").readBytes()))
            "POST /present" -> MockResponse().setResponseCode(if (present(site, body)) 201 else 400)
            "POST /logout" -> MockResponse().setResponseCode(if (logout(site, body)) 200 else 404)
            "GET /phone" -> MockResponse().withWebSocketUpgrade(PhoneLink(site))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun directory(): ByteArray =
        byteArrayOf(0x53, listed.size.toByte()) + listed.flatMap { listOf(it.toByte()) + MiniProtocol.fallbackTargets[it].sid.toList() }

    /** Accepts a presentation whose tag follows its rule and whose proof holds for this site. */
    @Synchronized
    private fun present(site: Target, message: ByteArray): Boolean {
        if (message.size != 113) return false
        val did = message.copyOfRange(6, 11)
        val uid = message.copyOfRange(11, 15)
        val proof = message.copyOfRange(15, 113)
        val tag = MessageDigest.getInstance("SHA-256")
            .digest("SIGL-MINI-UID-1".encodeToByteArray() + site.sid + proof.copyOfRange(0, 33)).copyOfRange(0, 4)
        if (!tag.contentEquals(uid) || !proofHolds(site.sid, did, proof)) return false
        val key = key(site, uid)
        val user = users.getOrPut(key) { User(users.keys.count { it.startsWith(site.url) } + 1) }
        stopCounting(user)
        user.awaitingLogin = true
        links[key]?.let { login(it, uid, user) }
        return true
    }

    private fun login(link: WebSocket, uid: ByteArray, user: User) {
        val pseudo = "user${user.number}".encodeToByteArray()
        val frame = ByteBuffer.allocate(16 + pseudo.size).put(0x54).put(uid).putLong(user.seconds)
            .putShort(user.number.toShort()).put(pseudo.size.toByte()).put(pseudo)
        link.send(frame.array().toByteString())
        user.awaitingLogin = false
    }

    @Synchronized
    private fun logout(site: Target, uid: ByteArray): Boolean {
        val user = users[key(site, uid)] ?: return false
        stopCounting(user)
        val frame = ByteBuffer.allocate(13).put(0x4c).put(uid).putLong(user.seconds)
        links[key(site, uid)]?.send(frame.array().toByteString())
        return true
    }

    /** Adds a running session's seconds to the user's total. */
    private fun stopCounting(user: User) {
        if (user.startedAt > 0) user.seconds += (System.currentTimeMillis() - user.startedAt) / 1000
        user.startedAt = 0
    }

    private fun key(site: Target, uid: ByteArray) = "${site.url}#${hex(uid)}"

    /** The first frame names the uid; then 'I' starts its counter and NAVIGATE is answered with OPEN. */
    private inner class PhoneLink(private val site: Target) : WebSocketListener() {
        private var key: String? = null

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(this@PicoServers) { receive(webSocket, bytes.toByteArray()) }
        }

        private fun receive(webSocket: WebSocket, value: ByteArray) {
            val key = key
            if (key == null) {
                val uidKey = key(site, value).also { this.key = it }
                links[uidKey] = webSocket
                users[uidKey]?.takeIf { it.awaitingLogin }?.let { login(webSocket, value, it) }
            } else if (value.contentEquals(byteArrayOf(0x49))) {
                users[key]?.startedAt = System.currentTimeMillis()
            } else if (value.size == 7 && value[0].toInt() == 1) {
                val marker = site.sid + ByteArray(5).also { SecureRandom().nextBytes(it) }
                webSocket.send((byteArrayOf(0x4f) + value.copyOfRange(1, 7) + marker).toByteString())
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            ended()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = ended()

        /** Counts the link once, whether it was closed or dropped. */
        private fun ended() {
            synchronized(this@PicoServers) { links.remove(key) }?.let { closedLinks.incrementAndGet() }
        }
    }

    companion object {
        /** Checks s·H = R + c·P for a 98-byte proof P ‖ R ‖ s. */
        fun proofHolds(targetSid: ByteArray, did: ByteArray, proof: ByteArray): Boolean = runCatching {
            val pseudonym = proof.copyOfRange(0, 33)
            val commitment = proof.copyOfRange(33, 66)
            val base = MiniZkp.basePoint(targetSid)
            val c = MiniZkp.challenge(targetSid, did, pseudonym, commitment)
            val curve = MiniZkp.curve.curve
            base.multiply(BigInteger(1, proof.copyOfRange(66, 98))) ==
                curve.decodePoint(commitment).add(curve.decodePoint(pseudonym).multiply(c))
        }.getOrDefault(false)

        /**
         * The certificate for *.directory.example, made once per JVM and put in the trust store
         * before the first TLS use (the JVM caches its default SSLContext).
         */
        @Synchronized
        fun trust(): HeldCertificate {
            System.getProperty("pico.certificate")?.let { return HeldCertificate.decode(it) }
            val held = HeldCertificate.Builder().commonName("*.directory.example")
                .addSubjectAlternativeName("*.directory.example").build()
            val store = File("target/pico-trust.p12")
            FileOutputStream(store).use {
                KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("pico", held.certificate) }
                    .store(it, "changeit".toCharArray())
            }
            System.setProperty("javax.net.ssl.trustStore", store.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("pico.certificate", held.certificatePem() + held.privateKeyPkcs8Pem())
            return held
        }
    }
}
