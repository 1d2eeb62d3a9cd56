/*
 * Covers two LoginActivity paths. A wrong activation code shows an error and starts nothing. A
 * stored PIN sends the user straight to PinActivity in verify mode while the login screen
 * finishes.
 */
package com.elmetro.mamaapp

import android.view.View
import android.widget.EditText

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : HostTest() {

    @Test fun codigoIncorrectoNoActiva() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With nothing stored yet, the layoutLogin section starts hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.layoutLogin).visibility)
        a.findViewById<EditText>(R.id.codigoActivacion).setText("0000")
        a.findViewById<View>(R.id.btnActivar).performClick()
        assertEquals("Codigo incorrecto", texto(a, R.id.msgActivacion))
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test fun conPinVaAVerificarlo() {
        // The PIN is saved before the activity is built, so onCreate already finds it.
        AuthPrefs.savePin(app, "1234")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val siguiente = shadowOf(a).nextStartedActivity
        assertEquals(PinActivity::class.java.name, siguiente.component!!.className)
        assertEquals("verify", siguiente.getStringExtra("mode"))
        assertTrue(a.isFinishing)
    }
}
