/*
 * Mutable login result fields that default to zero, false and empty strings.
 */
package com.rallerix.timetracker.modules

class loginResponse {
    var id: Int = 0
    var logged: Boolean = false
    var listId: String = ""
    var name: String = ""
    var message: String = ""
}
