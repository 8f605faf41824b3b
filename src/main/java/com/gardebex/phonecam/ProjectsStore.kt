/*
 * Persists the ProjectCatalog as one JSON file in the app's files directory and writes one
 * assignment file per clip. The constructor loads the file into catalog. Any failure is recorded
 * in loadError instead of thrown, and both save and assignment then refuse to write, so a file
 * that failed to load is not overwritten. observe merges one snapshot and saves at once. Both
 * writers go through write, which uses AtomicFile so a reader sees either the previous or the new
 * contents.
 */
package com.gardebex.phonecam

import android.content.Context
import android.os.SystemClock
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ProjectsStore(private val context: Context) {
    val catalog = ProjectCatalog()
    private val storage = AtomicFile(File(context.filesDir, "phonecam-projects-v1.json"))
    var loadError: String? = null
        private set

    init {
        try {
            // A missing file leaves an empty catalog and no loadError.
            if (storage.baseFile.exists()) {
                val bytes = storage.readFully()
                // The 1 MiB cap is checked before any parsing.
                require(bytes.size <= 1_048_576) { "Project catalog too large" }
                val root = JSONObject(String(bytes, Charsets.UTF_8))
                require(root.getInt("schemaVersion") == 1)
                val projects = root.getJSONArray("projects")
                require(projects.length() <= ProjectCatalog.MAX_PROJECTS)
                for (index in 0 until projects.length()) {
                    val item = projects.getJSONObject(index)
                    // Each entry goes through observe. A missing field, a JSON null, a
                    // non-canonical value or a same-revision name conflict throws and ends the
                    // load. Entries observed before that stay in catalog, and a duplicate ID with
                    // a lower revision is skipped.
                    catalog.observe(
                        ProjectSnapshot.parse(
                            item.get("projectId"),
                            item.get("name"),
                            item.get("revision"),
                        )!!
                    )
                }
                // A non-string selection is ignored, but an ID absent from the catalog throws
                // inside select and marks the load as failed.
                if (root.opt("selectedProjectId") is String) {
                    catalog.select(ProjectSnapshot.id(root.getString("selectedProjectId")))
                }
            }
        } catch (error: Exception) {
            loadError = "Project catalog unavailable: ${error.message}"
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun save() {
        check(loadError == null) { loadError ?: "Project storage unavailable" }
        val projects = JSONArray()
        catalog.all().forEach { project ->
            projects.put(JSONObject()
                .put("projectId", project.projectId)
                .put("name", project.projectNameAtCapture)
                .put("revision", project.projectRevisionAtCapture))
        }
        val root = JSONObject()
            .put("schemaVersion", 1)
            .put("projects", projects)
        // The key is omitted when nothing is selected, which matches the is String check on load.
        catalog.selectedId?.let { root.put("selectedProjectId", it) }
        write(storage, root)
    }

    @Throws(IOException::class, JSONException::class)
    fun observe(project: ProjectSnapshot?) {
        if (project == null) return
        catalog.observe(project)
        save()
    }

    @Throws(IOException::class, JSONException::class)
    fun assignment(clipId: String, metadata: JSONObject): Double {
        check(loadError == null) { loadError ?: "Project storage unavailable" }
        val directory = File(context.filesDir, "PhoneCamTakeAssignments")
        check(directory.exists() || directory.mkdirs())
        val target = AtomicFile(File(directory, "${ProjectSnapshot.id(clipId)}.json"))
        // A clip gets at most one assignment file; a second call for the same ID throws.
        require(!target.baseFile.exists()) { "Assignment identity already exists" }
        // Fractional milliseconds since boot, so 5_250_000 ns becomes 5.25.
        val stored = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
        write(
            target,
            JSONObject(metadata.toString())
                .put("schemaVersion", 1)
                .put("projectAssignmentStored", true)
                .put("assignmentStoredMonoMs", stored),
        )
        return stored
    }

    @Throws(IOException::class)
    private fun write(target: AtomicFile, json: JSONObject) {
        val stream = target.startWrite()
        try {
            stream.write(json.toString().toByteArray(Charsets.UTF_8))
            // On any exception, failWrite discards the pending write and the error is rethrown to
            // the caller.
            target.finishWrite(stream)
        } catch (error: Exception) {
            target.failWrite(stream)
            throw error
        }
    }
}
