/*
 * Drives PinActivity through its on-screen keypad. Creating a PIN needs the same four digits
 * twice, and a mismatch restarts creation without saving. Verify mode rejects a wrong PIN, moves
 * the task to the back on Back and opens MainActivity once the right PIN is typed.
 */
package com.elmetro.mamaapp

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PinActivityTest : HostTest() {

    private fun abrir(modo: String) = Robolectric.buildActivity(PinActivity::class.java,
        Intent(app, PinActivity::class.java).putExtra("mode", modo)).setup().get()

    /**
     * Depth-first search of the view tree for the first GridLayout, the one that holds the keys.
     */
    private fun teclado(v: View): GridLayout? = v as? GridLayout
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { teclado(g.getChildAt(it)) } }

    /** Presses the keys of the GridLayout by their labels. */
    private fun teclear(a: PinActivity, teclas: List<String>) {
        val grid = teclado(a.window.decorView)!!
        // single fails the test if a label is missing from the grid or appears twice.
        for (t in teclas) (0 until grid.childCount).map { grid.getChildAt(it) as TextView }.single { it.text == t }.performClick()
    }

    private fun siguiente(a: PinActivity) = shadowOf(a).nextStartedActivity?.component?.className

    @Test fun crearConRepeticionIgualGuardaElPin() {
        val a = abrir("create")
        // 1, 2, 5, ⌫, 3, 4 leaves 1234, since ⌫ removes the last digit. The fourth digit then
        // moves the screen to the repeat step.
        teclear(a, listOf("1", "2", "5", "⌫", "3", "4"))
        assertEquals("Repite el PIN", texto(a, R.id.titulo))
        teclear(a, listOf("1", "2", "3", "4"))
        assertEquals("1234", AuthPrefs.getPin(app))
        assertEquals(MainActivity::class.java.name, siguiente(a))
    }

    @Test fun crearConRepeticionDistintaVuelveAEmpezar() {
        val a = abrir("create")
        // Eight presses: 1234 is the first entry and 4321 the repeat, which does not match.
        teclear(a, listOf("1", "2", "3", "4", "4", "3", "2", "1"))
        assertEquals("No coincide. Crea un PIN", texto(a, R.id.titulo))
        assertEquals("Vuelve a intentarlo", texto(a, R.id.msg))
        assertNull(AuthPrefs.getPin(app))
        assertNull(siguiente(a))
    }

    @Test fun verificarPinYAtras() {
        AuthPrefs.savePin(app, "1234")
        val a = abrir("verify")
        teclear(a, listOf("1", "1", "1", "1"))
        assertEquals("PIN incorrecto", texto(a, R.id.msg))
        assertNull(siguiente(a))
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        teclear(a, listOf("1", "2", "3", "4"))
        assertEquals(MainActivity::class.java.name, siguiente(a))
    }
}
