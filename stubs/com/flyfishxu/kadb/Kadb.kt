// Stand-in for the Kadb ADB client library (com.flyfishxu:kadb), which the registry here does not
// serve, and for the TV's wireless-debugging pairing, which is not rebuilt here. Its one member,
// pair, sends the pairing code as one line over TCP and accepts only the reply line OK.
package com.flyfishxu.kadb

import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Kadb {
    suspend fun pair(host: String, port: Int, pairingCode: String) = withContext(Dispatchers.IO) {
        Socket(host, port).use {
            it.getOutputStream().write("$pairingCode\n".toByteArray())
            val reply = it.getInputStream().bufferedReader().readLine()
            if (reply != "OK") throw IllegalStateException("Pairing refused: $reply")
        }
    }
}
