/*
 * Picks installed apps, serves their APK files over HTTP from the phone, and searches the Wi-Fi
 * network by DNS-SD for receivers that will fetch them. Choosing an app appends entries to
 * selectedFiles. The send button serves a copy of that list through a new ApkHttpServer, takes a
 * multicast lock and starts NSD discovery. Receivers resolved during the search end up in
 * receiverTargets. When a main-looper timer fires, or a late result arrives, finishReceiverSearch
 * stops discovery, releases the lock and writes the receivers and the download address to the
 * status line. A separate dialog sends a host, port and code for wireless-debugging pairing on an
 * IO coroutine and reports the outcome as a toast.
 */
package it.rallavia.apksend

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.Formatter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    /**
     * Held only while a search runs; finishReceiverSearch releases it and sets it back to null.
     */
    var multicastLock: WifiManager.MulticastLock? = null
    /**
     * Copy-on-write because finishReceiverSearch can read it on one thread while NSD results
     * arrive on another.
     */
    val receiverTargets = CopyOnWriteArrayList<NsdServiceInfo>()
    /**
     * False from the start of a search until finishReceiverSearch first runs; volatile so a write
     * made on one thread is seen by others.
     */
    @Volatile var receiverSearchFinished = false
    val selectedFiles = mutableListOf<OutgoingFile>()
    private val handler = Handler(Looper.getMainLooper())
    private val nsd by lazy { getSystemService(NSD_SERVICE) as NsdManager }
    private var discoveryListener: ReceiverDiscoveryListener? = null
    private var server: ApkHttpServer? = null
    /**
     * Empty until the first send; every search result text includes it.
     */
    private var downloadUrl = ""
    private lateinit var filesText: TextView
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        filesText = TextView(this)
        status = TextView(this).apply { setText(R.string.receiver_hint) }
        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 32, 32, 32)
            addView(button(getString(R.string.choose_installed_app)) { chooseInstalledApp() })
            addView(button(getString(R.string.find_tv_send)) { findTvAndSend() })
            addView(button("Abbina il TV") { showPairDialog() })
            addView(TextView(this@MainActivity).apply { setText(R.string.selected_apps) })
            addView(filesText)
            addView(status)
        }
        setContentView(ScrollView(this).apply { addView(column) })
        // Sets the empty-list text before any app is chosen.
        showSelectedFiles()
    }

    override fun onDestroy() {
        server?.close()
        super.onDestroy()
    }

    private fun button(text: String, onClick: () -> Unit) =
        Button(this).apply { this.text = text; setOnClickListener { onClick() } }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * Touches a view, so callers on other threads go through runOnUiThread, as
     * finishReceiverSearch does.
     */
    fun updateTransferUi(text: String) {
        status.text = text
    }

    private fun showSelectedFiles() {
        filesText.text = if (selectedFiles.isEmpty()) getString(R.string.no_file_selected)
            else selectedFiles.joinToString("\n") { it.displayName }
    }

    private fun chooseInstalledApp() {
        val pm = packageManager
        // Loads each label once, so the sort below does not call loadLabel again on every
        // comparison.
        val labels = pm.getInstalledApplications(0).associateWith { it.loadLabel(pm).toString() }
        // Orders by label ignoring case, so "alpha" sorts before "Beta".
        val choices = labels.keys.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { labels.getValue(it) })
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val search = EditText(this).apply { setHint(R.string.search_app_hint) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(search)
            addView(ScrollView(this@MainActivity).apply { addView(layout) })
        }
        val dialog = AlertDialog.Builder(this).setTitle(R.string.installed_apps).setView(content)
            .setNegativeButton(R.string.close, null).create()
        // The watcher gets the same layout, list and dialog, so typing rebuilds the rows just as
        // the call below does.
        search.addTextChangedListener(InstalledAppsFilterWatcher(layout, choices, this, pm, dialog))
        // An empty filter lists every app, because every label contains the empty string.
        populateInstalledApps(layout, choices, this, pm, dialog, "")
        dialog.show()
    }

    /**
     * The base APK keeps the app's label as its name. Each split of an app split into several APKs
     * is added too, and all of that app's entries share its package name as packageGroup.
     */
    private fun addApp(info: ApplicationInfo) {
        val label = info.loadLabel(packageManager).toString()
        // splitSourceDirs is null for an app shipped as one APK, and orEmpty turns that into an
        // empty array.
        val splits = info.splitSourceDirs.orEmpty()
        val group = if (splits.isEmpty()) null else info.packageName
        selectedFiles += OutgoingFile("$label.apk", File(info.sourceDir), APK_TYPE, group)
        // A split file split_config.apk of Meteo Locale is named Meteo Locale-split_config.apk.
        splits.forEach { selectedFiles += OutgoingFile("$label-${File(it).name}", File(it), APK_TYPE, group) }
        // The count includes the base APK, so one split gives 2.
        toast(if (group == null) getString(R.string.apk_added, label)
            else getString(R.string.app_added_split, label, splits.size + 1))
        showSelectedFiles()
    }

    private fun findTvAndSend() {
        // With nothing to serve, no server or search is started.
        if (selectedFiles.isEmpty()) return toast(getString(R.string.choose_before_sending))
        val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
        @Suppress("DEPRECATION")
        val ip = wifi.connectionInfo?.ipAddress ?: 0
        // An address of 0 means there is no Wi-Fi connection info, so the receiver would have no
        // address to download from.
        if (ip == 0) return toast(getString(R.string.network_required))
        @Suppress("DEPRECATION")
        downloadUrl = "http://${Formatter.formatIpAddress(ip)}:8080/"
        // Closing first keeps the earlier server from holding port 8080 when the new one starts.
        server?.close()
        // toList serves a copy, so apps added after this tap are only served on the next send.
        server = ApkHttpServer(selectedFiles.toList()).also { it.start() }
        // A search still running from an earlier tap is ended before the new one starts.
        handler.removeCallbacksAndMessages(null)
        // Ending it also writes a result text, which the searching message below then replaces.
        if (discoveryListener != null) finishReceiverSearch()
        // Cleared so receivers from an earlier search are not listed again.
        receiverTargets.clear()
        receiverSearchFinished = false
        // Without this lock Wi-Fi may drop the multicast packets that DNS-SD discovery depends on.
        multicastLock = wifi.createMulticastLock("apksend").apply { acquire() }
        discoveryListener = ReceiverDiscoveryListener(nsd, this)
            .also { nsd.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, it) }
        updateTransferUi(getString(R.string.searching_receiver))
        // Ends the search after SEARCH_MILLIS, 6 seconds, unless a later tap removes this callback
        // first.
        handler.postDelayed({ finishReceiverSearch() }, SEARCH_MILLIS)
    }

    /**
     * Runs on the main looper when the search time is over, and on the NSD thread for each late
     * result. Discovery and the multicast lock are given up only on the first call.
     */
    @Synchronized
    fun finishReceiverSearch() {
        receiverSearchFinished = true
        // Stopping can throw, for example when discovery never started; runCatching keeps that
        // from ending the call.
        discoveryListener?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        discoveryListener = null
        runCatching { multicastLock?.takeIf { it.isHeld }?.release() }
        multicastLock = null
        @Suppress("DEPRECATION")
        val found = receiverTargets.sortedWith(compareBy(MainActivityAdbSortComparator()) { it.host.hostAddress })
            .joinToString("\n") { "${it.serviceName} (${it.host.hostAddress}:${it.port})" }
        // Even with no receivers, the text still carries downloadUrl.
        val text = if (found.isEmpty()) getString(R.string.receiver_not_found, downloadUrl)
            else getString(R.string.transfer_waiting_receiver, found, downloadUrl)
        // Late results call this off the main thread, so the view update is posted to it.
        runOnUiThread { updateTransferUi(text) }
    }

    private fun showPairDialog() {
        // Three fields in this order; pair destructures their trimmed texts as host, port and
        // code.
        val fields = listOf("Indirizzo del TV", "Porta di abbinamento", "Codice di abbinamento")
            .map { EditText(this).apply { hint = it } }
        AlertDialog.Builder(this).setTitle("Abbina il debug wireless del TV")
            .setView(LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; fields.forEach(::addView) })
            .setPositiveButton("Abbina") { _, _ -> pair(fields.map { it.text.toString().trim() }) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    private fun pair(values: List<String>) {
        val (host, port, code) = values
        // Pairing does network I/O, so it runs on the IO dispatcher and not on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            // A port that is not a number fails here like a refused pairing.
            val failure = runCatching { pairDevice(host, port.toInt(), code) }.exceptionOrNull()
            runOnUiThread {
                // A refused code gives, e.g., "Abbinamento non riuscito: Pairing refused: NO", as
                // the tests expect.
                toast(if (failure == null) "TV abbinato" else "Abbinamento non riuscito: ${failure.message}")
            }
        }
    }

    companion object {
        /**
         * MIME type given to every APK entry.
         */
        private const val APK_TYPE = "application/vnd.android.package-archive"
        /**
         * Service type passed to discoverServices; only receivers advertising it are found.
         */
        private const val SERVICE_TYPE = "_guruapksend._tcp"
        private const val SEARCH_MILLIS = 6_000L

        /**
         * Rebuilds the list with the choices whose label contains filter, ignoring case. Tapping
         * one closes the dialog and adds that app.
         */
        fun populateInstalledApps(layout: LinearLayout, choices: List<ApplicationInfo>, activity: MainActivity, pm: PackageManager, dialog: Dialog, filter: String) {
            layout.removeAllViews()
            for (info in choices) {
                val label = info.loadLabel(pm)
                // contains with ignoreCase true, so the filter "meteo l" matches "Meteo Locale".
                if (!label.contains(filter, true)) continue
                layout.addView(TextView(activity).apply {
                    text = label
                    setPadding(24, 24, 24, 24)
                    // addApp is private, but companion code may call the class's private members.
                    setOnClickListener { dialog.dismiss(); activity.addApp(info) }
                })
            }
        }
    }
}
