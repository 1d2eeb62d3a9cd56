/*
 * Puts the "facturas" category and title extras on its intent before the parent onCreate reads
 * them.
 */
package com.elmetro.mamaapp

import android.os.Bundle

/** ListaActivity for the category "facturas". */
class FacturasActivity : ListaActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        intent.putExtra("cat", "facturas").putExtra("titulo", "FACTURAS")
        super.onCreate(savedInstanceState)
    }
}
