package com.elmetro.mamaapp

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.TextView

import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl

import java.io.File

import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The host's part, as a phone does it: androidx.startup's provider, which starts WorkManager. */
fun iniciarHost() =
    Robolectric.setupContentProvider(InitializationProvider::class.java, "com.elmetro.mamaapp.androidx-startup")

/** Opens the activity that an app's intent names, as the system would. */
fun abrirIntent(intent: Intent): Activity {
    @Suppress("UNCHECKED_CAST")
    val clase = Class.forName(intent.component!!.className) as Class<out Activity>
    return Robolectric.buildActivity(clase, intent).setup().get()
}

/** Each test starts on a new install, with an empty data folder for the hosting stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {

    val app: Application get() = RuntimeEnvironment.getApplication()
    val cache get() = app.getSharedPreferences("estado_cache", Context.MODE_PRIVATE)

    @Before fun nuevoHost() {
        File("target/hosting").deleteRecursively()
        // As in a new process: no androidx.startup or WorkManager instance is left from the test before.
        for ((clase, campo) in listOf(AppInitializer::class.java to "sInstance",
                WorkManagerImpl::class.java to "sDefaultInstance", WorkManagerImpl::class.java to "sDelegatedInstance"))
            clase.getDeclaredField(campo).apply { isAccessible = true }.set(null, null)
        iniciarHost()
    }

    fun texto(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    fun hosting(ruta: String, contenido: String) =
        File("target/hosting", ruta).apply { parentFile!!.mkdirs() }.writeText(contenido)

    /** Runs the main thread until the app's background work has done what is awaited. */
    fun esperar(hecho: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (hecho()) return; Thread.sleep(20) }
        throw AssertionError("no ocurrió")
    }

    fun aliasActivos() = listOf("IconoDefault", "IconoEnviada", "IconoAlDia", "IconoPendiente", "IconoProgramada",
        "IconoTrimestre").filter { app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.elmetro.mamaapp.$it")) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED }

    fun nuevoWidget() = shadowOf(AppWidgetManager.getInstance(app)).createWidget(EstadoWidget::class.java, R.layout.widget_estado)

    fun textoWidget(id: Int) = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id)
        .findViewById<TextView>(R.id.widgetEstado).text.toString()
}
