/*
 * Exposes one promise-based call to JavaScript, under the name PacaDevice, that reports memory and
 * CPU figures read from ActivityManager and the Java runtime.
 */
package live.paca.tv

import android.app.ActivityManager
import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class PacaDeviceModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String = "PacaDevice"

  @ReactMethod
  fun getDeviceInfo(promise: Promise) {
    try {
      val activityManager = reactContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
      val memoryInfo = ActivityManager.MemoryInfo()
      activityManager.getMemoryInfo(memoryInfo)
      val result = Arguments.createMap().apply {
        // totalMem is in bytes, so dividing by 1024² gives MiB; for example, 4294967296 bytes
        // becomes 4096.0.
        putDouble("totalMemMb", memoryInfo.totalMem.toDouble() / (1024.0 * 1024.0))
        putBoolean("isLowRam", activityManager.isLowRamDevice)
        putInt("memoryClassMb", activityManager.memoryClass)
        putInt("processors", Runtime.getRuntime().availableProcessors())
      }
      promise.resolve(result)
    } catch (e: Exception) {
      // Any exception during the query rejects the promise with device_info_failed instead of
      // throwing across the bridge.
      promise.reject("device_info_failed", e)
    }
  }
}
