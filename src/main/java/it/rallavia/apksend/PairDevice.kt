/*
 * Pairs with a host's pairing port through Kadb using the given code.
 */
package it.rallavia.apksend

import com.flyfishxu.kadb.Kadb

suspend fun pairDevice(host: String, pairPort: Int, pairingCode: String) {
    Kadb.pair(host,pairPort,pairingCode)
}
