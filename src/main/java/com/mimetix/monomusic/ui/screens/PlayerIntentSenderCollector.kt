/*
 * Acts as a flow collector that launches every PendingIntent it receives, built into an
 * IntentSenderRequest, on the given launcher. It does so one emission at a time, in the order the
 * flow emits them.
 */
package com.mimetix.monomusic.ui.screens

import android.app.PendingIntent

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest

import kotlinx.coroutines.flow.FlowCollector

internal class PlayerIntentSenderCollector(
    private val intentSenderLauncher: ManagedActivityResultLauncher<IntentSenderRequest, ActivityResult>
) : FlowCollector<PendingIntent> {
    override suspend fun emit(value: PendingIntent) {
        intentSenderLauncher.launch(IntentSenderRequest.Builder(value).build())
    }
}
