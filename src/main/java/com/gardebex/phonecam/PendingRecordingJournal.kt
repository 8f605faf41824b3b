/*
 * Keeps one JSON journal per recording output in app storage so leftovers can be cleaned up on a
 * later launch. register stores the process tag, the MediaStore uri or legacy path, and the
 * filename. recover runs once per process and skips entries written by the current process. It
 * deletes a journal only once that journal's output is gone or proven to be this app's pending
 * item.
 */
package com.gardebex.phonecam

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

internal object PendingRecordingJournal {
    /**
     * A random tag for each process, so entries carrying the current tag belong to recordings that
     * may still be in progress.
     */
    private val process = UUID.randomUUID().toString()
    private val recovered = AtomicBoolean(false)
    private fun folder(context: Context) = File(context.filesDir, "PhoneCamPendingRecordings").apply { mkdirs() }
    fun register(context: Context, uri: Uri?, legacy: File?, name: String) = File(folder(context), "${UUID.randomUUID()}.json").apply {
        writeText(JSONObject().put("process", process).put("uri", uri?.toString().orEmpty()).put("legacy", legacy?.absolutePath.orEmpty()).put("filename", name).toString())
    }
    fun recover(context: Context) {
        // compareAndSet makes recover do its work at most once per process, however many times it
        // is called.
        if (!recovered.compareAndSet(false, true)) return
        folder(context).listFiles()?.filter { it.name.endsWith(".json") }?.forEach { journal ->
            try {
                val entry = JSONObject(journal.readText())
                if (entry.optString("process") == process) return@forEach
                val filename = entry.optString("filename")
                // A name such as PhoneCam_cam-1_1700.mp4 passes, while a different extension or
                // extra path segments stop here and keep the journal.
                if (!filename.matches(Regex("PhoneCam_[A-Za-z0-9_-]+_[0-9]+\\.mp4"))) return@forEach
                val saved = entry.optString("uri")
                if (saved.isNotEmpty() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val item = Uri.parse(saved)
                    // Only a MediaStore external video item uri is acted on.
                    if (item.scheme != "content" || item.authority != "media" ||
                        !(item.path ?: "").matches(Regex("/external/video/media/[0-9]+"))) return@forEach
                    val projection = buildList {
                        add(MediaStore.MediaColumns.DISPLAY_NAME)
                        add(MediaStore.MediaColumns.IS_PENDING)
                        add(MediaStore.MediaColumns.RELATIVE_PATH)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) add(MediaStore.MediaColumns.OWNER_PACKAGE_NAME)
                    }.toTypedArray()
                    // A missing row means there is nothing left to clean up; only an existing foreign row keeps the journal.
                    var rowFound = false
                    // A null cursor leaves both flags false, so the journal is dropped without
                    // deleting anything.
                    val matchedOwnedPending = context.contentResolver.query(item, projection, null, null, null)?.use { cursor ->
                        rowFound = cursor.moveToFirst()
                        rowFound &&
                            cursor.getString(0) == filename &&
                            cursor.getInt(1) == 1 &&
                            cursor.getString(2) == "Movies/PhoneCam/" &&
                            (Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                                cursor.getString(3) == context.packageName)
                    } == true
                    // The row must have the same name, IS_PENDING 1, the Movies/PhoneCam/ folder
                    // and, from R on, this package as owner.
                    if (matchedOwnedPending) context.contentResolver.delete(item, null, null)
                    if (!matchedOwnedPending && rowFound) {
                        Log.w("PhoneCamRecorder", "Skipped journal output without pending ownership proof")
                        return@forEach
                    }
                } else if (saved.isEmpty()) {
                    val output = File(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PhoneCam"), filename).canonicalFile
                    // The recorded legacy path must equal the canonical expected location, or the
                    // entry is left untouched.
                    if (entry.optString("legacy") != output.absolutePath) return@forEach
                    if (output.exists() && !output.delete()) return@forEach
                } else return@forEach
                journal.delete()
            } catch (error: Exception) {
                Log.w("PhoneCamRecorder", "Pending recording recovery deferred: ${error.message}")
            }
        }
    }
}
