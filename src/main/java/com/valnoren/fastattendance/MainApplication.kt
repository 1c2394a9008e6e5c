/*
 * Application class that applies the locale chosen through the LocalizationActivity library to the
 * application context. On startup it also registers the app's default notification channel.
 */
package com.valnoren.fastattendance

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import com.akexorcist.localizationactivity.core.LocalizationApplicationDelegate

class MainApplication : Application() {

    internal var localizationDelegate = LocalizationApplicationDelegate(this)

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context here makes resources resolve in the selected locale from the
        // start.
        super.attachBaseContext(localizationDelegate.attachBaseContext(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        localizationDelegate.onConfigurationChanged(this)
    }

    override fun getApplicationContext(): Context {
        // Callers such as MainActivity's uses of applicationContext get this localized wrapper
        // instead of the plain context.
        return localizationDelegate.getApplicationContext(super.getApplicationContext())
    }

    override fun onCreate() {
        super.onCreate()

        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Notification channels only exist on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            // Notifications posted to the channel id "default" on API 26 and above need this
            // channel to exist.
            val channel = NotificationChannel("default", "GoUni", importance).apply {
                description = "GoUni Notifications"
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
