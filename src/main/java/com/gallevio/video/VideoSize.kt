/*
 * Plain width and height pair; equality is by instance, not by value.
 */
package com.gallevio.video

class VideoSize(val width: Int, val height: Int)
