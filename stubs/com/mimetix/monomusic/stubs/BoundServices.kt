package com.mimetix.monomusic.stubs

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for Android's service binding, which Robolectric does not run: there a bindService call gets
 * only the binder registered for its intent. This creates the real service through Robolectric's
 * service controller and registers the binder its onBind returns for [action], as the system would hand
 * it to a client that binds with that action.
 */
object BoundServices {
    fun <T : Service> start(serviceClass: Class<T>, action: String): T {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, serviceClass)
        val intent = Intent(action).setComponent(component)
        val service = Robolectric.buildService(serviceClass, intent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service.onBind(intent))
        return service
    }
}
