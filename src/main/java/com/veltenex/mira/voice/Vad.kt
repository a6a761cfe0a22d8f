/*
 * Detects one spoken turn in a stream of 16-bit PCM frames by RMS energy. Each feed call advances
 * a state machine: Waiting becomes Speaking after enough consecutive loud frames, or NoSpeech on
 * timeout, and Speaking becomes Done after enough quiet time or at the length cap. Done and
 * NoSpeech are final and nothing resets them, so each turn needs a new instance.
 */
package com.veltenex.mira.voice

import kotlin.math.sqrt

// VAD ad energia (RMS). Riceve frame PCM 16-bit e decide quando l'utente ha PARLATO e poi SMESSO.
// Soglia di energia = max(minRms, rumoreAmbiente*fattore). Multi-frame per lo start (evita lo scatto su un singolo
// click/spike). Dopo la calibrazione il rumore stimato (noise) viene aggiornato SOLO sui frame non-parlato.
class Vad(
    private val frameMs: Int = 20,        // ms per frame
    private val startMs: Int = 100,       // ms di parlato continuo per partire (antirumore)
    private val silenceMs: Int = 1000,    // ms di silenzio post-parlato per chiudere il turn
    private val maxMs: Int = 30_000,      // cap durata turn
    private val waitMs: Int = 8_000,      // se non parla entro questo → NoSpeech
    private val minRms: Double = 450.0,   // pavimento soglia (più alto = meno sensibile al rumore)
    private val factor: Double = 3.0,     // soglia = noise * factor (serve un bello scarto dal rumore)
    private val calibrateMs: Int = 200,   // primi ms usati per stimare il rumore ambiente
) {
    enum class State { Waiting, Speaking, Done, NoSpeech }

    var state: State = State.Waiting
        private set
    var level: Float = 0f      // RMS normalizzato 0..1
        private set

    /**
     * Time advances by frameMs per call, whatever n is.
     */
    private var elapsed = 0
    private var speaking = 0
    private var silent = 0
    private var loud = 0                  // frame consecutivi sopra soglia (per lo start anti-rumore)
    private var noise = 200.0             // RMS stimato del rumore ambiente (EMA calibrata + seguita)

    /**
     * With the defaults, a noise of 200 gives max(450, 600) = 600; below a noise of 150, the 450
     * floor takes over.
     */
    fun threshold() = maxOf(minRms, noise * factor)

    fun feed(frame: ShortArray, n: Int = frame.size): State {
        if (state == State.Done || state == State.NoSpeech) return state

        val r = rms(frame, n)
        // An RMS of 3000 gives level 0.5; 6000 and above clamp to 1.
        level = (r / 6000.0).coerceIn(0.0, 1.0).toFloat()
        elapsed += frameMs
        val voiced = r >= threshold()

        when (state) {
            State.Waiting -> {
                if (elapsed <= calibrateMs) {
                    // With 20 ms frames the first 10 frames calibrate. The first one sets noise
                    // directly, later ones blend in at 30%, and speech cannot start yet.
                    noise = if (elapsed == frameMs) r else noise * 0.7 + r * 0.3   // calibra il rumore
                } else {
                    // Only unvoiced frames move noise, so speech never raises its own threshold.
                    if (voiced) loud++ else { loud = 0; noise = noise * 0.95 + r * 0.05 } // resta adattivo
                    // With the defaults, 5 consecutive voiced frames start the turn, and those 100
                    // ms count toward maxMs.
                    if (loud * frameMs >= startMs) { state = State.Speaking; speaking = loud * frameMs; silent = 0 }
                    else if (elapsed >= waitMs) state = State.NoSpeech
                }
            }
            State.Speaking -> {
                speaking += frameMs
                if (voiced) silent = 0 else silent += frameMs
                if (silent >= silenceMs || speaking >= maxMs) state = State.Done
            }
            else -> Unit
        }
        return state
    }

    // Forza la chiusura: se stava parlando chiudi il turn, altrimenti NoSpeech.
    fun stop(): State {
        state = when (state) {
            State.Speaking -> State.Done
            State.Waiting -> State.NoSpeech
            else -> state
        }
        return state
    }

    companion object {
        fun rms(frame: ShortArray, n: Int): Double {
            if (n <= 0) return 0.0
            var sum = 0.0
            for (i in 0 until n) { val s = frame[i].toDouble(); sum += s * s }
            return sqrt(sum / n)
        }
    }
}
