/*
 * Turns an 11-byte scanned marker into a zero-knowledge presentation for one of the targets listed
 * in MiniProtocol.targets, and reports each outcome to a CameraListener. Proofs run on one
 * background thread, then the presentation is POSTed over HTTP while a WebSocket phone link to the
 * same target is opened. Links live in a concurrent map keyed by target URL plus hex uid, and
 * socket callbacks remove an entry only while it still holds their socket. Frames arriving on a
 * link carry login, logout and open messages, and an open message feeds back into present. The
 * logout method marks a key so that the server's logout frame closes the link.
 */
package ai.sigl.mini

import java.io.IOException
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

class CameraTransport(
    private val zkp: MiniZkp,
    private val listener: CameraListener
) {
    /**
     * Carries both the HTTP calls and the WebSockets, so stop can cancel all of them through this
     * one client.
     */
    private val client = OkHttpClient()
    /**
     * Runs proofs one at a time, in submission order, off the caller's thread.
     */
    private val proofExecutor = Executors.newSingleThreadExecutor()
    /**
     * Holds at most one link per key because entries are added only through putIfAbsent.
     */
    private val links = ConcurrentHashMap<String, PhoneLink>()
    /**
     * Keys whose logout was started here; a later 'L' frame for such a key closes its link.
     */
    private val manualLogouts = ConcurrentHashMap.newKeySet<String>()
    private val binary = "application/octet-stream".toMediaType()

    /**
     * Listener callbacks from here may arrive on the proof thread or on OkHttp threads, not on the
     * caller's thread.
     */
    fun present(marker: ByteArray, requestedTarget: Target) {
        // A target counts only if both its sid and its URL match a listed entry.
        val target = trusted(requestedTarget)
        if (target == null) {
            listener.cameraRejected(requestedTarget.sid, null)
            return
        }
        // Rejection here passes a null uid because no presentation exists yet, e.g. for a 10-byte
        // marker.
        if (marker.size != 11) {
            listener.cameraRejected(target.sid, null)
            return
        }
        proofExecutor.execute {
            runCatching {
                // Bytes 0 to 5 of the marker and bytes 6 to 10 are passed as two separate arrays.
                MiniProtocol.gatewayPresentation(
                    zkp,
                    marker.copyOfRange(0, 6),
                    marker.copyOfRange(6, 11),
                    target.sid
                )
            }.onSuccess { presentation ->
                listener.cameraPrepared(target.sid, presentation.uid)
                // Returns at once when a link for this target and uid already exists, so a
                // repeated presentation reuses the open socket.
                connectPhone(target, presentation.uid)
                postPresentation(target, presentation)
            }.onFailure {
                // Any throwable from the proof is reported the same way, with a null uid.
                listener.cameraLog("ZKP proof failed")
                listener.cameraRejected(target.sid, null)
            }
        }
    }

    /**
     * Succeeds only when a link exists for this source and uid; the source is not checked against
     * the target list. It returns false when there is no link or when send refuses the frame.
     */
    fun navigate(
        source: Target,
        uid: ByteArray,
        targetSid: ByteArray
    ): Boolean {
        val link = links[key(source, uid)] ?: return false
        return link.socket.send(ByteString.of(*MiniProtocol.navigate(targetSid)))
            .also { if (it) listener.cameraLog("NAVIGATE → ${name(targetSid)}") }
    }

    fun logout(
        requestedTarget: Target,
        uid: ByteArray
    ) {
        // An unlisted target is ignored without any listener call.
        val target = trusted(requestedTarget) ?: return
        val key = key(target, uid)
        // Marks the logout as user-initiated so the phone link is closed once the server confirms it
        manualLogouts.add(key)
        val request = Request.Builder()
            .url("${target.url}/logout")
            .post(uid.toRequestBody(binary))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                manualLogouts.remove(key)
                listener.cameraLog("LOGOUT failed · ${target.name}")
            }

            override fun onResponse(call: Call, response: Response) {
                // An error status ends no session either, so the mark is cleared as on a failure.
                if (!response.isSuccessful) manualLogouts.remove(key)
                // On success the mark stays until the matching 'L' frame arrives in receive.
                response.use { listener.cameraLog("LOGOUT ${it.code} · ${target.name}") }
            }
        })
    }

    /**
     * Links are cleared right after close is requested, so close callbacks that arrive later find
     * no entry and report no disconnect.
     */
    fun stop() {
        links.values.forEach { it.socket.close(1000, "app stop") }
        links.clear()
        manualLogouts.clear()
        // Interrupts a running proof and drops queued ones; present cannot be used after this.
        proofExecutor.shutdownNow()
        client.dispatcher.cancelAll()
        client.connectionPool.evictAll()
    }

    /**
     * Only 201 Created counts as acceptance. Any other status or an I/O failure rejects, passing
     * the presentation's uid.
     */
    private fun postPresentation(
        target: Target,
        presentation: Presentation
    ) {
        val request = Request.Builder()
            .url("${target.url}/present")
            .post(presentation.bytes.toRequestBody(binary))
            .build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                listener.cameraLog("PRESENT failed · ${target.name}")
                listener.cameraRejected(target.sid, presentation.uid)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    listener.cameraLog("PRESENT ${it.code} · ${target.name}")
                    if (it.code == HttpURLConnection.HTTP_CREATED) {
                        listener.cameraAccepted(target.sid, presentation.uid)
                    } else {
                        listener.cameraRejected(target.sid, presentation.uid)
                    }
                }
            }
        })
    }

    private fun connectPhone(target: Target, uid: ByteArray) {
        val key = key(target, uid)
        // This check and the later putIfAbsent are not atomic; the putIfAbsent result settles the
        // race.
        if (links[key] != null) return
        val wsUrl = target.url
            .replaceFirst("https://", "wss://")
            .replaceFirst("http://", "ws://") + "/phone"
        val request = Request.Builder().url(wsUrl).build()
        // Records an end that the socket callbacks may report before the link is stored below.
        val ended = AtomicBoolean()
        val webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // The raw uid is the first frame sent on every new socket.
                webSocket.send(ByteString.of(*uid))
                listener.cameraLog("WS open · ${target.name}")
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                receive(webSocket, bytes.toByteArray(), target, uid)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ended.set(true)
                removeIfActive(key, webSocket, target, uid)
            }

            override fun onFailure(
                webSocket: WebSocket,
                error: Throwable,
                response: Response?
            ) {
                // Failure logs only when this socket was still the active link; onClosed reports
                // the disconnect without logging.
                ended.set(true)
                if (removeIfActive(key, webSocket, target, uid)) {
                    listener.cameraLog("WS closed · ${target.name}")
                }
            }
        })
        val link = PhoneLink(target, uid.copyOf(), webSocket)
        // When another link won the key, this new socket is closed, and its callbacks then find a
        // different socket and remove nothing.
        val previous = links.putIfAbsent(key, link)
        if (previous != null && previous.socket !== webSocket) {
            webSocket.close(1000, "duplicate")
        }
        // A socket that ended before it was stored found no entry then, so it is dropped here.
        if (previous == null && ended.get() && links.remove(key, link)) {
            listener.cameraDisconnected(target.sid, uid)
        }
    }

    private fun receive(
        webSocket: WebSocket,
        value: ByteArray,
        source: Target,
        linkUid: ByteArray
    ) {
        // Frames are told apart by the first byte and the exact length: 'T' at any non-empty
        // length, 'L' at 13 bytes and 'O' at 18 bytes.
        when {
            // 'T': login notification, acknowledged with 'I'
            value.isNotEmpty() && value[0] == 84.toByte() -> {
                runCatching { MiniProtocol.login(value) }
                    .onSuccess { session ->
                        if (!session.uid.contentEquals(linkUid)) {
                            listener.cameraLog("Invalid LOGIN UID · ${source.name}")
                            // onSuccess is inline, so this return leaves receive, and no
                            // acknowledgement is sent.
                            return
                        }
                        webSocket.send(
                            ByteString.of(73)
                        )
                        listener.cameraSession(source.sid, session, true)
                        listener.cameraLog("LOGIN · ${source.name}")
                    }
                    .onFailure { listener.cameraLog("Invalid LOGIN · ${source.name}") }
            }
            // 'L': logout notification
            value.size == 13 &&
                    value[0] == 76.toByte() -> {
                // Bytes 1 to 4 form the uid; the time comes from MiniProtocol.seconds over the
                // whole frame, and the last two fields are filled with 0 and an empty string.
                val session = SessionAck(
                    value.copyOfRange(1, 5),
                    MiniProtocol.seconds(value),
                    0,
                    ""
                )
                if (!session.uid.contentEquals(linkUid)) {
                    listener.cameraLog("Invalid LOGOUT UID · ${source.name}")
                    return
                }
                listener.cameraSession(source.sid, session, false)
                listener.cameraLog("LOGOUT · ${source.name}")
                val key = key(source, session.uid)
                // A logout started by the server leaves the link open; only keys marked by logout
                // close it.
                if (manualLogouts.remove(key)) {
                    // The entry is removed before closing, so the close callbacks find no entry
                    // and cameraDisconnected is not fired here.
                    links.remove(key)?.socket?.close(1000, "logout")
                }
            }
            // 'O': open request carrying a target sid and a marker
            value.size == 18 &&
                    value[0] == 79.toByte() -> {
                // Layout: byte 0 is the tag, bytes 1 to 6 are the sid and bytes 7 to 17 are the
                // 11-byte marker that present requires.
                val targetSid = value.copyOfRange(1, 7)
                val marker = value.copyOfRange(7, 18)
                // A sid not in the list drops the frame without a log line.
                val target = trusted(targetSid) ?: return
                listener.cameraNavigate(target.sid)
                listener.cameraLog("OPEN · ${target.name}")
                present(marker, target)
            }
            else -> listener.cameraLog("Unknown WS message · ${source.name} · ${value.size} B")
        }
    }

    /**
     * An equal sid with a different URL yields null.
     */
    private fun trusted(requested: Target): Target? =
        MiniProtocol.targets.find {
            it.sid.contentEquals(requested.sid) && it.url == requested.url
        }

    private fun trusted(sid: ByteArray): Target? =
        MiniProtocol.targets.find { it.sid.contentEquals(sid) }

    /**
     * Returns true only when the entry still holds this exact socket and the conditional remove
     * succeeded, so a stale or duplicate socket cannot remove a newer link.
     */
    private fun removeIfActive(
        key: String,
        webSocket: WebSocket,
        target: Target,
        uid: ByteArray
    ): Boolean {
        val active = links[key] ?: return false
        if (active.socket !== webSocket || !links.remove(key, active)) return false
        listener.cameraDisconnected(target.sid, uid)
        return true
    }

    /**
     * The same uid on two targets gives two distinct keys.
     */
    private fun key(target: Target, uid: ByteArray): String =
        "${target.url}#${hex(uid)}"

    private fun name(sid: ByteArray): String =
        trusted(sid)?.name ?: hex(sid)

    private data class PhoneLink(
        val target: Target,
        val uid: ByteArray,
        val socket: WebSocket
    )
}
