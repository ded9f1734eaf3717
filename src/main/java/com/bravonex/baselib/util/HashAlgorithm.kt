/*
 * Names the digest algorithms that HashUtil passes to MessageDigest.getInstance.
 */
package com.bravonex.baselib.util

sealed class HashAlgorithm(
    val algo: String
) {
    object Sha256 : HashAlgorithm("SHA-256")
}
