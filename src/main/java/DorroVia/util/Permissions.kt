/*
 * Asks an activity for the camera permission only when the check reports it missing; when it is
 * already granted, or the device is older, no request is made and no result callback follows.
 */
package DorroVia.util

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat

val cameraPermissions: Array<String> = arrayOf(Manifest.permission.CAMERA)

fun Activity.requestCameraPermission() {
   val hasCameraPermission: Int = ContextCompat.checkSelfPermission(this, cameraPermissions[0])
   // requestPermissions exists only from API 23, and the result arrives with request code 10.
   if (hasCameraPermission != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      this.requestPermissions(cameraPermissions, 10)
   }

}
