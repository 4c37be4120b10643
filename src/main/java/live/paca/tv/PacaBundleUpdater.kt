/*
 * Keeps a downloaded JS bundle in the app's files directory and hands out its path only while its
 * contents pass a bundle check. checkAndUpdate sends a HEAD request through head and compares the
 * resulting "length:tag" string with the metadata file. Only when they differ, or the bundle is
 * missing, does it download through download, validate the bytes and swap them in. Both requests
 * go through openConn, which follows redirects by hand. getBundlePath deletes both files when the
 * cached bundle fails validation, which makes the next check download again.
 */
package live.paca.tv

import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Checks for a newer JS bundle on the CDN and downloads it to internal storage.
 *
 * A HEAD request compares Content-Length / ETag with the stored metadata;
 * a GET request downloads the new bundle.
 */
object PacaBundleUpdater {

  private const val TAG = "PacaBundleUpdater"
  private const val BUNDLE_URL = "https://updates.example/app-bundle.js"
  private const val CONNECT_MS = 10_000
  private const val READ_MS_HEAD = 10_000
  private const val READ_MS_GET = 120_000

  private const val BUNDLE_FILE = "paca_bundle.js"
  private const val META_FILE = "paca_bundle_meta.txt" // stores "<content-length>:<ETag or Last-Modified>"

  /** Returns the path of the cached bundle if it exists and is a valid JS bundle, null otherwise. */
  fun getBundlePath(context: Context): String? {
    val file = cachedFile(context)
    // An empty file counts as missing, so a zero-byte leftover returns null without being deleted.
    return if (file.exists() && file.length() > 0) {
      if (file.isValidJsBundle()) {
        file.absolutePath
      } else {
        Log.w(TAG, "Ignoring invalid cached bundle; falling back to APK bundle")
        // Removing the metadata as well leaves no stored "length:tag" string, so the next
        // checkAndUpdate cannot treat the server copy as already cached and downloads it again.
        runCatching { file.delete() }
        runCatching { metaFile(context).delete() }
        null
      }
    } else {
      null
    }
  }

  /**
   * Check CDN for an updated bundle. Runs on the calling thread (call from background).
   * Silent on network errors — the cached version keeps working.
   */
  fun checkAndUpdate(context: Context) {
    try {
      // A failed or non-2xx HEAD yields null here, and the check ends with nothing changed.
      val remote = head(BUNDLE_URL) ?: return
      val remoteLen = remote.first
      val remoteEtag = remote.second

      val meta = metaFile(context)
      // Missing metadata reads as an empty string, which never equals remoteMeta because that
      // always contains a colon.
      val stored = if (meta.exists()) meta.readText().trim() else ""
      val cached = cachedFile(context)

      val remoteMeta = "$remoteLen:$remoteEtag"
      // The bundle file must also exist, because matching metadata alone does not skip the
      // download.
      if (stored == remoteMeta && cached.exists()) {
        Log.d(TAG, "Bundle up to date (size=$remoteLen)")
        return
      }

      Log.i(TAG, "Downloading new bundle (size=$remoteLen bytes)…")
      val bytes = download(BUNDLE_URL) ?: return
      if (!bytes.isValidJsBundle()) {
        Log.w(TAG, "Downloaded file is not a React Native JS bundle; update ignored")
        return
      }
      // Bytes go to a temporary file first and are then renamed over the bundle, so the bundle is
      // replaced in one step rather than rewritten in place.
      val tmp = File(context.filesDir, "paca_bundle_tmp.js")
      tmp.writeBytes(bytes)
      tmp.renameTo(cached)
      // Metadata is written only after the new bundle is in place, so an exception before this
      // point leaves the old metadata and the next check downloads again.
      meta.writeBytes(remoteMeta.toByteArray())
      Log.i(TAG, "Bundle updated (${bytes.size / 1024} KB)")
    } catch (e: Exception) {
      Log.w(TAG, "Bundle update failed: ${e.message}")
    }
  }

