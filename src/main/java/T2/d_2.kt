/*
 * Writes the app's messages to Android's log under the one tag Tunnel; errors also carry the
 * throwable's stack trace.
 */
package T2

import android.util.Log

object d_2 {
    /**
     * The app's log.
     */
    object a {
        private const val TAG = "Tunnel"

        fun i(message: String) {
            Log.i(TAG, message)
        }

        fun f(message: String) {
            Log.d(TAG, message)
        }

        fun j(error: Throwable) {
            Log.e(TAG, error.toString(), error)
        }
    }
}
