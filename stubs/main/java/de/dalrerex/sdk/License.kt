// Stand-in for the maker's licence check, which cannot be had here: it always refuses.
package de.dalrerex.sdk

object License {
    fun isValid(): Boolean = false
}
