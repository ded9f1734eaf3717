/*
 * Declares a member-less interface; VideoTextureView only stores an instance of it.
 */
package com.gallevio.video

interface MediaPlayerCallback
