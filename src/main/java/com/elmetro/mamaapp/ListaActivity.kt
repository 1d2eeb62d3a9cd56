/*
 * Screen that downloads the whole document list on a worker thread and keeps only the entries
 * whose "categoria" equals the "cat" extra. It shows their "nombre" values, and tapping a row
 * opens that entry's "url" with ACTION_VIEW. Subclasses set both extras before this onCreate runs.
 */
package com.elmetro.mamaapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.concurrent.thread

import org.json.JSONObject

/** Lists the documents of the category in the "cat" extra under the "titulo" extra; a tap opens one. */
open class ListaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lista)
        val cat = intent.getStringExtra("cat")
        findViewById<TextView>(R.id.titulo).text = intent.getStringExtra("titulo")
        val msg   = findViewById<TextView>(R.id.msg)
        val lista = findViewById<ListView>(R.id.lista)

        // The download stays off the main thread. Any failure becomes null, so the UI thread can
        // show "Sin conexion" instead of a list.
        thread {
            val docs = try {
                val arr = JSONObject(ApiClient.get("https://api.example/api/documentos.php"))
                    .getJSONArray("documentos")
                (0 until arr.length()).map { arr.getJSONObject(it) }
                    .filter { it.getString("categoria") == cat }
            } catch (_: Exception) { null }

            runOnUiThread {
                if (docs == null) { msg.text = "Sin conexion"; return@runOnUiThread }
                lista.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
                    docs.map { it.getString("nombre") })
                // pos indexes docs directly because the adapter was built from docs in the same
                // order.
                lista.setOnItemClickListener { _, _, pos, _ ->
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(docs[pos].getString("url"))))
                }
            }
        }
    }
}
