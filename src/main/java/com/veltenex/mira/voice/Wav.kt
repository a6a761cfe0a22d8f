/*
 * Wraps raw 16-bit little-endian mono PCM in a 44-byte WAV header, writing every header field
 * little-endian before the samples.
 */
package com.veltenex.mira.voice

import java.io.ByteArrayOutputStream

// Helper PCM16LE mono (default 16kHz) → WAV.
object Wav {
    fun of(pcm: ByteArray, rate: Int = 16_000): ByteArray {
        val out = ByteArrayOutputStream(44 + pcm.size)
        // The RIFF size counts everything after its own field: 36 header bytes plus the data.
        out.write("RIFF".toByteArray()); writeInt(out, 36 + pcm.size); out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray()); writeInt(out, 16); writeShort(out, 1); writeShort(out, 1)   // PCM, mono
        // Mono 16-bit samples take two bytes each, so byte rate is rate * 2, for example 32000 at
        // 16 kHz.
        writeInt(out, rate); writeInt(out, rate * 2); writeShort(out, 2); writeShort(out, 16)        // 16-bit
        out.write("data".toByteArray()); writeInt(out, pcm.size); out.write(pcm)
        return out.toByteArray()
    }
    private fun writeInt(o: ByteArrayOutputStream, v: Int) { o.write(v and 0xff); o.write((v shr 8) and 0xff); o.write((v shr 16) and 0xff); o.write((v shr 24) and 0xff) }
    private fun writeShort(o: ByteArrayOutputStream, v: Int) { o.write(v and 0xff); o.write((v shr 8) and 0xff) }
}
