/*
 * Records 16-bit mono PCM from the microphone at `rate` in blocks of rate/50 samples and returns
 * it as little-endian bytes. `utterance` passes each block to a Vad, keeps a rolling pre-roll
 * while the state is Waiting, and flushes that pre-roll into the output once speech starts. It
 * returns the bytes on Done, and null on NoSpeech or cancellation. `held` writes every block until
 * `stopNow`, cancellation or `maxMs`. Both methods share the `stopAsked` flag, open the recorder
 * through `open`, and release it in `finally`.
 */
package com.veltenex.mira.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream
import kotlin.collections.ArrayDeque
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * 把声音录下来。两种方式：
 *
 * 【utterance】一句话录完自己停 —— 由 VAD 判断说话开始和结束，
 *   说话前的一小段也带上，开头不漏。
 *
 * 【held】按住不放 —— 一直录到 [stopNow] 或者到了 maxMs 为止。
 */
class Recorder(private val rate: Int = 16000) {

    /**
     * Volatile because `stopNow` may be called from a different thread than the IO loop that reads
     * the flag.
     */
    @Volatile
    private var stopAsked = false

    /** 提前收工 */
    fun stopNow() {
        stopAsked = true
    }

    /** 录一句话。onLevel(音量 0..1, 正在说话) 逐块回调 */
    suspend fun utterance(onLevel: (Float, Boolean) -> Unit): ByteArray? =
        withContext(Dispatchers.IO) {
            // Cleared at the start, so a `stopNow` made before this call does not end the new
            // recording.
            stopAsked = false
            val rec = open() ?: throw MicError("麦克风打不开")
            // At 16000 Hz this is 320 samples per block. The integer division truncates for rates
            // that are not multiples of 50.
            val chunk = rate / 50   // 20ms 一块，VAD 的基本颗粒
            val frame = ShortArray(chunk)
            val vad = Vad()

            // 没说话之前的音频不能丢 —— 不带上它开头的辅音就削掉了。
            // 留最近 ~300ms 就够
            val ahead = ArrayDeque<ByteArray>()
            val out = ByteArrayOutputStream()

            try {
                rec.startRecording()
                // 拉不起来说明麦没在干活（被别的应用占着），继续跑
                // read 也是空转，不如这里就说清楚
                if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                    throw MicError("麦克风被别的应用占用了")
                }
                while (isActive) {
                    val n = rec.read(frame, 0, chunk)
                    if (n < 0) throw MicError("录音出错了（$n）")
                    if (n == 0) continue
                    val before = vad.state
                    // Once a stop is asked, the block is no longer fed; `vad.stop()` decides the
                    // state instead.
                    val now = if (stopAsked) vad.stop() else vad.feed(frame, n)
                    val pcm = bytesOf(frame, n)

                    // 15 blocks × 20 ms ≈ 300 ms. The oldest block is dropped first.
                    if (before == Vad.State.Waiting && now == Vad.State.Waiting) {
                        ahead.addLast(pcm)
                        // 只留最近 ~300ms，这里约 15 块
                        if (ahead.size > 15) ahead.removeFirst()
                    } else if (before == Vad.State.Waiting && now == Vad.State.Speaking) {
                        ahead.forEach { out.write(it) }   // 说话前这一小段一起接上
                        ahead.clear()
                        out.write(pcm)
                    } else if (now == Vad.State.Speaking) {
                        out.write(pcm)
                    }

                    // The level is reported for every block, including the final one, before the
                    // end states return.
                    onLevel(vad.level, now == Vad.State.Speaking)
                    when (now) {
                        Vad.State.Done -> return@withContext out.toByteArray()
                        Vad.State.NoSpeech -> return@withContext null
                        else -> {}
                    }
                }
                // The loop only ends this way when the coroutine is no longer active.
                null   // 被取消了
            } finally {
                // 不管正常收工还是被取消，麦都得放 —— 漏放一次，
                // 下次连麦都占不到
                runCatching { rec.stop() }
                rec.release()
            }
        }

    /**
     * 按住说 —— 一直录到 [stopNow] 被调用、协程被取消或者录满 maxMs。
     *
     * onLevel 拿到的是 0..1 的音量，每块回调一次。
     *
     * maxMs 是护栏：按住不松不该一直录下去。
     */
    suspend fun held(
        maxMs: Int = 60_000,
        onLevel: (Float) -> Unit = {},
    ): ByteArray = withContext(Dispatchers.IO) {
        stopAsked = false
        val rec = open() ?: throw MicError("麦克风打不开")
        val chunk = rate / 50
        val frame = ShortArray(chunk)
        val out = ByteArrayOutputStream()
        // `ms` counts audio actually read, not wall time. Reads returning 0 add nothing.
        var ms = 0

        try {
            rec.startRecording()
            if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING) {
                throw MicError("麦克风被别的应用占用了")
            }
            while (isActive && !stopAsked && ms < maxMs) {
                val n = rec.read(frame, 0, chunk)
                if (n < 0) throw MicError("录音出错了（$n）")
                if (n == 0) continue
                out.write(bytesOf(frame, n))
                // 320 × 1000 / 16000 = 20 ms per full block, so the default 60000 ms cap is about
                // 3000 blocks.
                ms += n * 1000 / rate
                // 峰值 / 12000，截到 0..1
                var peak = 0
                // Peak absolute sample in the block. A peak of 6000 gives 0.5, and anything at or
                // above 12000 is clamped to 1.
                for (i in 0 until n) peak = maxOf(peak, abs(frame[i].toInt()))
                onLevel((peak / 12_000f).coerceIn(0f, 1f))
            }
            out.toByteArray()
        } finally {
            runCatching { rec.stop() }
            rec.release()
        }
    }

    /** 开麦。优先用 VOICE_COMMUNICATION，不行降级到 MIC */
    private fun open(): AudioRecord? {
        val min = AudioRecord.getMinBufferSize(
            rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        // A non-positive result is an error code, so no recorder is built.
        if (min <= 0) return null
        for (source in intArrayOf(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            MediaRecorder.AudioSource.MIC,
        )) {
            val rec = runCatching {
                AudioRecord(
                    source, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, maxOf(min, rate)
                )
            }.getOrNull()
            if (rec != null && rec.state == AudioRecord.STATE_INITIALIZED) return rec
            // An instance that failed to initialize is released before the next source is tried.
            rec?.release()
        }
        return null
    }

    /** 前 n 个采样转成小端 16 位 PCM 字节 */
    private fun bytesOf(s: ShortArray, n: Int): ByteArray {
        val b = ByteArray(n * 2)
        for (i in 0 until n) {
            // Low byte first: the sample -2 (0xFFFE) becomes FE then FF.
            b[i * 2] = (s[i].toInt() and 0xff).toByte()
            b[i * 2 + 1] = ((s[i].toInt() shr 8) and 0xff).toByte()
        }
        return b
    }
}
