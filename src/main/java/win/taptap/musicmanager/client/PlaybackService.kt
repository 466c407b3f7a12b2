package win.taptap.musicmanager.client

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

/** Bundle "seconds" (Int): fade length at track changes, 0 = off. */
val CROSSFADE_COMMAND = SessionCommand("crossfade", Bundle.EMPTY)

/** Bundle "seconds" (Long): pause after that long, 0 = cancel. */
val SLEEP_TIMER_COMMAND = SessionCommand("sleep_timer", Bundle.EMPTY)

/**
 * Owns the ExoPlayer and the media session that [MediaControllerAudioPlayer] connects to.
 */
class PlaybackService : MediaSessionService() {
    private val gainProcessor = GainAudioProcessor()
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var player: ExoPlayer
    private var session: MediaSession? = null
    private var crossfadeMs = 0L

    private val sleep = Runnable { player.pause() }

    // Volume rises over the first crossfadeMs of an item and falls over its last crossfadeMs.
    private val fade = object : Runnable {
        override fun run() {
            val duration = player.duration
            val position = player.currentPosition
            player.volume = if (crossfadeMs <= 0 || duration <= 0) 1f
            else (minOf(position, duration - position).toFloat() / crossfadeMs).coerceIn(0f, 1f)
            if (crossfadeMs > 0) handler.postDelayed(this, 100)
        }
    }

    override fun onCreate() {
        super.onCreate()
        player = ExoPlayer.Builder(this, GainRenderersFactory(this, gainProcessor)).build()
        player.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                gainProcessor.gain = GainAudioProcessor.fromDb(mediaItem?.mediaMetadata?.extras?.getDouble("gainDb") ?: 0.0)
            }
        })
        session = MediaSession.Builder(this, player).setCallback(object : MediaSession.Callback {
            override fun onConnect(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): MediaSession.ConnectionResult =
                MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailableSessionCommands(
                        MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS.buildUpon()
                            .add(CROSSFADE_COMMAND)
                            .add(SLEEP_TIMER_COMMAND)
                            .build(),
                    )
                    .build()

            override fun onCustomCommand(
                session: MediaSession,
                controller: MediaSession.ControllerInfo,
                customCommand: SessionCommand,
                args: Bundle,
            ): ListenableFuture<SessionResult> {
                when (customCommand.customAction) {
                    CROSSFADE_COMMAND.customAction -> {
                        crossfadeMs = args.getInt("seconds") * 1000L
                        handler.removeCallbacks(fade)
                        fade.run()
                    }
                    SLEEP_TIMER_COMMAND.customAction -> {
                        handler.removeCallbacks(sleep)
                        val seconds = args.getLong("seconds")
                        if (seconds > 0) handler.postDelayed(sleep, seconds * 1000)
                    }
                }
                return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
        }).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        session?.release()
        session = null
        player.release()
        super.onDestroy()
    }
}
