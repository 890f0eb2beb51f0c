/*
 * Records, for each permission, whether it is being asked for the first time. The value is a
 * boolean stored under the permission string in the FlutterSharedPreferences file.
 */
package app.service

import android.content.Context
import android.content.SharedPreferences

class PermissionPrefs(private val context: Context) {
    private val prefs: SharedPreferences?
    private var editor: SharedPreferences.Editor? = null
    private fun commitEdits() {
        if (editor != null) {
            editor!!.commit()
            editor = null
        }
    }

    private fun openEditor() {
        if (editor == null) {
            editor = prefs?.edit()
        }
    }

    /**
     * Each call opens an editor, writes one key and commits, so no edit stays pending between
     * calls.
     */
    fun setFirstTimeAsking(permission: String, value: Boolean) {
        openEditor()
        editor?.putBoolean(permission, value)
        // commit() writes synchronously and blocks this thread on disk. An isFirstTimeAsking right
        // after sees the new value.
        commitEdits()
    }

    fun isFirstTimeAsking(permission: String): Boolean {
        // A permission that was never stored reads as true, so it counts as first-time.
        return prefs?.getBoolean(permission, true) ?: true
    }

    init {
        prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
    }
}
