/*
 * Loads the native sqlcipher library when the application process starts, before any component
 * runs.
 */
package com.dalvara.app

import android.app.Application

class ShamelApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    System.loadLibrary("sqlcipher")
  }
}
