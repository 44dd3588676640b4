/*
 * Runs a single Compose screen: a three-column grid of target cards, each with a running time
 * counter, a menu for the background image, and a log panel. Pressing a card either starts a QR
 * scan, asks the camera transport to log out, or moves the current session to another target. The
 * transport reports back through CameraListener callbacks that update the sessions and pending
 * maps on the UI thread. Counters, user numbers and pseudonyms are kept per target URL in
 * SharedPreferences. At startup the activity shows the cached directory at once, then replaces it
 * with a refreshed copy loaded on a background thread.
 */
package ai.sigl.mini

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

private const val SOURCE_VERSION = "0.2.12"
/**
 * This preferences file is separate from the one DirectoryCache uses and holds only the counters,
 * user numbers, pseudonyms and background colour.
 */
private const val PREFS = "sigl-pico-android-v1"
/**
 * Name of the file under filesDir that holds a copy of the picked background image.
 */
private const val BACKGROUND_FILE = "pico-background"

class MainActivity : ComponentActivity(), CameraListener {
    /**
     * Starts with the built-in list and is replaced in onCreate, first from the cache and then
     * from the background refresh.
     */
    private val targets = mutableStateListOf<Target>().apply { addAll(MiniProtocol.fallbackTargets) }
    /**
     * Live sessions keyed by target URL. A successful login in cameraSession removes every other
     * entry, so after a login at most one remains.
     */
    private val sessions = mutableStateMapOf<String, SessionState>()
    /**
     * Targets with a request in flight, which makes their card orange. The uid stays null until
     * the transport reports one, and the rejection and disconnect callbacks use it to match their
     * target.
     */
    private val pending = mutableStateMapOf<String, PendingState>()
    /**
     * Last known counter value for each target, shown whenever there is no live session for it.
     */
    private val savedSeconds = mutableStateMapOf<String, Long>()
    private val userNumbers = mutableStateMapOf<String, Int>()
    private val pseudos = mutableStateMapOf<String, String>()
    private val favicons = mutableStateMapOf<String, ImageBitmap>()
    private val logs = mutableStateListOf<String>()
    /**
     * The card that is currently showing the camera preview, or null.
     */
    private var scannerTarget by mutableStateOf<Target?>(null)
    private var cameraGranted by mutableStateOf(false)
    /**
     * Incremented to invalidate remember(backgroundRevision) in PicoScreen, so the background file
     * is decoded again.
     */
    private var backgroundRevision by mutableIntStateOf(0)
    /**
     * Placeholder only: restoreLocalState overwrites it before the first composition.
     */
    private var backgroundColor by mutableLongStateOf(0xFF28333FL)
    /**
     * Assigned in onCreate before setContent, so UI handlers and onDestroy can use it.
     */
    private lateinit var transport: CameraTransport

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (!granted) {
            // Clears the scan and pending marker that targetPressed set, so the card goes back to
            // its idle colour.
            scannerTarget?.let { pending.remove(it.url) }
            scannerTarget = null
            addLog("Camera permission denied")
        }
    }

    private val backgroundPicker = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@registerForActivityResult
        runCatching {
            // requireNotNull turns a null stream into a failure for onFailure. The picked image is
            // copied over any earlier background file.
            contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input)
                FileOutputStream(File(filesDir, BACKGROUND_FILE)).use { output -> input.copyTo(output) }
            }
        }.onSuccess {
            // The revision changes only after a complete copy, so a failed copy does not trigger a
            // reload.
            backgroundRevision += 1
            addLog("Background updated")
        }.onFailure {
            addLog("Background update failed")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Must run before setContent so that the first frame already has the stored colour and
        // counters.
        restoreLocalState()
        cameraGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        transport = CameraTransport(MiniZkp(this), this)
        // A synchronous, network-free read, so the grid has its real entries before the refresh
        // finishes.
        val startupTargets = DirectoryCache.loadPersisted(this)
        // MiniProtocol.targets is kept equal to the list that is displayed.
        targets.clear(); targets.addAll(startupTargets); MiniProtocol.targets = startupTargets
        startupTargets.forEach { target ->
            DirectoryCache.loadPersistedFavicon(this, target)?.let { favicons[target.url] = it.asImageBitmap() }
        }
        setContent { MaterialTheme { PicoScreen() } }
        // Blocking network work runs here, and the results are applied on the UI thread like every
        // other change to these state collections.
        Thread {
            val loaded = DirectoryCache.load(this)
            val loadedFavicons = loaded.mapNotNull { target ->
                DirectoryCache.loadFavicon(this, target)?.asImageBitmap()?.let { target.url to it }
            }
            runOnUiThread {
                // The targets list is replaced as a whole, but putAll only adds or overwrites
                // favicons and never drops the icon of a site that has left the list.
                targets.clear(); targets.addAll(loaded); favicons.putAll(loadedFavicons); MiniProtocol.targets = loaded
                addLog("Directory loaded · ${loaded.size} servers")
            }
        }.start()
    }

    /**
     * Converts live counters into savedSeconds and writes every target, so the counters survive if
     * the process is killed after the pause.
     */
    override fun onPause() { persistCounters(System.currentTimeMillis()); super.onPause() }
    override fun onDestroy() { transport.stop(); super.onDestroy() }

    /**
     * Transport callbacks may arrive off the main thread, so each one switches to runOnUiThread. A
     * SID that matches no current target is ignored.
     */
    override fun cameraLog(value: String) = runOnUiThread { addLog(value) }
    /**
     * Records the uid of the request so that later rejections and disconnects can tell whether
     * they concern this request.
     */
    override fun cameraPrepared(targetSid: ByteArray, uid: ByteArray) = runOnUiThread {
        find(targetSid)?.also { pending[it.url] = PendingState(uid = uid) }
    }
    override fun cameraAccepted(targetSid: ByteArray, uid: ByteArray) = runOnUiThread {
        find(targetSid)?.also {
            // An ACK does not mark the card pending if a session for it already exists.
            if (sessions[it.url] == null) pending[it.url] = PendingState(uid = uid)
            addLog("ACK · ${it.name}")
        }
    }
    override fun cameraRejected(targetSid: ByteArray, uid: ByteArray?) = runOnUiThread {
        find(targetSid)?.also {
            if (uid != null) {
                val current = pending[it.url]
                // A rejection carrying a uid clears pending only if that uid matches, or if no uid
                // has been recorded yet. For example, a stored uid A and a rejection for uid B
                // leave the marker in place.
                if (current?.uid == null || current.uid.contentEquals(uid)) pending.remove(it.url)
            } else pending.remove(it.url)
            addLog("Request rejected · ${it.name}")
        }
    }
    /**
     * The pending marker has no uid, so only a rejection without a uid or a later login clears it.
     */
    override fun cameraNavigate(targetSid: ByteArray) = runOnUiThread { find(targetSid)?.also { pending[it.url] = PendingState() } }
    override fun cameraSession(targetSid: ByteArray, ack: SessionAck, loggedIn: Boolean) = runOnUiThread {
        val target = find(targetSid) ?: return@runOnUiThread
        // A login ends every other session locally, first freezing its elapsed time into
        // savedSeconds, so only one target counts at a time.
        if (loggedIn) {
            val now = System.currentTimeMillis()
            sessions.filterKeys { it != target.url }.forEach { (url, session) -> savedSeconds[url] = elapsed(session, now) }
            sessions.keys.filterNot { it == target.url }.forEach { sessions.remove(it) }
            pending.keys.filterNot { it == target.url }.forEach { pending.remove(it) }
            // The counter continues from the seconds the server reported, with startedAt set to
            // now.
            sessions[target.url] = SessionState(ack.uid, ack.seconds, now, ack.number, ack.pseudo)
            pending.remove(target.url)
            savedSeconds[target.url] = ack.seconds
            // A zero number or a blank pseudonym keeps the previously remembered value.
            if (ack.number > 0) userNumbers[target.url] = ack.number
            if (ack.pseudo.isNotBlank()) pseudos[target.url] = ack.pseudo
        } else {
            // A logged-out ACK removes the session or pending entry only if its uid matches, but
            // it always records the reported seconds.
            sessions[target.url]?.takeIf { it.uid.contentEquals(ack.uid) }?.let { sessions.remove(target.url) }
            pending[target.url]?.takeIf { it.uid?.contentEquals(ack.uid) == true }?.let { pending.remove(target.url) }
            savedSeconds[target.url] = ack.seconds
        }
        // Writes this target's counter, number and pseudonym to preferences.
        persistTarget(target.url)
    }
    override fun cameraDisconnected(targetSid: ByteArray, uid: ByteArray) = runOnUiThread {
        val target = find(targetSid) ?: return@runOnUiThread
        // A disconnect with a matching uid freezes the elapsed time into savedSeconds before the
        // session is removed.
        sessions[target.url]?.takeIf { it.uid.contentEquals(uid) }?.let {
            savedSeconds[target.url] = elapsed(it, System.currentTimeMillis())
            sessions.remove(target.url)
        }
        pending[target.url]?.takeIf { it.uid?.contentEquals(uid) == true }?.let { pending.remove(target.url) }
        persistTarget(target.url)
    }

    @Composable
    private fun PicoScreen() {
        // Ticks three times per second, so each change of whole second shows up within about a
        // third of a second.
        val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
        var menuExpanded by remember { mutableStateOf(false) }
        var showContact by remember { mutableStateOf(false) }
        // Keyed on Unit, so it runs for as long as PicoScreen stays composed and is cancelled when
        // it leaves.
        LaunchedEffect(Unit) { while (true) { delay(333); now.longValue = System.currentTimeMillis() } }
        // Decoded only when the revision changes. The result is null if there is no file or it
        // does not decode, and then only the plain colour shows.
        val background = remember(backgroundRevision) {
            File(filesDir, BACKGROUND_FILE).takeIf { it.isFile }?.absolutePath?.let(BitmapFactory::decodeFile)?.asImageBitmap()
        }
        // Longest-running counters first; targets without a counter go last.
        val orderedTargets = targets.sortedWith { a, b ->
            (displaySeconds(b.url, now.longValue) ?: -1L).compareTo(displaySeconds(a.url, now.longValue) ?: -1L)
        }

        Box(Modifier.fillMaxSize().background(Color(backgroundColor))) {
            background?.let {
                Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Column(Modifier.fillMaxSize().padding(top = 30.dp)) {
                Row(Modifier.fillMaxWidth().height(42.dp).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "PICO · v$SOURCE_VERSION",
                        Modifier.background(Color.Black.copy(alpha = 0.22f), RoundedCornerShape(7.dp)).padding(6.dp),
                        Color.White.copy(alpha = 0.62f),
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                    Spacer(Modifier.weight(1f))
                    Box {
                        IconButton(onClick = { menuExpanded = true }) { PicoMenuIcon() }
                        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
                            DropdownMenuItem(text = { PickBackgroundLabel() }, onClick = { menuExpanded = false; backgroundPicker.launch("image/*") })
                            // The file is checked on each recomposition, so this item appears only
                            // while a background image exists.
                            if (File(filesDir, BACKGROUND_FILE).isFile) {
                                DropdownMenuItem(text = { RemoveBackgroundLabel() }, onClick = {
                                    menuExpanded = false
                                    File(filesDir, BACKGROUND_FILE).delete()
                                    backgroundRevision += 1
                                })
                            }
                            // Opens the link through whatever app handles ACTION_VIEW.
                            DropdownMenuItem(text = { SpecLabel() }, onClick = { menuExpanded = false; startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/spec.pdf"))) })
                            DropdownMenuItem(text = { ContactLabel() }, onClick = { menuExpanded = false; showContact = true })
                        }
                    }
                }
                // Items are keyed by URL, so cards keep their identity as the order changes every
                // tick.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) { items(orderedTargets, key = { it.url }) { TargetCard(it, now.longValue) } }
                LogPanel()
            }
        }

        if (showContact) {
            AlertDialog(
                onDismissRequest = { showContact = false },
                confirmButton = { DialogConfirm { showContact = false } },
                title = { DialogTitle() },
                text = { DialogText() },
            )
        }
    }

    @Composable
    private fun TargetCard(target: Target, now: Long) {
        // Card colour precedence: a live session gives yellow, a scan or pending request gives
        // orange, and anything else gives blue.
        val session = sessions[target.url]
        val scanning = scannerTarget?.url == target.url
        val pendingState = pending[target.url]
        val cardColor = when {
            session != null -> Color(0xFFFFD84DL)
            scanning || pendingState != null -> Color(0xFFFF8A24L)
            else -> Color(0xFF2674D9L)
        }
        val textColor = if (session != null) Color.Black else Color.White
        val counterColor = when {
            session != null -> Color.Black
            scanning || pendingState != null -> Color.White
            else -> Color(0xFFFFD84DL)
        }
        val interactionSource = remember { MutableInteractionSource() }

        Box(
            Modifier.fillMaxWidth().aspectRatio(1f).clip(RoundedCornerShape(15.dp)).background(cardColor)
                .clickable(interactionSource = interactionSource, indication = null) { targetPressed(target, session) }
        ) {
            // While the permission request is pending, a scanning card shows its normal content in
            // orange.
            if (scanning && cameraGranted) {
                // onQrCode clears the scanner but leaves pending set, so the card stays orange
                // until a transport callback resolves it. An error clears both.
                CameraScanner(
                    Modifier.fillMaxSize(),
                    onQrCode = { qr -> scannerTarget = null; addLog("QR read · ${target.name}"); transport.present(qr, target) },
                    onError = { message -> addLog(message); scannerTarget = null; pending.remove(target.url) },
                )
            } else {
                Column(
                    Modifier.fillMaxSize().padding(5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(target.name, color = textColor, fontSize = 9.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 10.sp, maxLines = 2)
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Falls back to the text icon when there is no favicon bitmap.
                        favicons[target.url]?.let { bitmap ->
                            Image(bitmap, null, Modifier.size(42.dp), contentScale = ContentScale.Fit)
                        } ?: Text(target.icon, fontSize = 34.sp, lineHeight = 36.sp)
                        // Live session values win over remembered ones. A session number of 0 or a
                        // blank pseudonym counts as absent.
                        val number = session?.number?.takeIf { it > 0 } ?: userNumbers[target.url]
                        val pseudo = session?.pseudo?.takeIf { it.isNotBlank() } ?: pseudos[target.url]
                        if (number != null || !pseudo.isNullOrBlank()) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(0.dp)) {
                                if (number != null) {
                                    Box(Modifier.size(17.dp).background(textColor.copy(alpha = 0.9f), CircleShape), contentAlignment = Alignment.Center) {
                                        Text(
                                            number.toString(), color = cardColor, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                                            lineHeight = 9.sp, maxLines = 1, textAlign = TextAlign.Center,
                                            style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                                            modifier = Modifier.fillMaxSize().wrapContentHeight(Alignment.CenterVertically),
                                        )
                                    }
                                }
                                if (!pseudo.isNullOrBlank()) {
                                    Text(
                                        pseudo, color = textColor, fontSize = 7.sp, lineHeight = 8.sp, maxLines = 1,
                                        style = LocalTextStyle.current.copy(platformStyle = PlatformTextStyle(includeFontPadding = false)),
                                    )
                                }
                            }
                        }
                    }
                    // Shows "--:--:--" only when the target has neither a live session nor a saved
                    // counter.
                    Text(
                        displaySeconds(target.url, now)?.let(::format) ?: "--:--:--",
                        color = counterColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
        }
    }

    /**
     * Pressing a card while its scan is open cancels the scan. With a session, the press requests
     * a logout. If another target has a session, that session is navigated here. Otherwise a scan
     * starts.
     */
    private fun targetPressed(target: Target, session: SessionState?) {
        if (scannerTarget?.url == target.url) {
            scannerTarget = null
            pending.remove(target.url)
            addLog("Scan cancelled · ${target.name}")
            return
        }
        if (session != null) {
            addLog("LOGOUT requested · ${target.name}")
            transport.logout(target, session.uid)
            return
        }
        // Any existing session is moved rather than a new scan started. After a login there is at
        // most one session.
        val sourceEntry = sessions.entries.firstOrNull()
        if (sourceEntry != null) {
            val source = targets.firstOrNull { it.url == sourceEntry.key } ?: return
            val sourceSession = sourceEntry.value
            val now = System.currentTimeMillis()
            // The source session is removed before the request, as if it were already closed. If
            // navigate returns false, the same SessionState with its original startedAt goes back,
            // so the counter carries on as though it never stopped.
            savedSeconds[source.url] = elapsed(sourceSession, now)
            sessions.remove(source.url)
            pending[target.url] = PendingState()
            if (!transport.navigate(source, sourceSession.uid, target.sid)) {
                pending.remove(target.url)
                sessions[source.url] = sourceSession
                addLog("NAVIGATE unavailable · ${source.name}")
            }
            return
        }
        scannerTarget = target
        pending[target.url] = PendingState()
        // The scan state is set first. If permission is refused, the launcher callback undoes it.
        if (!cameraGranted) cameraPermission.launch(Manifest.permission.CAMERA)
        addLog("Scan started · ${target.name}")
    }

    @Composable
    private fun LogPanel() {
        val scrollState = rememberScrollState()
        // A fixed 112 dp panel that scrolls, with the newest line at the top.
        Column(
            Modifier.fillMaxWidth().height(112.dp).background(Color.Black.copy(alpha = 0.62f)).verticalScroll(scrollState).padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            Text(
                if (logs.isEmpty()) "No event" else logs.joinToString("\n"),
                color = Color.White.copy(alpha = 0.78f),
                fontSize = 7.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 9.sp,
            )
        }
    }

    private fun restoreLocalState() {
        val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
        // A random colour is chosen only on first run and is written back, so later starts reuse
        // it.
        backgroundColor = prefs.getLong("backgroundColor", randomBackgroundColor()).also {
            prefs.edit().putLong("backgroundColor", it).apply()
        }
        // Only built-in URLs are restored. Directory targets are always drawn from that same list,
        // so they are covered too.
        MiniProtocol.fallbackTargets.forEach { target ->
            if (prefs.contains("seconds:${target.url}")) savedSeconds[target.url] = prefs.getLong("seconds:${target.url}", 0)
            prefs.getInt("number:${target.url}", 0).takeIf { it > 0 }?.let { userNumbers[target.url] = it }
            prefs.getString("pseudo:${target.url}", null)?.takeIf { it.isNotBlank() }?.let { pseudos[target.url] = it }
        }
    }

    private fun persistCounters(now: Long) {
        // Live sessions stay in place. Only their current elapsed time is copied into
        // savedSeconds.
        sessions.forEach { (url, state) -> savedSeconds[url] = elapsed(state, now) }
        targets.forEach { persistTarget(it.url) }
    }

    private fun persistTarget(url: String) {
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().apply {
            // Only values that are present are written. Keys that already exist are never removed
            // here.
            savedSeconds[url]?.let { putLong("seconds:$url", it) }
            userNumbers[url]?.let { putInt("number:$url", it) }
            pseudos[url]?.let { putString("pseudo:$url", it) }
            apply()
        }
    }

    /**
     * Returns the live elapsed time, otherwise the saved value, otherwise null.
     */
    private fun displaySeconds(url: String, now: Long): Long? =
        sessions[url]?.let { elapsed(it, now) } ?: savedSeconds[url]

    /**
     * For example, a base of 100 seconds with startedAt 2,500 ms ago gives 100 + 2 = 102. If the
     * clock moves backwards, the base is returned unchanged.
     */
    private fun elapsed(session: SessionState, now: Long): Long =
        session.baseSeconds + ((now - session.startedAt).coerceAtLeast(0) / 1000)

    /**
     * Compares SIDs by content, because arrays compared with == would match only the same
     * instance.
     */
    private fun find(sid: ByteArray): Target? = targets.firstOrNull { it.sid.contentEquals(sid) }
    /**
     * For example, 3725 gives "01:02:05". Hours do not wrap, so 360000 gives "100:00:00".
     */
    private fun format(seconds: Long): String = "%02d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
    private fun addLog(value: String) {
        // Newest entries are inserted first, and the oldest are trimmed so that at most 200
        // remain.
        logs.add(0, "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}  $value")
        while (logs.size > 200) logs.removeLast()
    }
    private fun randomBackgroundColor(): Long = listOf(
        0xFF263748L, 0xFF3B2C4AL, 0xFF21443FL, 0xFF4B3527L, 0xFF25355AL,
    )[Random.nextInt(5)]
}
