package com.elmetro.mamaapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {

    companion object {
        private const val CODIGO_ACTIVACION = "<ACTIVATION_CODE>"
    }

    private lateinit var layoutActivacion: LinearLayout
    private lateinit var codigoInput: EditText
    private lateinit var btnActivar: LinearLayout
    private lateinit var msgActivacion: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ya hay PIN → ir directo a verificarlo
        if (AuthPrefs.hasPin(this)) {
            irAPin("verify")
            return
        }

        setContentView(R.layout.activity_login)

        layoutActivacion = findViewById(R.id.layoutActivacion)
        codigoInput      = findViewById(R.id.codigoActivacion)
        btnActivar       = findViewById(R.id.btnActivar)
        msgActivacion    = findViewById(R.id.msgActivacion)

        // Ocultar login, mostrar solo campo de código
        findViewById<LinearLayout>(R.id.layoutLogin).visibility = View.GONE
        layoutActivacion.visibility = View.VISIBLE

        btnActivar.setOnClickListener {
            // Only surrounding whitespace is trimmed. The comparison is exact and case-sensitive.
            val codigo = codigoInput.text.toString().trim()
            if (codigo == CODIGO_ACTIVACION) {
                // Activation is stored before moving to PIN creation.
                AuthPrefs.setActivated(this)
                irAPin("create")
            } else {
                msgActivacion.text = "Codigo incorrecto"
            }
        }
    }

    private fun irAPin(mode: String) {
        startActivity(Intent(this, PinActivity::class.java).putExtra("mode", mode))
        // Finishing removes this screen from the back stack, so Back from the PIN screen does not
        // return here.
        finish()
    }
}
