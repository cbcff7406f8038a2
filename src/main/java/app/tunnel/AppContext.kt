package app.tunnel

import android.content.Context
import android.net.ConnectivityManager

/**
 * The application context, set by the app's start before anything asks for it.
 */
object AppContext {
    private lateinit var context: Context

    fun set(context: Context) {
        // The application context, so holding it does not keep a destroyed Service alive.
        this.context = context.applicationContext
    }

    /**
     * Throws UninitializedPropertyAccessException if set has not run.
     */
    fun get(): Context = context
}

fun connectivityManager(): ConnectivityManager =
    AppContext.get().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
