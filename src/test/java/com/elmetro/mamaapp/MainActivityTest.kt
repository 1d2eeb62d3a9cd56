/*
 * Robolectric tests of the status screen, driven by files written into the hosting folder. They
 * cover how each state is labelled and cached, what shows offline, the document counts per
 * category and the lists its buttons open. They also cover the widget refresh and how long the
 * periodic refresh and the launcher restart last. Robolectric only records started activities, so
 * helpers open each started intent by hand.
 */
package com.elmetro.mamaapp

import android.app.Activity
import android.app.ActivityManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.Message
import android.graphics.Color
import android.view.View
import android.widget.ListView

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

class MainActivityTest : HostTest() {

    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Each path becomes a file under docs whose content is its own path, so the category and name
     * come from the folder layout.
     */
    private fun documentos(vararg rutas: String) = rutas.forEach { hosting("docs/$it", it) }

    /** Presses a button of the status screen and opens the list it starts, once it has its documents. */
    private fun lista(a: Activity, boton: Int): Pair<Activity, ListView> {
        a.findViewById<View>(boton).performClick()
        val lista = abrirIntent(shadowOf(a).nextStartedActivity)
        val vista: ListView = lista.findViewById(R.id.lista)
        // The list fills from a background thread, so a non-null adapter means the download has
        // finished.
        esperar { vista.adapter != null }
        return lista to vista
    }

    /** The refreshes waiting on the main thread for this screen. */
    private fun refrescosEnCola(a: Activity): Int {
        // Counts the messages in the main looper's queue whose target is the activity's "handler"
        // field, walking the linked list from mMessages through next.
        val handler = ReflectionHelpers.getField<Any>(a, "handler")
        return generateSequence(ReflectionHelpers.getField<Message?>(Looper.getMainLooper().queue, "mMessages")) {
            ReflectionHelpers.getField(it, "next") }
            .count { it.target == handler }
    }

    private fun nombres(v: ListView) = (0 until v.adapter.count).map { v.adapter.getItem(it) }

    @Test fun pintaElEstadoYLoGuarda() {
        hosting("estado", "pendiente")
        val a = abrir()
        esperar { texto(a, R.id.label) == "FACTURA PENDIENTE" }
        assertEquals("🟥", texto(a, R.id.icon))
        assertEquals(Color.parseColor("#C62828"), a.findViewById<View>(R.id.root).backgroundTintList!!.defaultColor)
        assertEquals("PENDIENTE", cache.getString("estado", null))
        assertEquals("Actualizado ahora", texto(a, R.id.lblSync))
        assertEquals(listOf("IconoPendiente"), aliasActivos())
    }

    @Test fun sinConexionConservaLaCacheYSuAntiguedad() {
        // 150_000 ms is 2.5 minutes and must show as "Hace 2 min", so the age is rounded down.
        // Further down, 90 minutes shows as "Hace 1 h".
        cache.edit().putString("estado", "ENVIADA").putLong("sync_ms", System.currentTimeMillis() - 150_000).commit()
        val a = abrir()
        esperar { texto(a, R.id.label) == "Sin conexion" }
        assertEquals("!", texto(a, R.id.icon))
        assertEquals("Hace 2 min", texto(a, R.id.lblSync))
        assertEquals("ENVIADA", cache.getString("estado", null))
        cache.edit().putLong("sync_ms", System.currentTimeMillis() - 90 * 60_000).commit()
        val b = abrir()
        esperar { texto(b, R.id.label) == "Sin conexion" }
        assertEquals("Hace 1 h", texto(b, R.id.lblSync))
    }

    @Test fun pintaLaCacheEnseguidaYElOrdenDeLosEstados() {
        cache.edit().putString("estado", "TRIMESTRE PENDIENTE").commit()
        hosting("estado", "PREPARANDO")
        // create() runs only onCreate, so the label must already come from the cache before any
        // fetch.
        val a = Robolectric.buildActivity(MainActivity::class.java).create().get()
        assertEquals("TRIMESTRE HACIENDA", texto(a, R.id.label))
        assertEquals(listOf("IconoTrimestre"), aliasActivos())
        // The fetched "PREPARANDO" then replaces the cached state and switches the icon back to
        // the default alias.
        esperar { texto(a, R.id.label) == "PREPARANDO FACTURA" }
        assertEquals(listOf("IconoDefault"), aliasActivos())
    }

