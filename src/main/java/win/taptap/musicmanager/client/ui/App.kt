/*
 * Root of the client UI: builds one AppStore bound to this composition's coroutine scope, observes
 * its state flow, and picks a splash, sign-in or main screen from the booting and authenticated
 * flags. The main screen wraps the current Screen in a Scaffold whose title, back arrow and bottom
 * player bar all follow the same state. All user actions go back to the store, which emits new
 * state and drives recomposition. The store is released when App leaves composition.
 */
package win.taptap.musicmanager.client.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import win.taptap.musicmanager.client.PlatformBackHandler
import win.taptap.musicmanager.client.store.AppState
import win.taptap.musicmanager.client.store.AppStore
import win.taptap.musicmanager.client.store.Screen

@Composable
fun App() {
    // The store's coroutines run in this scope, so Compose cancels them when App leaves
    // composition.
    val scope = rememberCoroutineScope()
    // remember keeps a single store across recompositions; without it every recomposition would
    // build a fresh store and lose all state.
    val store = remember { AppStore(scope) }
    // Each new emission from the store's state flow triggers recomposition of everything below.
    val state by store.state.collectAsState()

    AudioManagerTheme {
        Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            // Splash while booting, then sign-in until authenticated.
            if (state.booting) Splash() else if (!state.authenticated) SignInScreen(state, store) else MainScreen(state, store)
        }
    }

    // Keyed on Unit, so this runs once; the store is released only when App itself is disposed,
    // not on screen changes.
    DisposableEffect(Unit) { onDispose { store.release() } }
}

@Composable
private fun Splash() {
    // Radial gradient from a fixed dark blue in the centre out to the theme background, so the
    // edges blend into the surface.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    listOf(Color(0xFF1B2540), MaterialTheme.colorScheme.background)
                )
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("Audio", color = MaterialTheme.colorScheme.onBackground,
                fontSize = 34.sp, fontWeight = FontWeight.Bold)
            Text("Manager", color = MaterialTheme.colorScheme.primary,
                fontSize = 34.sp, fontWeight = FontWeight.Bold)
            CircularProgressIndicator(
                modifier = Modifier.padding(top = 24.dp).size(26.dp),
            )
        }
    }
}

@Composable
private fun MainScreen(s: AppState, store: AppStore) {
    val snackbar = remember { SnackbarHostState() }
    // Keyed on messageId, so repeating the same text under a new id still shows again;
    // showSnackbar suspends until the snackbar is dismissed or times out, and only then is the
    // message cleared. A new id arriving first cancels this run before clearMessage.
    LaunchedEffect(s.messageId) {
        s.message?.let { snackbar.showSnackbar(it); store.clearMessage() }
    }

    // Disabled on Moods, the top-level screen, so the platform handles back there; on every other
    // screen back goes to the store.
    PlatformBackHandler(enabled = s.screen != Screen.Moods) { store.back() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Filled.GraphicEq, null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(20.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            when (s.screen) {
                                Screen.Moods -> "Audio Manager"
                                // Falls back to "Mood" when no mood is selected or its mood is
                                // null.
                                Screen.MoodDetail -> s.selectedMood?.mood?.name ?: "Mood"
                                Screen.Search -> "Search"
                                Screen.Settings -> "Settings"
                                Screen.NowPlaying -> "Now Playing"
                                Screen.Downloads -> "Downloads"
                                Screen.MoodSettings -> "Configure moods"
                            },
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                },
                navigationIcon = {
                    if (s.screen != Screen.Moods) {
                        IconButton(onClick = { store.back() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    }
                },
                actions = { TopActions(s, store) },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        bottomBar = {
            if (s.current != null && s.screen != Screen.NowPlaying) {
                PlayerBar(s, store)
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad), contentAlignment = Alignment.TopStart) {
            when (s.screen) {
                Screen.Moods -> MoodsScreen(s, store)
                Screen.MoodDetail -> MoodDetailScreen(s, store)
                Screen.Search -> SearchScreen(s, store)
                Screen.Settings -> SettingsScreen(s, store)
                Screen.NowPlaying -> NowPlayingScreen(s, store)
                Screen.Downloads -> DownloadsScreen(s, store)
                Screen.MoodSettings -> MoodSettingsScreen(s, store)
            }
        }
    }
}
