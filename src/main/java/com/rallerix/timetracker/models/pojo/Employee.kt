/*
 * Holds a displayable employee, with optional ids, and that employee's attendance record.
 */
package com.rallerix.timetracker.models.pojo

import java.io.Serializable

class Employee(val name: String, val profImage: String, val personId: String? = null, val empId: String? = null) : Serializable {
    /**
     * With all four fields at "none", a new employee's status starts at "timeIn".
     */
    var attendance: Attendance = Attendance(
        timeIn = "none",
        timeOut = "none",
        breakIn = "none",
        breakOut = "none"
    )
}
