package com.elmetro.mamaapp

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {

    /** GET that returns the body; any answer other than 200 throws. Call it off the main thread. */
    fun get(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        try {
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("HTTP ${conn.responseCode} de $url")
            return conn.inputStream.bufferedReader().readText()
        } finally {
            conn.disconnect()
        }
    }
}
