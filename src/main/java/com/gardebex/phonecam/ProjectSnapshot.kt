/*
 * Defines the project identity recorded with a capture, together with the rules that validate and
 * normalise each of its parts. name, id and commandId each check one raw value and throw
 * IllegalArgumentException if it fails. parse combines name and id with a revision check to build
 * a snapshot from untyped values such as JSON fields. ProjectCatalog compares snapshots with their
 * parse results, so these normal forms decide which snapshots count as equal.
 */
package com.gardebex.phonecam

import java.text.Normalizer
import java.util.UUID

data class ProjectSnapshot(
    val projectId: String,
    val projectNameAtCapture: String,
    val projectRevisionAtCapture: Long,
) {
    companion object {
        /**
         * 2^53 - 1, the largest integer a double represents exactly.
         */
        const val MAX_REVISION = 9_007_199_254_740_991L

        /**
         * Any non-String, including null, or a blank, over-64-character, padded or
         * control-character value throws.
         */
        fun commandId(value: Any?): String = (value as? String)?.takeIf {
            it.isNotBlank() && it.length <= 64 &&
                it == it.trim() &&
                it.none(Char::isISOControl)
        } ?: throw IllegalArgumentException("Invalid prepare command ID")

        fun name(raw: String): String {
            // NFC comes before the limits, so composed and decomposed input give the same name;
            // limits are 1..128 code points and 512 UTF-8 bytes.
            val name = Normalizer.normalize(raw.trim(), Normalizer.Form.NFC)
            val characters = name.codePointCount(0, name.length)
            val bytes = name.toByteArray(Charsets.UTF_8).size
            require(characters in 1..128 && bytes <= 512) { "Project name must be 1–128 characters" }
            require(
                name.codePoints().noneMatch { Character.isISOControl(it) || it in 0xD800..0xDFFF }
            ) { "Project name contains invalid characters" }
            return name
        }

        fun id(raw: String): String {
            require(raw.matches(
                Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
            )) { "Invalid project UUID" }
            // The regex allows either case; the UUID round trip lowercases, so "ABCDEF00-…" is
            // stored as "abcdef00-…".
            return UUID.fromString(raw).toString()
        }

        fun parse(
            projectId: Any?,
            projectName: Any?,
            revision: Any?,
        ): ProjectSnapshot? {
            // All three absent means no project; a partial set fails the require below.
            if (projectId == null && projectName == null && revision == null) return null
            require(projectId is String && projectName is String && revision is Number) {
                "Project metadata requires ID, capture name and revision"
            }
            // 2.5 truncates to 2, 2.0 != 2.5, so it is rejected; 3.0 passes and is stored as 3L.
            val numeric = revision.toDouble()
            // Revisions must be whole numbers within the exact double range.
            require(
                numeric.isFinite() && numeric >= 1 &&
                    numeric <= MAX_REVISION.toDouble() &&
                    numeric == revision.toLong().toDouble()
            ) { "Invalid project revision" }
            return ProjectSnapshot(id(projectId), name(projectName), revision.toLong())
        }

        /**
         * True whenever present is false; otherwise the two must be equal, with two nulls counting
         * as equal.
         */
        fun matches(frozen: ProjectSnapshot?, target: ProjectSnapshot?, present: Boolean) =
            !present || frozen == target
    }
}
