/*
 * Runs as a scheduled job that posts one reminder notification opening OverviewActivity, then
 * cancels its own job so the scheduler drops it. onStartJob drives the flow: it calls
 * sendNotification first, then looks up the JobScheduler and cancels by params.jobId. On Android O
 * and later, sendNotification registers the "ContentValues" channel before building a notification
 * on that same channel id, because those versions do not show a notification posted to a channel
 * that has not been created.
 */
package com.soltavo.you.extensions

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.soltavo.you.R
import com.soltavo.you.ui.OverviewActivity

import java.util.Random

class JobSchedulerService : JobService() {

    /**
     * startJob sends the notification and cancels the job
     * @param params JobParameters
     * @return Boolean true if job should continue running
     */
    override fun onStartJob(params: JobParameters): Boolean {

        sendNotification()

        // A missing JobScheduler throws here rather than letting the cancel below be skipped
        // silently.
        val jobScheduler = applicationContext.getSystemService(JobScheduler::class.java)
            ?: throw NullPointerException()

        // Runs after the notification is posted and removes this job id from the scheduler so it
        // does not fire again.
        jobScheduler.cancel(params.jobId)

        return true
    }

    /**
     * sendNotification send Notification, creating the channel on SDK Version >= 26
     */
    fun sendNotification(){

        // With request code 0 and equal intents, repeated calls resolve to the same PendingIntent,
        // and a tap on the notification opens OverviewActivity.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext,
            0,
            Intent(
                applicationContext,
                OverviewActivity::class.java
            ),
            0
        )

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            val name: CharSequence = applicationContext.getString(R.string.app_name)
            val description: String = applicationContext.getString(R.string.app_name)

            // Creating a channel whose id already exists does not add a second channel, so this
            // runs on every notification; low importance means the notification makes no sound on
            // these versions.
            val channel = NotificationChannel("ContentValues", name, NotificationManager.IMPORTANCE_LOW)
            channel.description = description

            val notificationManager = applicationContext.getSystemService(NotificationManager::class.java)
                ?: throw NullPointerException()
            notificationManager.createNotificationChannel(channel)
        }

        val bitmap = BitmapFactory.decodeResource(applicationContext.resources, R.mipmap.ic_launcher)

        // Uses the same "ContentValues" id as the channel created above, and auto-cancel removes
        // the notification once it is tapped.
        val notification = NotificationCompat.Builder(applicationContext, "ContentValues")
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText("Let's start taking photos")
            .setAutoCancel(true)
            .setChannelId("ContentValues")
            .setSound(null)
            .setContentIntent(pendingIntent)
            .setLargeIcon(bitmap)
            .setSmallIcon(R.drawable.logo_alpha)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setShowWhen(true)
            .setDefaults(Notification.DEFAULT_SOUND)
            .setLocalOnly(true)
            .build()
        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        // A random id posts each notification separately instead of replacing the previous one,
        // unless two ids happen to collide.
        notificationManagerCompat.notify(Random().nextInt(),notification)
    }

    /**
     * onStopJob called when the job is stopped by the system
     * @param params JobParameters
     * @return true if job needs to be rescheduled with system.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        // true job needs to reschedule with system
        return true
    }
}