  private fun cachedFile(context: Context) = File(context.filesDir, BUNDLE_FILE)
  private fun metaFile(context: Context) = File(context.filesDir, META_FILE)

  /**
   * Returns the content length and a version tag. The tag prefers ETag, then Last-Modified, then
   * the length itself, so a server sending neither header with length 2048 gives "2048:2048".
   */
  private fun head(url: String): Pair<Long, String>? {
    return try {
      val conn = openConn(url, "HEAD", READ_MS_HEAD)
      val code = conn.responseCode
      if (code !in 200..299) {
        conn.disconnect()
        return null
      }
      val len = conn.contentLengthLong
      val etag = conn.getHeaderField("ETag") ?: conn.getHeaderField("Last-Modified") ?: len.toString()
      conn.disconnect()
      Pair(len, etag)
    } catch (_: Exception) {
      null
    }
  }

  private fun download(url: String): ByteArray? {
    return try {
      val conn = openConn(url, "GET", READ_MS_GET)
      try {
        val code = conn.responseCode
        // Non-2xx responses yield null, including a 3xx that openConn returned because it had no
        // Location header; the finally block still disconnects.
        if (code !in 200..299) return null
        // The whole body is buffered in memory, and the caller validates it before anything is
        // written.
        conn.inputStream.readBytes()
      } finally {
        conn.disconnect()
      }
    } catch (_: Exception) {
      null
    }
  }

  @Throws(IOException::class)
  private fun openConn(url: String, method: String, readTimeoutMs: Int): HttpURLConnection {
    // Follows at most three redirects by hand, resolving relative Location values against the
    // current URL and refusing any hop that is not HTTPS. Reading responseCode sends the request,
    // so callers read a status that has already been received.
    var currentUrl = url
    var redirects = 0
    while (redirects < 3) {
      val conn = (URL(currentUrl).openConnection() as HttpURLConnection).apply {
        connectTimeout = CONNECT_MS
        readTimeout = readTimeoutMs
        requestMethod = method
        instanceFollowRedirects = false
      }
      val code = conn.responseCode
      if (code in 300..399) {
        // A redirect without a Location header is returned as it is, and callers treat its 3xx
        // code as failure.
        val location = conn.getHeaderField("Location") ?: return conn
        conn.disconnect()
        val next = URL(URL(currentUrl), location)
        if (!next.protocol.equals("https", ignoreCase = true)) {
          throw IOException("Redirect to non-HTTPS location")
        }
        currentUrl = next.toString()
        redirects++
      } else {
        return conn
      }
    }
    // Reached only after three redirects; this fresh connection to the last location is returned
    // without its status being checked here.
    return (URL(currentUrl).openConnection() as HttpURLConnection).apply {
      connectTimeout = CONNECT_MS
      readTimeout = readTimeoutMs
      requestMethod = method
    }
  }

  /**
   * Reads the whole file into memory, and any I/O error counts as invalid.
   */
  private fun File.isValidJsBundle(): Boolean =
    runCatching { inputStream().use(InputStream::readBytes).isValidJsBundle() }.getOrDefault(false)

  private fun ByteArray.isValidJsBundle(): Boolean {
    // Fewer than 32 bytes is never a bundle. Only the first 64 KiB is decoded as UTF-8 for the
    // checks below, so markers further in are not seen.
    if (size < 32) return false

    val headText = copyOfRange(0, minOf(size, 65_536))
      .toString(Charsets.UTF_8)

    // Reject ZIP archives (PK header) and HTML pages.
    if (headText.startsWith("PK")) return false
    if (headText.contains("<html", ignoreCase = true)) return false

    // Accepts text that carries either a bundle start-time marker or a module definition call near
    // its start.
    return headText.contains("__BUNDLE_START_TIME__") || headText.contains("__d(function")
  }
}
