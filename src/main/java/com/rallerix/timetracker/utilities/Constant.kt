/*
 * Holds a single app-wide request code, REQUEST_IMAGE_CAPTURE.
 */
package com.rallerix.timetracker.utilities

object Constant {
    const val REQUEST_IMAGE_CAPTURE = 1
}
