/*
 * Handles service discovery for receivers. Found services whose type contains "guruapksend" are
 * resolved, and each one with a host is added to activity.receiverTargets unless its service name
 * is already there. After each resolve, finishReceiverSearch() is called if the activity's search
 * has already finished. If discovery cannot start, the multicast lock is released and the UI
 * reports that searching is unavailable.
 */
package it.rallavia.apksend

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.widget.Toast

class ReceiverDiscoveryListener(
    private val manager: NsdManager,
    private val activity: MainActivity
) : NsdManager.DiscoveryListener {
    override fun onStartDiscoveryFailed(type: String, code: Int) {
        // Failures from stopping discovery or releasing the lock are ignored through runCatching.
        runCatching { manager.stopServiceDiscovery(this) }
        runCatching { activity.multicastLock?.takeIf { it.isHeld }?.release() }
        activity.multicastLock = null
        // Posted to the UI thread because it updates the screen and shows a Toast.
        activity.runOnUiThread {
            activity.updateTransferUi(activity.getString(R.string.receiver_search_unavailable))
            Toast.makeText(activity, R.string.cannot_search_receiver, Toast.LENGTH_LONG).show()
        }
    }
    override fun onStopDiscoveryFailed(type: String, code: Int) { runCatching { manager.stopServiceDiscovery(this) } }
    override fun onDiscoveryStarted(type: String) {}
    override fun onDiscoveryStopped(type: String) {}
    override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        // The type match ignores case.
        if (!serviceInfo.serviceType.contains("guruapksend", true)) return
        // Any exception thrown by resolveService is swallowed, and the service is skipped.
        try {
        manager.resolveService(serviceInfo, object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, code: Int) {
                // Older platforms resolve one service at a time, so a busy resolver is tried again shortly.
                if (code == NsdManager.FAILURE_ALREADY_ACTIVE) {
                    // Retries every 500 ms on the main looper while the resolver stays busy; any
                    // other failure code drops the service.
                    Handler(Looper.getMainLooper()).postDelayed({ onServiceFound(serviceInfo) }, 500)
                }
            }
            override fun onServiceResolved(info: NsdServiceInfo) {
                @Suppress("DEPRECATION")
                val host = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    info.hostAddresses.firstOrNull()
                } else info.host
                if (host != null && activity.receiverTargets.none { it.serviceName == info.serviceName }) {
                    // Stores a new NsdServiceInfo holding only name, host and port.
                    activity.receiverTargets.add(NsdServiceInfo().apply {
                        serviceName = info.serviceName
                        this.host = host
                        port = info.port
                    })
                }
                if (activity.receiverSearchFinished) activity.finishReceiverSearch()
            }
        })
        } catch (_: Exception) {
        }
    }
    override fun onServiceLost(serviceInfo: NsdServiceInfo) {}
}
