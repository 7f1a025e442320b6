/*
 * On Android 13 and later, asks for notification permission. It then registers a callback so that
 * each code MarsSmsReceiver reports is passed to the auth view model as typed input.
 */
package com.pelrofen.mars

import android.Manifest
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import com.pelrofen.mars.ui.auth.AuthViewModel
import com.pelrofen.mars.util.MarsSmsReceiver

internal fun listenForSmsCodes(
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    authVm: AuthViewModel
) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
    MarsSmsReceiver.setOnCodeReceived { code -> authVm.onCodeChanged(code) }
}
