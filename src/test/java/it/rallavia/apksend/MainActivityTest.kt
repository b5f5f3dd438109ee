package it.rallavia.apksend

import android.app.AlertDialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** Starts the app: MainActivity launched by Robolectric, as the README's start command runs it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()

    @After
    fun destroy() {
        controller.destroy()
    }

    /**
     * Lists the view and all its descendants depth-first, root first.
     */
    private fun View.tree(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())

    /**
     * Buttons are TextViews too, so their labels are included; texts keep their own newlines,
     * which the assertions rely on.
     */
    private fun screenText() = activity.window.decorView.tree().filterIsInstance<TextView>().joinToString("|") { it.text }

    private fun click(text: String) {
        activity.window.decorView.tree().filterIsInstance<Button>().first { it.text == text }.performClick()
        // Runs any work the click posted to the main looper before the test checks the result.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openAppDialog(search: String): LinearLayout {
        click(activity.getString(R.string.choose_installed_app))
        // The app dialog has exactly one EditText, the search field, and setting its text
        // refilters the list.
        val field = ShadowDialog.getLatestDialog().window!!.decorView.tree().filterIsInstance<EditText>().single()
        field.setText(search)
        // The list is the only view in the ScrollView beside the search field.
        return ((field.parent as ViewGroup).getChildAt(1) as ViewGroup).getChildAt(0) as LinearLayout
    }

    private fun chooseApp(): File {
        val base = File.createTempFile("base", ".apk").apply { writeText("contenuto dell'apk") }
        val app = ApplicationInfo().apply {
            packageName = "it.esempio.meteo"
            nonLocalizedLabel = "Meteo Locale"
            sourceDir = base.path
            // One split makes addApp add two entries that share the package name as packageGroup.
            splitSourceDirs = arrayOf(File.createTempFile("split_config", ".apk").path)
        }
        // Installing it makes the package manager report this app among the installed
        // applications.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = app.packageName; applicationInfo = app })
        // "meteo l" matches "Meteo Locale" ignoring case; clicking the first row closes the dialog
        // and adds the app.
        openAppDialog("meteo l").getChildAt(0).performClick()
        return base
    }

    /** Chooses an app and taps send with the phone on Wi-Fi at 127.0.0.1. */
    private fun send(): File {
        val base = chooseApp()
        // A nonzero Wi-Fi address lets findTvAndSend go on and start the server and discovery.
        val wifi = ShadowWifiInfo.newInstance()
        shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(activity.applicationContext.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        click(activity.getString(R.string.find_tv_send))
        return base
    }

    private fun get(path: String) = request("GET $path HTTP/1.1\r\n\r\n")

    @Test
    fun launchShowsTheScreen() {
        val text = screenText()
        // After launch, the send button, the empty-list text and the receiver hint are all on
        // screen.
        listOf(R.string.find_tv_send, R.string.no_file_selected, R.string.receiver_hint).forEach {
            assertTrue(text.contains(activity.getString(it)))
        }
    }

    @Test
    fun searchedAppIsAddedWithItsSplit() {
        chooseApp()
        assertEquals(listOf("it.esempio.meteo", "it.esempio.meteo"), activity.selectedFiles.map { it.packageGroup })
        assertTrue(screenText().contains("Meteo Locale.apk\nMeteo Locale-split_config"))
        // A filter no label contains leaves the rebuilt list with no rows.
        assertEquals(0, openAppDialog("nessuna app così").childCount)
    }

    @Test
    fun sendServesTheAppsAndNamesTheReceivers() {
        click(activity.getString(R.string.find_tv_send))
        // Tapping send with no app chosen only shows this toast.
        assertEquals(activity.getString(R.string.choose_before_sending), ShadowToast.getTextOfLatestToast())
        val base = send()

        val link = Regex("href=\"([^\"]+)\"").find(get("/"))!!.groupValues[1]
        // The space in the file name is percent-encoded in the link on the home page.
        assertEquals("/download/Meteo%20Locale.apk", link)
        // The body after the headers' blank line is exactly the base APK's content.
        assertTrue(get(link).endsWith("\r\n\r\n" + base.readText()))

        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        val listener = nsd.getDiscoveryListeners("_guruapksend._tcp")!!.single()
        listOf("Cucina" to "127.0.0.10", "Salotto" to "127.0.0.9").forEach { (name, address) ->
            val found = NsdServiceInfo().apply { serviceName = name; serviceType = "_guruapksend._tcp." }
            listener.onServiceFound(found)
            // onServiceFound has registered one resolve listener for this service.
            var resolver = nsd.getResolveListeners(found)!!.single()
            if (name == "Salotto") {
                // An older platform fails a second resolve that comes while the first still runs.
                resolver.onResolveFailed(found, NsdManager.FAILURE_ALREADY_ACTIVE)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                // Idling a second lets the retry run; the new resolve listener is the one that is
                // not the failed one.
                resolver = nsd.getResolveListeners(found)!!.last { it != resolver }
            }
            resolver.onServiceResolved(NsdServiceInfo().apply {
                serviceName = name; host = InetAddress.getByName(address); port = 7000
            })
        }
        // Ten seconds pass the six-second search time, so finishReceiverSearch writes the receiver
        // list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertTrue(screenText().contains("Salotto (127.0.0.9:7000)\nCucina (127.0.0.10:7000)\nSul TV apri http://127.0.0.1:8080/"))
    }

    @Test
    fun failedSearchStartIsShownAndEndsCleanly() {
        send()
        val nsd = shadowOf(activity.getSystemService(NsdManager::class.java))
        // Playing a failed discovery start for the service type, with error code 0.
        nsd.getDiscoveryListeners("_guruapksend._tcp")!!.single().onStartDiscoveryFailed("_guruapksend._tcp", 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screenText().contains(activity.getString(R.string.receiver_search_unavailable)))
        assertEquals(activity.getString(R.string.cannot_search_receiver), ShadowToast.getTextOfLatestToast())
        // The failure path has already released the lock and cleared the field.
        assertNull(activity.multicastLock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The search timer still fires later and marks the search finished.
        assertTrue(activity.receiverSearchFinished)
    }

    @Test
    fun pairingChecksTheCode() {
        // Port 0 picks a free port on the loopback address.
        val device = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            // Accepts exactly two connections, one for each code tried, and answers OK only for
            // 482913.
            repeat(2) { device.accept().use {
                val ok = it.getInputStream().bufferedReader().readLine() == "482913"
                it.getOutputStream().write((if (ok) "OK\n" else "NO\n").toByteArray())
            } }
        }
        listOf("482913" to "TV abbinato", "111111" to "Abbinamento non riuscito: Pairing refused: NO").forEach { (code, expected) ->
            click("Abbina il TV")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val fields = dialog.window!!.decorView.tree().filterIsInstance<EditText>()
            listOf("127.0.0.1", device.localPort.toString(), code).zip(fields).forEach { (value, field) -> field.setText(value) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            // Pairing ends on an IO thread, so the loop polls for up to five seconds, idling the
            // main looper so the posted toast gets shown.
            val deadline = System.currentTimeMillis() + 5_000
            while (ShadowToast.getTextOfLatestToast() != expected && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertEquals(expected, ShadowToast.getTextOfLatestToast())
        }
        device.close()
    }
}
