/*
 * Refilters the installed-apps list in a dialog as the user types: each text change calls
 * MainActivity.populateInstalledApps with the same layout, choices, activity, package manager and
 * dialog, passing the current text, or an empty string if null.
 */
package it.rallavia.apksend

import android.app.Dialog
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.text.Editable
import android.text.TextWatcher
import android.widget.LinearLayout

class InstalledAppsFilterWatcher(
    private val layout: LinearLayout,
    private val choices: List<ApplicationInfo>,
    private val activity: MainActivity,
    private val pm: PackageManager,
    private val dialog: Dialog
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {}
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) =
        MainActivity.populateInstalledApps(layout, choices, activity, pm, dialog, s?.toString().orEmpty())
}
