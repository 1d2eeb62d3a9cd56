/*
 * Shows a four-digit PIN pad that either checks the entry against the PIN stored through AuthPrefs
 * or, when started with the "create" mode extra, asks for a PIN twice and saves it. Keypad buttons
 * are found at runtime by walking the view tree and wiring each GridLayout cell by its label.
 * Digits collect in pinActual, and the fourth digit calls procesar, which clears the buffer and
 * then advances the creation phase, saves, or compares. Any success opens MainActivity and closes
 * this screen.
 */
package com.elmetro.mamaapp

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class PinActivity : AppCompatActivity() {

    private lateinit var titulo: TextView
    private lateinit var puntos: TextView
    private lateinit var msg: TextView

    private val pinActual = StringBuilder()
    /**
     * Only the value "create" switches to the two-step flow; a missing extra or any other value
     * verifies.
     */
    private var modo = "verify"
    /**
     * In phase 1 the first entry is kept in pinTemporal, and phase 2 compares the repeated entry
     * against it.
     */
    private var fase = 1
    private var pinTemporal = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        titulo = findViewById(R.id.titulo)
        puntos = findViewById(R.id.puntos)
        msg = findViewById(R.id.msg)

        modo = intent.getStringExtra("mode") ?: "verify"
        titulo.text = if (modo == "create") "Crea un PIN de 4 digitos" else "Introduce tu PIN"

        // Back sends the whole task to the background instead of finishing this activity.
        onBackPressedDispatcher.addCallback(this, object : androidx.activity.OnBackPressedCallback(true) {
            override fun handleOnBackPressed() { moveTaskToBack(true) }
        })

        engancharTeclado()
    }

    // --- CLAVE: recorre todas las vistas y engancha cada botón por su texto ---
    private fun engancharTeclado() {
        val raiz = window.decorView.findViewById<android.view.View>(android.R.id.content)
        recorrer(raiz)
    }

    private fun recorrer(v: android.view.View) {
        // Only direct TextView children of a GridLayout are wired. For example, a cell labelled
        // "7" calls onDigito("7"), "⌫" calls onBorrar, and a label not starting with a digit gets
        // no listener.
        if (v is GridLayout) {
            for (i in 0 until v.childCount) {
                val hijo = v.getChildAt(i)
                if (hijo is TextView) {
                    val t = hijo.text
                    when {
                        t == "⌫" -> hijo.setOnClickListener { onBorrar() }
                        t.isNotEmpty() && t[0].isDigit() -> {
                            hijo.setOnClickListener { onDigito(hijo.text.toString()) }
                        }
                    }
                }
            }
        } else if (v is ViewGroup) {
            for (i in 0 until v.childCount) recorrer(v.getChildAt(i))
        }
    }

    private fun onDigito(d: String) {
        if (pinActual.length < 4) {
            pinActual.append(d)
            actualizarPuntos()
            if (pinActual.length == 4) procesar()
        }
    }

    private fun onBorrar() {
        if (pinActual.isNotEmpty()) {
            pinActual.deleteCharAt(pinActual.length - 1)
            actualizarPuntos()
        }
    }

    private fun actualizarPuntos() {
        // With two digits entered this shows "● ● _ _".
        puntos.text = (0 until 4).joinToString(" ") { if (it < pinActual.length) "●" else "_" }
    }

    private fun procesar() {
        val pin = pinActual.toString()
        // The buffer is cleared before branching, so every outcome starts the next entry empty,
        // and the final actualizarPuntos redraws four blanks.
        pinActual.clear()

        if (modo == "create") {
            if (fase == 1) {
                pinTemporal = pin
                fase = 2
                titulo.text = "Repite el PIN"
                msg.text = ""
            } else {
                if (pin == pinTemporal) {
                    AuthPrefs.savePin(this, pin)
                    irAPrincipal()
                } else {
                    fase = 1
                    pinTemporal = ""
                    titulo.text = "No coincide. Crea un PIN"
                    msg.text = "Vuelve a intentarlo"
                }
            }
        } else {
            // If reading the stored PIN throws, the user stays here with an error message.
            try {
                if (AuthPrefs.getPin(this) == pin) irAPrincipal()
                else msg.text = "PIN incorrecto"
            } catch (e: Exception) {
                msg.text = "Error de seguridad"
            }
        }
        actualizarPuntos()
    }

    private fun irAPrincipal() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
