package app.model

/**
 * One MediaStore row: its file path, size in bytes, row id and MIME type.
 */
data class MediaItem(val path: String, val size: Long, val id: Long, val type: String)
