package com.bravonex.app.release

import com.bravonex.cloudlib.template.TemplateDetail

/**
 * Receives a shape layout package once it is read (a missing class: written from its callers):
 * its template detail, or onEmpty when there is none.
 */
interface PackageCallback {
    fun onResult(detail: TemplateDetail)

    fun onEmpty()
}
