package DorroVia.util

import android.app.Activity
import android.os.Build
import androidx.core.content.ContextCompat

val cameraPermissions: Array<String> = arrayOf("android.permission.CAMERA")

fun Activity.requestCameraPermission() {
   val hasCameraPermission: Int = ContextCompat.checkSelfPermission(this, cameraPermissions[0])
   // 0 is PERMISSION_GRANTED. requestPermissions exists only from API 23, and the result arrives
   // with request code 10.
   if (hasCameraPermission != 0 && Build.VERSION.SDK_INT >= 23) {
      this.requestPermissions(cameraPermissions, 10)
   }

}
