/*
 * Entry activity: it records the application context, draws edge to edge and requests notification
 * permission when needed. It then hands the whole UI to the Compose App.
 */
package win.taptap.musicmanager.client

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

import win.taptap.musicmanager.client.ui.App

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AndroidContextHolder.setContext(applicationContext)
        enableEdgeToEdge()
        requestNotificationPermission()
        setContent {
            App()
        }
    }

    // Android 13+ requires runtime permission for notifications.
    private fun requestNotificationPermission() {
        // Below API 33, posting notifications needs no runtime grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        // Skipping when the permission is already granted keeps the system dialog from appearing
        // on every launch.
        if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
    }
}
