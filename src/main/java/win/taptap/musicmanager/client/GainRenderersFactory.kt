/*
 * Gives ExoPlayer a renderer factory whose audio sink sends PCM through the supplied
 * GainAudioProcessor, so changing that processor's gain changes playback. Float output is forced
 * off whatever enableFloatOutput says, because the processor only handles 16-bit samples and
 * reports itself inactive for other encodings.
 */
package win.taptap.musicmanager.client

import android.content.Context

import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink

/**
 * A [DefaultRenderersFactory] whose audio sink routes PCM through [GainAudioProcessor].
 */
internal class GainRenderersFactory(
    context: Context,
    private val gainProcessor: GainAudioProcessor,
) : DefaultRenderersFactory(context) {

    override fun buildAudioSink(
        context: Context,
        enableFloatOutput: Boolean,
        enableAudioTrackPlaybackParams: Boolean,
    ): AudioSink =
        DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(gainProcessor))
            .setEnableFloatOutput(false)
            .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
            .build()
}