    @Test fun cuentaLosDocumentosPorCategoria() {
        documentos("contratos/a.pdf", "contratos/b.pdf", "ibi/c.pdf", "facturas/d.pdf")
        val a = abrir()
        // contratos has two files and ibi one, and the facturas file does not add to IMPUESTOS.
        esperar { texto(a, R.id.lblContratos) == "CONTRATOS (2)" }
        assertEquals("RECIBOS IBI (1)", texto(a, R.id.lblIbi))
        assertEquals("IMPUESTOS (0)", texto(a, R.id.lblOtros))
    }

    @Test fun contratosListaSusDocumentosYAbreUno() {
        documentos("contratos/a.pdf", "contratos/b.pdf", "ibi/c.pdf")
        val (lista, vista) = lista(abrir(), R.id.btnContratos)
        assertEquals("CONTRATO DE ALQUILER", texto(lista, R.id.titulo))
        assertEquals(listOf("a.pdf", "b.pdf"), nombres(vista))
        shadowOf(vista).performItemClick(1)
        // Row 1 is b.pdf, so the viewer receives the url built from that file's folder and name.
        assertEquals("https://api.example/docs/contratos/b.pdf", shadowOf(lista).nextStartedActivity.dataString)
    }

    @Test fun facturasYContabilidadMuestranLosSuyos() {
        documentos("facturas/f.pdf", "contabilidad/c.pdf", "otros/o.pdf")
        val a = abrir()
        assertEquals(listOf("f.pdf"), nombres(lista(a, R.id.btnFacturas).second))
        assertEquals(listOf("c.pdf"), nombres(lista(a, R.id.btnContabilidad).second))
    }

    @Test fun listaSinConexion() {
        val a = abrir()
        a.findViewById<View>(R.id.btnIbi).performClick()
        val lista = abrirIntent(shadowOf(a).nextStartedActivity)
        // With no docs folder the list request fails, and the list screen shows the offline
        // message.
        esperar { texto(lista, R.id.msg) == "Sin conexion" }
    }

    @Test fun elWidgetMuestraElEstadoNuevo() {
        val widget = nuevoWidget()
        cache.edit().putString("estado", "ALDIA").commit()
        hosting("estado", "ALDIA")
        // The widget was drawn before the cache was written. Opening the screen must repaint it
        // even though the fetched state equals the cached one.
        assertEquals("Sin datos", textoWidget(widget))
        abrir()
        esperar { textoWidget(widget) == "ALDIA" }
    }

    @Test fun unSoloCicloDeRefrescoQueAcabaAlCerrar() {
        hosting("estado", "ENVIADA")
        val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
        esperar { texto(pantalla.get(), R.id.label) == "FACTURA ENVIADA" }
        // After the first fetch exactly one refresh is queued. Pausing and resuming must not start
        // a second cycle.
        assertEquals(1, refrescosEnCola(pantalla.get()))
        hosting("estado", "ALDIA")
        pantalla.pause().resume() // back from another screen, and closed while it fetches
        shadowOf(Looper.getMainLooper()).idle()
        pantalla.destroy()
        esperar { texto(pantalla.get(), R.id.label) == "AL DIA" }
        // Destroying drops the pending refresh, while the fetch already under way may still update
        // the label.
        assertEquals(0, refrescosEnCola(pantalla.get()))
    }

    @Test fun elLauncherSoloSeReiniciaConUnEstadoNuevo() {
        val inicio = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "launcher" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), inicio)
        val am = app.getSystemService(ActivityManager::class.java)
        hosting("estado", "ENVIADA")
        val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The first new state must restart the home-screen app registered above, which Robolectric
        // records as the killed background package.
        esperar { shadowOf(am).backgroundPackage == "launcher" }
        // Resets that record to a marker, so the later resume with an unchanged state and only new
        // documents must leave it as "ninguno".
        am.killBackgroundProcesses("ninguno")
        documentos("ibi/c.pdf")
        pantalla.pause().resume()
        esperar { texto(pantalla.get(), R.id.lblIbi) == "RECIBOS IBI (1)" }
        assertEquals("ninguno", shadowOf(am).backgroundPackage)
    }
}
