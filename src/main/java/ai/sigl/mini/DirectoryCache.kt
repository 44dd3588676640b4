/*
 * Resolves the list of sites to show and their favicons, preferring a fresh HTTP download and
 * falling back to a Base64 copy kept in SharedPreferences. The directory payload can only select
 * entries from MiniProtocol.fallbackTargets, so it can reorder or shorten that list but never add
 * a site. loadPersisted never touches the network and suits startup. load, loadFavicon and URL.get
 * block on network I/O, and Android rejects network calls on the main thread, so callers run them
 * on a worker thread.
 */
package ai.sigl.mini

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL

object DirectoryCache {
    private const val PREFS = "sigl-directory-v2"
    private const val PAYLOAD = "payload"
    private const val DIRECTORY = "https://pico1.directory.example/api/sites"

    fun loadPersisted(context: Context): List<Target> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val encoded = preferences.getString(PAYLOAD, null)
        // Base64.decode throws on malformed text; runCatching turns a corrupt stored value into
        // null, which is handled the same as a missing one.
        val payload = encoded?.let { runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull() }
        // An empty result, whether from no payload, a bad header or no matching entries, becomes
        // the full built-in list, so callers never get an empty list.
        return payload?.let(::decode).orEmpty().ifEmpty { MiniProtocol.fallbackTargets }
    }

    fun load(context: Context): List<Target> {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Any failure, such as a timeout, an I/O error or the non-200 check in get, yields null,
        // and the stored copy is used instead.
        val fresh = runCatching { URL(DIRECTORY).get() }.getOrNull()
        // Only a successful download replaces the stored payload. The bytes are stored before
        // decode has checked their format.
        if (fresh != null) {
            preferences.edit()
                .putString(PAYLOAD, Base64.encodeToString(fresh, Base64.NO_WRAP))
                .apply()
        }
        val payload = fresh ?: preferences.getString(PAYLOAD, null)?.let {
            runCatching { Base64.decode(it, Base64.NO_WRAP) }.getOrNull()
        }
        return payload?.let(::decode).orEmpty().ifEmpty { MiniProtocol.fallbackTargets }
    }

    fun loadPersistedFavicon(context: Context, target: Target): Bitmap? {
        val favicon = target.faviconUrl ?: return null
        val encoded = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("favicon:$favicon", null)
            ?: return null
        val bytes = runCatching { Base64.decode(encoded, Base64.NO_WRAP) }.getOrNull() ?: return null
        // decodeByteArray returns null when the stored bytes are not an image, so the caller sees
        // the same result as a cache miss.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    }

    fun loadFavicon(context: Context, target: Target): Bitmap? {
        // A stored favicon that decodes is returned without any network request.
        loadPersistedFavicon(context, target)?.let { return it }
        val favicon = target.faviconUrl ?: return null
        val fresh = runCatching { URL(favicon).get() }.getOrNull() ?: return null
        // Downloaded bytes are written to the cache only after they decode as a bitmap, so an
        // unusable response is fetched again on a later call.
        val bitmap = BitmapFactory.decodeByteArray(fresh, 0, fresh.size) ?: return null
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("favicon:${target.faviconUrl}", Base64.encodeToString(fresh, Base64.NO_WRAP))
            .apply()
        return bitmap
    }

    // Payload: 'S', entry count, then per entry a catalogue index and a 6-byte SID.
    // Entries only select built-in targets; unknown indexes or mismatched SIDs are dropped.
    private fun decode(payload: ByteArray): List<Target> {
        if (payload.size < 2 || payload[0].toInt() != 0x53) return emptyList()
        val count = payload[1].toInt() and 255
        // Each entry takes 7 bytes after the 2-byte header. For example, a count of 2 requires
        // exactly 16 bytes, and any other length rejects the whole payload.
        if (payload.size != count * 7 + 2) return emptyList()
        return (0 until count).mapNotNull { index ->
            val offset = 2 + index * 7
            val catalogIndex = payload[offset].toInt() and 255
            val sid = payload.copyOfRange(offset + 1, offset + 7)
            // An entry with index 3 is kept only if the fourth built-in target's SID equals the
            // entry's 6 bytes. An index past the end of the list gives null from getOrNull, and
            // that entry is dropped.
            MiniProtocol.fallbackTargets.getOrNull(catalogIndex)?.takeIf { it.sid.contentEquals(sid) }
        }
    }

    /**
     * Performs a blocking GET with 2.5-second connect and read timeouts and no HTTP caching,
     * returning the body or throwing.
     */
    private fun URL.get(): ByteArray {
        val connection = openConnection() as HttpURLConnection
        connection.connectTimeout = 2500
        connection.readTimeout = 2500
        connection.useCaches = false
        try {
            val response = connection.inputStream.use { it.readBytes() }
            // check throws IllegalStateException for any status other than 200, and the callers'
            // runCatching turns that into null.
            check(connection.responseCode == 200)
            return response
        } finally {
            // Runs on both the success path and the throwing path, so the connection is released
            // either way.
            connection.disconnect()
        }
    }
}
