/*
 * Checks a remote JSON manifest on a background thread for a higher version code, offers the
 * update in a dialog, and downloads the APK through DownloadManager into the app's external
 * downloads folder. A one-off broadcast receiver waits for that download to complete and passes
 * the file to lanzarInstalador, which installs it only if its SHA-256 matches the hash remembered
 * from the manifest. expectedSha256 is the state shared between the check and the install, so
 * comprobar must have run earlier in the same process, or the file is deleted and refused. On
 * Android 8+ the user is first sent to the unknown-sources setting if installs aren't allowed.
 */
package com.elmetro.mamaapp

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

object UpdateChecker {

    /**
     * The name is fixed, so each download replaces the previous file at the same path.
     */
    private const val APK_NAME = "mamaapp-update.apk"

    // Hash SHA-256 esperado del APK descargado (viene del version.json en el hosting).
    // Se compara con el fichero descargado antes de instalarlo.
    private var expectedSha256: String? = null

    fun comprobar(activity: Activity) {
        thread {
            try {
                // Both connect and read timeouts are 8 seconds, and the no-cache header asks for a
                // fresh manifest.
                val conn = URL("https://updates.example/apk/version.json")
                    .openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Cache-Control", "no-cache")

                // Non-200 responses are dropped silently, the same way exceptions are.
                if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                    val json = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    val versionNueva = json.getInt("version")
                    // For example, manifest version 12 against installed versionCode 11 shows the
                    // dialog, while 11 or lower does nothing.
                    val versionActual = activity.packageManager
                        .getPackageInfo(activity.packageName, 0).versionCode

                    if (versionNueva > versionActual) {
                        // The value is lowercased to match the lowercase hex from sha256(). A
                        // missing key leaves null, which later makes lanzarInstalador reject the
                        // download.
                        expectedSha256 = if (json.has("sha256"))
                            json.getString("sha256").lowercase(Locale.ROOT) else null
                        // The dialog must be built on the UI thread, so it is posted there from
                        // the worker thread.
                        activity.runOnUiThread { mostrarDialogo(activity, versionNueva) }
                    }
                }
            } catch (e: Exception) {
                // Sin conexión o fallo: no molestar al usuario
            }
        }
    }

    private fun mostrarDialogo(activity: Activity, versionNueva: Int) {
        // The dialog is not cancelable, so it closes only through one of its two buttons.
        AlertDialog.Builder(activity)
            .setTitle("Nueva versión disponible")
            .setMessage("Hay una actualización (v$versionNueva) lista para instalar.\n\n¿Deseas actualizar ahora?")
            .setPositiveButton("Actualizar") { _, _ -> pedirPermisoSiNecesario(activity) }
            .setNegativeButton("Ahora no", null)
            .setCancelable(false)
            .show()
    }

    private fun pedirPermisoSiNecesario(activity: Activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${activity.packageName}")
            )
            // This branch only opens the per-app install setting with request code 9001 and starts
            // no download.
            activity.startActivityForResult(intent, 9001)
        } else {
            descargarAPK(activity)
        }
    }

    fun descargarAPK(activity: Activity) {
        val apkFile = File(
            activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
            APK_NAME
        )
        // Removing any earlier file means the completion handler hashes only the new download.
        if (apkFile.exists()) apkFile.delete()

        val dm = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(
            Uri.parse("https://updates.example/apk/app-release.apk")
        ).apply {
            setTitle("Actualizando Mama App")
            setDescription("Descargando nueva versión...")
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationUri(Uri.fromFile(apkFile))
            setMimeType("application/vnd.android.package-archive")
        }

        val downloadId = dm.enqueue(request)

        // DOWNLOAD_COMPLETE fires for every download on the device. The id check filters it to
        // ours, and the receiver unregisters itself on the first match, so the installer is
        // launched once.
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                // A missing extra yields -1 or null, and neither equals a real enqueue id.
                val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                if (id == downloadId) {
                    activity.unregisterReceiver(this)
                    lanzarInstalador(activity, apkFile)
                }
            }
        }

        // API 33+ needs an explicit export flag. The download manager, another app, sends the
        // completion, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                Context.RECEIVER_EXPORTED
            )
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            activity.registerReceiver(
                receiver,
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
            )
        }
    }

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            // The file is read in 8 KB chunks until read returns -1, so a large APK is never held
            // in memory whole.
            while (input.read(buffer).also { bytesRead = it } != -1) {
                md.update(buffer, 0, bytesRead)
            }
        }
        // Each byte becomes two lowercase hex digits (byte 0x0A gives "0a"), giving 64 characters
        // for the 32-byte digest.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    fun lanzarInstalador(activity: Activity, apk: File) {
        // If the file is missing, the method returns without any message.
        if (!apk.exists()) return

        val esperado = expectedSha256
        // A null expected hash counts as a mismatch, so only a file whose digest equals the
        // manifest value reaches the installer.
        if (esperado == null || sha256(apk) != esperado) {
            apk.delete()
            AlertDialog.Builder(activity)
                .setTitle("Actualización no instalada")
                .setMessage("El fichero descargado no coincide con el esperado. Por seguridad no se ha instalado. Inténtalo de nuevo más tarde.")
                .setPositiveButton("Aceptar", null)
                .show()
            return
        }

        // The authority must equal the FileProvider declared for the package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(
            activity,
            "${activity.packageName}.fileprovider",
            apk
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK starts the installer in its own task, and the read grant lets it open the
            // content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        activity.startActivity(intent)
    }
}
