// Stand-in for Capacitor's plugin annotation; Capacitor's Android library is not served here.
package com.getcapacitor.annotation

annotation class CapacitorPlugin(val name: String)
