/*
 * Holds one employee's four attendance times as strings. Each unrecorded time is the literal
 * "none", and status turns which fields are still "none" into the next step to record.
 */
package com.rallerix.timetracker.models.pojo

import java.io.Serializable

import kotlin.text.Regex

class Attendance(
    internal var timeIn: String,
    internal var timeOut: String,
    internal var breakIn: String,
    internal var breakOut: String
) : Serializable {
    // Next attendance step to record, or "finish" once time-out is set
    val status: String
        get() = if (timeIn matches Regex("none")) {
            "timeIn"
        } else {
            // A set timeOut ends the day as "finish", whatever the break fields hold.
            if (timeOut matches Regex("none")) {
                // The steps run timeIn, breakIn, breakOut, timeOut. For example, timeIn "08:00"
                // with breakIn "none" gives "breakIn".
                if (breakIn matches Regex("none")) {
                    "breakIn"
                } else {
                    // Kotlin's matches needs the whole string to equal "none", so a value such as
                    // "none1" counts as recorded.
                    if (breakOut matches Regex("none")) {
                        "breakOut"
                    } else {
                        "timeOut"
                    }
                }
            } else {
                "finish"
            }
        }
}
