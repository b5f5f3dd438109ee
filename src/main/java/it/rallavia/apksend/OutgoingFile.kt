/*
 * Bundles a file with its display name, MIME type and an optional package group that defaults to
 * null.
 */
package it.rallavia.apksend

import java.io.File

data class OutgoingFile(
    val displayName: String,
    val file: File,
    val mimeType: String,
    val packageGroup: String? = null,
)
