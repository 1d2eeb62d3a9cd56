package com.elmetro.mamaapp

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start, not a test: the launcher opens LoginActivity on Robolectric, the phone, after the host's
 * part; it prints the texts of each screen the app shows. Run with `mvn test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    private fun textos(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { textos(v.getChildAt(it)) }
        v is TextView -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString()).filter { it.isNotEmpty() }
        else -> emptyList()
    }

    @Test fun start() {
        iniciarHost()
        var pantalla: Activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        while (true) {
            Thread.sleep(2000)
            shadowOf(pantalla.mainLooper).idle()
            println("== ${pantalla.javaClass.simpleName}: ${textos(pantalla.window.decorView).joinToString(" | ")}")
            val siguiente = shadowOf(pantalla).nextStartedActivity ?: break
            pantalla = abrirIntent(siguiente)
        }
    }
}
