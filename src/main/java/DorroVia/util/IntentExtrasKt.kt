package DorroVia.util

import android.content.Intent
import android.os.Build
import java.io.Serializable

/**
 * API 33 and up use the typed overload. Older versions use the untyped one.
 */
fun <T : Serializable?> Intent.getSerializableExtra(key: String, m_class: Class<T>): Serializable? {
   return if (Build.VERSION.SDK_INT >= 33) getSerializableExtra(key, m_class) else getSerializableExtra(key)
}
