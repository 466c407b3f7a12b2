/*
 * Tests GainAudioProcessor on 16-bit mono PCM: scaling with clamping, a trailing odd byte, the dB
 * conversion and its cap, end of stream and flush, and refusal of other encodings. run() packs
 * samples into a direct buffer in native order, queues it, and reads back the output samples
 * together with the input bytes left over.
 */
package win.taptap.musicmanager.client

import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.AudioProcessor.AudioFormat
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GainAudioProcessorTest {
    private val pcm16 = AudioFormat(8000, 1, C.ENCODING_PCM_16BIT)

    /**
     * Returns the output samples and the number of input bytes that were not consumed.
     */
    private fun run(p: GainAudioProcessor, vararg samples: Int, oddByte: Boolean = false): Pair<List<Int>, Int> {
        val input = ByteBuffer.allocateDirect(samples.size * 2 + if (oddByte) 1 else 0).order(ByteOrder.nativeOrder())
        samples.forEach { input.putShort(it.toShort()) }
        if (oddByte) input.put(7)
        input.flip()
        p.queueInput(input)
        val out = p.output
        return List(out.remaining() / 2) { out.short.toInt() } to input.remaining()
    }

    @Test fun scalesAndClampsSamplesAndKeepsATrailingOddByte() {
        val p = GainAudioProcessor()
        assertEquals(pcm16, p.configure(pcm16))
        assertTrue(p.isActive)
        p.gain = 2f
        // A gain of 2 doubles 1000 to 2000. 20000 would become 40000, so it clamps to 32767, and
        // -20000 clamps to -32768.
        assertEquals(listOf(32767, -32768, 2000, -2000, 0) to 0, run(p, 20000, -20000, 1000, -1000, 0))
        p.gain = GainAudioProcessor.fromDb(-6.0)
        // -6 dB is a factor of about 0.501, so 10000 becomes 5011. The odd byte is not consumed
        // and stays in the input.
        assertEquals(listOf(5011) to 1, run(p, 10000, oddByte = true))
        // +30 dB would be about 31.6, but 4 comes back, so the gain is capped.
        assertEquals(4f, GainAudioProcessor.fromDb(30.0))
        assertEquals(1f, GainAudioProcessor.fromDb(0.0))
        p.queueEndOfStream()
        assertTrue(p.isEnded)
        p.flush()
        assertFalse(p.isEnded)
        assertFalse(p.output.hasRemaining())
    }

    @Test fun otherEncodingsBypassTheProcessor() {
        val p = GainAudioProcessor()
        p.configure(pcm16)
        for (encoding in listOf(C.ENCODING_PCM_FLOAT, C.ENCODING_PCM_8BIT, C.ENCODING_PCM_24BIT)) {
            // Float, 8-bit and 24-bit formats return NOT_SET and leave the processor inactive,
            // even after a 16-bit configure.
            assertEquals(AudioProcessor.AudioFormat.NOT_SET, p.configure(AudioFormat(8000, 1, encoding)))
            assertFalse(p.isActive)
        }
        p.configure(pcm16)
        // reset after a valid configure also leaves the processor inactive.
        p.reset()
        assertFalse(p.isActive)
    }
}
