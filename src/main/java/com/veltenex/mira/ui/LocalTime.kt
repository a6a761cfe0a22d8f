/*
 * Turns a server timestamp (ISO-8601, UTC when it carries no offset) into the phone's local time:
 * the clock time for today, the date otherwise. Text that doesn't parse is shown as it came.
 */
package com.veltenex.mira.ui

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

internal fun localTime(iso: String, zone: ZoneId = ZoneId.systemDefault()): String {
    val at: Instant = runCatching { OffsetDateTime.parse(iso).toInstant() }
        .recoverCatching { LocalDateTime.parse(iso).toInstant(ZoneOffset.UTC) }
        .getOrNull() ?: return iso
    val t = at.atZone(zone)
    return if (t.toLocalDate() == LocalDate.now(zone)) t.format(DateTimeFormatter.ofPattern("HH:mm"))
    else t.format(DateTimeFormatter.ofPattern("M月d日"))
}
