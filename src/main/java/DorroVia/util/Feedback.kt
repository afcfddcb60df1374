package DorroVia.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator

private val toneGenerator by lazy { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }

/**
 * Plays a short beep to confirm a detection.
 */
fun playBeep() {
   toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
}

/**
 * Vibrates once, briefly, to confirm a detection.
 */
@Suppress("DEPRECATION")
fun vibrate(context: Context) {
   val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE))
   } else {
      vibrator.vibrate(100)
   }
}
