/*
 * Gives JavaScript, under the name PacaFocus, three kinds of native help: moving focus to a React
 * view by its tag, measuring average brightness over a grid of cells in a remote image, and
 * setting flags held in PacaDpadLabState. Focus requests move to the UI queue thread and resolve
 * the view there through the companion helper. Image analysis runs on a new thread of its own and
 * answers through the promise. The flag setters write the shared values directly.
 */
package live.paca.tv

import android.graphics.BitmapFactory
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.IllegalViewOperationException
import com.facebook.react.uimanager.UIManagerModule
import java.net.HttpURLConnection
import java.net.URL

class PacaFocusModule(private val reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "PacaFocus"

  /**
   * Static values that JavaScript reads as module constants.
   */
  override fun getConstants(): Map<String, Any> =
    mapOf(
      "appVersion" to "3.2.0-tvfix-20260626x",
      "versionCode" to 41,
    )

  @ReactMethod
  fun requestFocus(reactTag: Int) {
    val uiManager = reactContext.getNativeModule(UIManagerModule::class.java)
    // Without the UIManager module the request is logged and dropped, and nothing is reported back
    // to JavaScript.
    if (uiManager == null) {
      Log.w("PacaFocus", "UIManagerModule missing target=$reactTag")
      return
    }

    // resolveView and requestFocus work on views, so they run on the UI queue thread rather than
    // the calling thread.
    reactContext.runOnUiQueueThread {
      requestFocusOnView(uiManager, reactTag)
    }
  }

  /**
   * Downloads an image and analyzes it as a grid of [columns] x [rows] cells,
   * returning the average luminance (0..255) per cell in row-major order
   * (left-to-right, top-to-bottom). Samples pixels with a stride of 4.
   */
  @ReactMethod
  fun analyzeImageGrid(url: String, columns: Int, rows: Int, promise: Promise) {
    // The download and the pixel loop block, so each call runs them on a new thread and settles
    // the promise from there.
    Thread {
      var connection: HttpURLConnection? = null
      try {
        connection = (URL(url).openConnection() as HttpURLConnection).apply {
          connectTimeout = 10000
          readTimeout = 20000
          setRequestProperty("sec-fetch-dest", "image")
          setRequestProperty("sec-fetch-site", "none")
          setRequestProperty("accept", "image/webp,image/*,*/*;q=0.8")
        }

        val bitmap = BitmapFactory.decodeStream(connection.inputStream)
        // Zero or negative grid sizes are rejected here too, before the divisions below could
        // divide by zero.
        if (bitmap == null || columns <= 0 || rows <= 0) {
          promise.reject("analyze_decode", "Could not decode image: $url")
          return@Thread
        }

        // Integer division drops leftover pixels: a 1000-pixel-wide image split into 3 columns
        // gives 333-pixel cells, so pixel column 999 is never sampled. If columns exceeds the
        // width, cellWidth is 0 and every cell averages 0.0.
        val cellWidth = bitmap.width / columns
        val cellHeight = bitmap.height / rows
        val averages = Arguments.createArray()

        for (rowIndex in 0 until rows) {
          for (columnIndex in 0 until columns) {
            var luminanceSum = 0L
            var sampleCount = 0
            val startY = rowIndex * cellHeight
            val endY = startY + cellHeight
            val startX = columnIndex * cellWidth
            val endX = startX + cellWidth
            // Steps by 4 in both directions, so a 16x16 cell contributes 16 samples instead of
            // 256.
            var y = startY
            while (y < endY) {
              var x = startX
              while (x < endX) {
                val pixel = bitmap.getPixel(x, y)
                val r = (pixel shr 16) and 0xFF
                val g = (pixel shr 8) and 0xFF
                val b = pixel and 0xFF
                // The weighted sum is scaled by 1000 and truncated per pixel, so white
                // (255,255,255) gives 255 and pure red gives 76.
                luminanceSum += (r * 299 + g * 587 + b * 114) / 1000
                sampleCount++
                x += 4
              }
              y += 4
            }
            averages.pushDouble(if (sampleCount > 0) luminanceSum.toDouble() / sampleCount else 0.0)
          }
        }
        // Frees the pixel memory now, since the bitmap is not used after this point.
        bitmap.recycle()
        promise.resolve(averages)
      } catch (error: Throwable) {
        // Catching Throwable means network errors and out-of-memory both reject with
        // analyze_failed and the error message.
        promise.reject("analyze_failed", error.message ?: "analyzeImageGrid failed")
      } finally {
        connection?.disconnect()
      }
    }.start()
  }

  /**
   * These three setters only store their flag in PacaDpadLabState, and this module never reads the
   * flags back.
   */
  @ReactMethod
  fun setHomeDpadLabEnabled(enabled: Boolean) {
    PacaDpadLabState.enabled.set(enabled)
    Log.d("PacaHomeDpadLab", "enabled=$enabled")
  }

  @ReactMethod
  fun setPlayerConsumesKeysEnabled(enabled: Boolean) {
    PacaDpadLabState.playerConsumesKeys.set(enabled)
  }

  @ReactMethod
  fun setSeriesDetailDpadConsumeEnabled(enabled: Boolean) {
    PacaDpadLabState.seriesDetailConsumesDpad.set(enabled)
  }

  companion object {
    /**
     * IllegalViewOperationException is caught first so a tag that cannot be resolved logs
     * separately; any other Throwable is also only logged and does not escape the UI-thread task.
     */
    @JvmStatic
    private fun requestFocusOnView(uiManager: UIManagerModule, reactTag: Int) {
      try {
        val view = uiManager.resolveView(reactTag)
        val requested = view.requestFocus()
        Log.d(
          "PacaFocus",
          "requestFocus target=$reactTag class=${view.javaClass.simpleName} result=$requested focused=${view.isFocused}",
        )
      } catch (error: IllegalViewOperationException) {
        Log.w("PacaFocus", "resolveView failed target=$reactTag message=${error.message}")
      } catch (error: Throwable) {
        Log.w("PacaFocus", "requestFocus failed target=$reactTag message=${error.message}")
      }
    }
  }
}
