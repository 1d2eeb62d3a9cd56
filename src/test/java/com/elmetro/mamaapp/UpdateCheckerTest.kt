/*
 * Tests the update flow the status screen starts. A higher version in the hosting folder brings up
 * a dialog, and accepting it leads to the unknown-sources settings when installs are not allowed.
 * Exactly one download is then queued. On the completion broadcast, the installer opens only if
 * the bytes match the published SHA-256; otherwise the file is deleted and an error dialog
 * appears. A version of 1 brings no dialog.
 */
package com.elmetro.mamaapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings

import java.io.File
import java.net.URL

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class UpdateCheckerTest : HostTest() {

    private fun abrir(version: String): Activity {
        // The version file plus the APK make version.json answer with that version and the APK's
        // SHA-256 hash.
        hosting("apk/version", version)
        hosting("apk/app-release.apk", "APK v$version")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    /**
     * Accepts the update, allows installs from the settings screen, and does the device's part of the
     * download: it writes the bytes to the request's destination and reports the download complete.
     */
    private fun actualizar(a: Activity, descarga: (ByteArray) -> ByteArray): File {
        // Robolectric keeps this between tests: a new device allows no installs.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The version check runs in the background, so the dialog appears only after some turns of
        // the main looper.
        esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialogo = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Nueva versión disponible", shadowOf(dialogo).title)
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The other request for a result is MainActivity's POST_NOTIFICATIONS.
        val ajustes = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.requestCode == 9001 }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.intent.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Returning from settings with installs now allowed lets the download start.
        shadowOf(a).receiveResult(ajustes.intent, Activity.RESULT_OK, null)

        // The download manager, another app, sends the completion.
        assertEquals(Context.RECEIVER_EXPORTED, shadowOf(app).registeredReceivers
            .single { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }.flags)
        val descargas = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, descargas.requestCount)
        val pedido = shadowOf(descargas.getRequest(0)) // the shadow's first id
        assertEquals("https://updates.example/apk/app-release.apk", pedido.uri.toString())
        val apk = File(pedido.destination.path!!)
        // The test acts as the download manager. It fetches the real bytes from the request's uri,
        // lets the lambda change them, and writes them where the app asked.
        apk.writeBytes(descarga(URL(pedido.uri.toString()).readBytes()))
        // The broadcast carries that request's id, so the app takes it as the completion of its
        // own download.
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        return apk
    }

    @Test fun unaDescargaVerificadaAbreElInstalador() {
        val a = abrir("2")
        actualizar(a) { it }
        val instalador = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("content://com.elmetro.mamaapp.fileprovider", "${instalador.data!!.scheme}://${instalador.data!!.authority}")
        assertEquals("application/vnd.android.package-archive", instalador.type)
        // Only the read-grant bit is checked, because other flags may be set as well.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, instalador.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test fun unaDescargaDistintaSeBorra() {
        val a = abrir("2")
        val apk = actualizar(a) { "otro".toByteArray() }
        // Altered bytes fail the hash check, so the file is removed and an error dialog is shown
        // instead.
        assertFalse(apk.exists())
        assertEquals("Actualización no instalada", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(a).nextStartedActivity.action) // the settings screen, no installer
    }

    @Test fun sinVersionNuevaNoHayDialogo() {
        val a = abrir("1")
        esperar { texto(a, R.id.label) == "Sin conexion" }
        // Waits past the background check, so a dialog arriving late would still be caught by the
        // assertion.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }
}
