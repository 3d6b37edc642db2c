/*
 * Reads and writes the logged-in user's id in private SharedPreferences. apply() saves in the
 * background, while reads of the same preferences see the new value at once. Setting null, as
 * ChatHost.launch(null) does, removes the key.
 */
package com.callatro.session

import android.content.Context

/** The logged-in user, kept in the app's SharedPreferences where login stores it. */
class MySession(context: Context) {
    private val prefs = context.getSharedPreferences("MySession", Context.MODE_PRIVATE)

    var session_Realuserid: String?
        get() = prefs.getString("session_Realuserid", null)
        set(value) = prefs.edit().putString("session_Realuserid", value).apply()
}
