/*
 * Reads a Serializable intent extra. On Android 13 (TIRAMISU) and later it uses the typed
 * getSerializableExtra, and on older versions the untyped call, then casts the result to T.
 */
package DorroVia.util

import android.content.Intent
import android.os.Build
import java.io.Serializable

@Suppress("UNCHECKED_CAST", "DEPRECATION")
fun <T : Serializable?> Intent.getSerializableExtraCompat(key: String, clazz: Class<T>): T {
   return (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) getSerializableExtra(key, clazz) else getSerializableExtra(key)) as T
}
