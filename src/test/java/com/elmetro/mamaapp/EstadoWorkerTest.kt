/*
 * Robolectric tests of the periodic state check. They confirm that MainActivity schedules the
 * check, and that a changed state is cached, drawn in the widget, shown through the active icon
 * alias and notified only once. They also confirm that a failed fetch changes nothing. The worker
 * runs through WorkManager itself, and files in the hosting folder decide what the state endpoint
 * answers.
 */
package com.elmetro.mamaapp

import android.Manifest
import android.app.Notification
import android.app.NotificationManager

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.model.WorkSpec

import java.util.concurrent.TimeUnit

import kotlin.concurrent.thread

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class EstadoWorkerTest : HostTest() {

    private val notificaciones get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Runs the worker once through WorkManager, as its schedule would. */
    private fun ejecutar() {
        val pedido = OneTimeWorkRequest.from(EstadoWorker::class.java)
        val wm = WorkManager.getInstance(app)
        wm.enqueue(pedido)
        // A retry leaves the work ENQUEUED with at least one attempt, so that also counts as
        // finished. Otherwise a failing fetch would keep the wait going until it gives up.
        esperar { wm.getWorkInfoById(pedido.id).get().let { it.state.isFinished || it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount > 0 } }
    }

    @Test fun mainActivityProgramaElChequeo() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        val wm = WorkManagerImpl.getInstance(app)
        var trabajos = listOf<WorkInfo>()
        esperar { wm.getWorkInfosForUniqueWork("chequeo_estado").get().also { trabajos = it }.isNotEmpty() }
        var spec: WorkSpec? = null
        thread { spec = wm.workDatabase.workSpecDao().getWorkSpec(trabajos.single().id.toString()) }.join()
        assertEquals(EstadoWorker::class.java.name, spec!!.workerClassName)
        assertEquals(TimeUnit.MINUTES.toMillis(15), spec!!.intervalDuration)
    }

    @Test fun unEstadoNuevoSeGuardaMuestraYNotifica() {
        val widget = nuevoWidget()
        cache.edit().putString("estado", "ALDIA").commit()
        hosting("estado", "enviada")
        ejecutar()
        assertEquals("ENVIADA", cache.getString("estado", null))
        assertEquals("ENVIADA", textoWidget(widget))
        assertEquals(listOf("IconoEnviada"), aliasActivos())
        assertEquals("ENVIADA", notificaciones.single().extras.getString(Notification.EXTRA_TEXT))
        // A second run with the same state must not notify again, so exactly one notification
        // remains.
        ejecutar()
        assertEquals(1, notificaciones.size)
    }

    @Test fun sinConexionLaCacheNoCambia() {
        cache.edit().putString("estado", "ALDIA").commit()
        // No state file exists in the hosting folder, so the fetch fails and the worker retries
        // without touching the cache.
        ejecutar()
        assertEquals("ALDIA", cache.getString("estado", null))
        assertEquals(0, notificaciones.size)
    }
}
