/*
 * Lists three request kinds, each tied to a fixed integer in type.
 */
package com.rallerix.timetracker.api

enum class ApiRequest(val type: Int) {
    UPLOAD(1),
    DETECT(2),
    IDENTIFY(3)
}
