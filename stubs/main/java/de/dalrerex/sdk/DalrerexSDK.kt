// Stand-in for the maker's core SDK object, which is not part of this library: it only holds the
// host app's context, set by the host before it creates any configuration.
package de.dalrerex.sdk

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object DalrerexSDK {
    lateinit var context: Context
}
