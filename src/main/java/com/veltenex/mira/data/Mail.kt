/*
 * Models one serialized mail message plus a display sender.
 */
package com.veltenex.mira.data

import kotlinx.serialization.Serializable

/**
 * Only id is required when decoding; other keys may be omitted.
 */
@Serializable
data class Mail(
    val id: String,
    val mailbox_id: String = "",
    val from_email: String = "",
    val from_name: String = "",
    val subject: String = "",
    val preview: String = "",
    val is_read: Boolean = false,
    val is_starred: Boolean = false,
    val has_attachments: Boolean = false,
    val received_at: String = "",
    val to_email: String = "",
    val body_text: String = ""
) {
    /**
     * A blank from_name, such as "  ", falls back to from_email.
     */
    val who: String get() = if (from_name.isBlank()) from_email else from_name
}
