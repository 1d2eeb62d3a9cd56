/*
 * Background job that fetches the state, upper-cases it and compares it with the value cached in
 * "estado_cache". Only when they differ does it store the new value with its sync time. It then
 * repaints the widgets, passes the state to IconoManager.actualizarIcono and posts a notification.
 * An unchanged state touches nothing.
 */
package com.elmetro.mamaapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

import org.json.JSONObject

/** Periodic check: a state that differs from the cached one is cached, shown and notified. */
class EstadoWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        // Any network or JSON failure returns retry, so WorkManager runs the job again later and
        // the cache stays as it was.
        val estado = try {
            JSONObject(ApiClient.get("https://api.example/api/estado.php")).getString("estado").uppercase()
        } catch (_: Exception) { return Result.retry() }

        val prefs = applicationContext.getSharedPreferences("estado_cache", Context.MODE_PRIVATE)
        if (estado != prefs.getString("estado", null)) {
            // commit writes to disk before returning, so the new state is persisted before the job
            // reports success.
            prefs.edit().putString("estado", estado).putLong("sync_ms", System.currentTimeMillis()).commit()
            EstadoWidget.refrescarTodos(applicationContext)
            IconoManager.actualizarIcono(applicationContext, estado)
            notificar(estado)
        }
        return Result.success()
    }

    private fun notificar(estado: String) {
        val nm = applicationContext.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(
                NotificationChannel("estado", "Estado", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // The fixed id 1 means each new state replaces the previous notification instead of adding
        // another.
        nm.notify(1, NotificationCompat.Builder(applicationContext, "estado")
            .setSmallIcon(R.drawable.icono_default)
            .setContentTitle("Nuevo estado")
            .setContentText(estado)
            .setAutoCancel(true)
            .build())
    }
}
