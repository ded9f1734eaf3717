package com.bravonex.app.release

import java.io.File

/**
 * Compares file by last modified time.
 * <br></br> Given a list of `File`, this comparator can be used to sort files that the
 * newest files come first.
 *
 */
object FileModifiedComparator : java.util.Comparator<File> {
    override fun compare(file1: File, file2: File): Int {
        return compareModified(file1, file2)
    }

    /**
     * Compares file by last modified time.
     *
     * @param file1 the first file, must not be null
     * @param file2 the second file, must not be null
     * @return negative value if file1 modified later than file 2
     * 0 if last modified time are equal
     * positive value if file1 is modified earlier than file2
     */
    fun compareModified(file1: File?, file2: File?): Int {
        // Both files must be non-null; a null argument throws here.
        val time1 = file1!!.lastModified()
        val time2 = file2!!.lastModified()
        // Newer files sort first, for example times 2000 and 1000 give -1.
        return if (time1 == time2) 0 else if (time1 > time2) -1 else 1
    }
}
