package com.bravonex.app.common

/**
 * thrown when PkgInfo can't be retrieved
 */
sealed class PkgInfoException(private val detail : String) : RuntimeException(detail){
    /**
     * The single case, used when package info cannot be read.
     */
    object NoPkgInfoException : PkgInfoException("No Pkg Info")
}
