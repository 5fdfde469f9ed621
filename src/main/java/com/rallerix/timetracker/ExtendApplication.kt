package com.rallerix.timetracker

import android.app.Application

/**
 * Application class of this App
 */
class ExtendApplication : Application() {



}
