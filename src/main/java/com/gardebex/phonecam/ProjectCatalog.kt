/*
 * Keeps an insertion-ordered map of project snapshots by ID, capped at MAX_PROJECTS, plus an
 * optional selected ID. create and rename produce snapshots locally: create starts at revision 1
 * and rename adds one. observe merges snapshots from elsewhere, keeping the highest revision for
 * each ID.
 */
package com.gardebex.phonecam

import java.util.UUID

class ProjectCatalog {
    private val entries = linkedMapOf<String, ProjectSnapshot>()
    var selectedId: String? = null
        private set

    /**
     * Returns a new list, so the caller's copy does not change when entries changes later.
     */
    fun all(): List<ProjectSnapshot> = entries.values.toList()

    fun selected(): ProjectSnapshot? = selectedId?.let(entries::get)

    fun create(rawName: String): ProjectSnapshot {
        // A new project also becomes the selection.
        require(entries.size < MAX_PROJECTS) { "Project limit reached" }
        val project = ProjectSnapshot(
            UUID.randomUUID().toString(),
            ProjectSnapshot.name(rawName),
            1,
        )
        entries[project.projectId] = project
        selectedId = project.projectId
        return project
    }

    fun select(projectId: String?) {
        require(projectId == null || entries.containsKey(projectId)) { "Project unavailable" }
        selectedId = projectId
    }

    fun rename(projectId: String, rawName: String): ProjectSnapshot {
        val current = checkNotNull(entries[projectId]) { "Project unavailable" }
        // The cap keeps revisions within the range that parse accepts.
        require(current.projectRevisionAtCapture < ProjectSnapshot.MAX_REVISION) {
            "Project revision limit reached"
        }
        val renamed = current.copy(
            projectNameAtCapture = ProjectSnapshot.name(rawName),
            projectRevisionAtCapture = current.projectRevisionAtCapture + 1,
        )
        entries[projectId] = renamed
        return renamed
    }

    fun observe(project: ProjectSnapshot) {
        // The snapshot must equal its own parse result. That rejects an uppercase ID or an
        // untrimmed or non-NFC name, and parse throws on an out-of-range revision.
        require(
            ProjectSnapshot.parse(
                project.projectId,
                project.projectNameAtCapture,
                project.projectRevisionAtCapture,
            ) == project
        ) { "Project snapshot is not canonical" }
        val current = entries[project.projectId]
        // A different name at the same revision throws. The same name at the same revision passes
        // and then returns unchanged below.
        require(
            current == null || current.projectRevisionAtCapture != project.projectRevisionAtCapture ||
                current.projectNameAtCapture == project.projectNameAtCapture
        ) { "Conflicting project names at the same revision" }
        // Only newer revisions replace a known project.
        if (current != null && project.projectRevisionAtCapture <= current.projectRevisionAtCapture) return
        // The size cap only blocks new IDs; replacing an existing entry is not limited.
        require(current != null || entries.size < MAX_PROJECTS)
        entries[project.projectId] = project
    }

    companion object {
        const val MAX_PROJECTS = 1_000
    }
}
