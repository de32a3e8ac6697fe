package cc.draravan.nativeapp.data

import android.content.Context

/** The API base used when the vault holds no "server" setting. */
const val DEFAULT_SERVER = "https://chat.example"

/**
 * The app's private key-value vault, kept in the app's private storage so it outlives a restart.
 * `put` with null removes the key. A value of another type makes `get` throw.
 */
open class SecretStore(context: Context, name: String = "native-app") {
    private val preferences = context.applicationContext.getSharedPreferences(name, Context.MODE_PRIVATE)

    open fun get(key: String): String? = preferences.getString(key, null)

    open fun put(key: String, value: String?) {
        val editor = preferences.edit()
        if (value == null) editor.remove(key) else editor.putString(key, value)
        check(editor.commit()) { "vault write failed" }
    }

    /** The API base: the "server" setting, else DEFAULT_SERVER. */
    fun server(): String = get("server") ?: DEFAULT_SERVER
}

/** The app's own vault, shared by the activity, services and receivers. */
class PrivateStore(context: Context) : SecretStore(context)
