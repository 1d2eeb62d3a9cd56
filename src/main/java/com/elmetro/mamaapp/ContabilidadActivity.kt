/*
 * Writes the "contabilidad" category and its title into its own intent before ListaActivity's
 * onCreate reads those extras.
 */
package com.elmetro.mamaapp

import android.os.Bundle

/** ListaActivity for the category "contabilidad". */
class ContabilidadActivity : ListaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("cat", "contabilidad").putExtra("titulo", "CONTABILIDAD")
        super.onCreate(savedInstanceState)
    }
}
