package win.taptap.musicmanager.client

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat

import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder

import kotlin.math.pow

/**
 * PCM gain (Volume Boost) for audio rendered through Media3/ExoPlayer. It scales 16-bit
 * samples by a linear factor, clamped to avoid wrap-around. Insert it before the
 * AudioSink (see [GainRenderersFactory]).
 *
 * Rendered audio is PCM16 here (float output disabled), so only 16-bit is handled;
 * other encodings pass through unchanged.
 */
internal class GainAudioProcessor : AudioProcessor {

    /** Linear multiplier. 1.0 = no change; [fromDb] caps it at 4.0 (~+12 dB). */
    @Volatile var gain: Float = 1f

    private var inputFormat: AudioFormat = AudioFormat.NOT_SET
    private var outputFormat: AudioFormat = AudioFormat.NOT_SET
    private var buffer: ByteBuffer = AudioProcessor.EMPTY_BUFFER
    private var endOfStream = false

    override fun configure(inputAudioFormat: AudioFormat): AudioFormat {
        // Returning NOT_SET makes isActive false, so other encodings bypass this processor.
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            inputFormat = AudioFormat.NOT_SET
            outputFormat = AudioFormat.NOT_SET
            return AudioFormat.NOT_SET
        }
        inputFormat = inputAudioFormat
        outputFormat = inputAudioFormat
        return outputFormat
    }

    override fun isActive(): Boolean = inputFormat != AudioFormat.NOT_SET

    override fun queueInput(inputBuffer: ByteBuffer) {
        // Gain is read once per buffer, so a concurrent change never splits one buffer between two
        // gains.
        val g = gain
        val remaining = inputBuffer.remaining()
        val out = ByteBuffer.allocateDirect(remaining).order(ByteOrder.nativeOrder())
        // A trailing odd byte is left unconsumed in the input.
        while (inputBuffer.remaining() >= 2) {
            val s = inputBuffer.short.toInt()
            // For example, sample 20000 at gain 2.0 gives 40000, which clamps to 32767 instead of
            // wrapping to a negative value.
            val v = (s * g).toInt().coerceIn(-32768, 32767)
            out.putShort(v.toShort())
        }
        (out as Buffer).flip()
        buffer = out
    }

    override fun queueEndOfStream() {
        endOfStream = true
    }

    override fun getOutput(): ByteBuffer = buffer

    /**
     * Ended is reported only after the last output buffer has been drained.
     */
    override fun isEnded(): Boolean = endOfStream && !buffer.hasRemaining()

    override fun flush() {
        buffer = AudioProcessor.EMPTY_BUFFER
        endOfStream = false
    }

    override fun reset() {
        buffer = AudioProcessor.EMPTY_BUFFER
        endOfStream = false
        inputFormat = AudioFormat.NOT_SET
        outputFormat = AudioFormat.NOT_SET
    }

    companion object {
        /** Map a decibel boost to a linear gain multiplier. */
        fun fromDb(db: Double): Float = 10.0.pow(db / 20.0).toFloat().coerceIn(0f, 4f)
    }
}
