/*
 * Declares an empty singleton object with no members or state.
 */
package it.rallavia.apksend

object QrCode
