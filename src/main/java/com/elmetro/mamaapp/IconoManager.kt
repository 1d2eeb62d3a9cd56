package com.elmetro.mamaapp

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

object IconoManager {

    // Aliases registrados en AndroidManifest.xml
    private val TODAS = listOf(
        "com.elmetro.mamaapp.IconoDefault",
        "com.elmetro.mamaapp.IconoEnviada",
        "com.elmetro.mamaapp.IconoAlDia",
        "com.elmetro.mamaapp.IconoPendiente",
        "com.elmetro.mamaapp.IconoProgramada",
        "com.elmetro.mamaapp.IconoTrimestre"
    )

    private const val PKG = "com.elmetro.mamaapp"

    /**
     * The new alias is enabled before the others are disabled, so at least one launcher entry
     * stays enabled throughout. Any exception stops the switch partway, but the launcher restart
     * below still runs.
     */
    fun actualizarIcono(context: Context, estado: String) {
        val alias   = aliasParaEstado(estado)
        val pm      = context.packageManager

        try {
            // 1. Activar el nuevo
            pm.setComponentEnabledSetting(
                ComponentName(PKG, alias),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            // 2. Desactivar todos los demás
            TODAS.filter { it != alias }.forEach { old ->
                pm.setComponentEnabledSetting(
                    ComponentName(PKG, old),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
            }
        } catch (_: Exception) {}

        // 3. Reiniciar el launcher para que recoja el cambio
        reiniciarLauncher(context)
    }

    /** Mata el proceso del launcher → Android lo reinicia con los iconos actualizados */
    private fun reiniciarLauncher(context: Context) {
        try {
            val homeIntent  = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val resolveInfo = context.packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
            // If no home activity resolves, return without killing anything.
            val pkg = resolveInfo?.activityInfo?.packageName ?: return
            (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
                .killBackgroundProcesses(pkg)
        } catch (_: Exception) {}
    }

    /**
     * The first match wins, so order matters: "TRIMESTRE PENDIENTE" maps to IconoTrimestre. States
     * with no alias, such as "PREPARANDO", fall to IconoDefault. The keys are matched
     * case-sensitively, and callers pass upper-cased text.
     */
    private fun aliasParaEstado(estado: String): String =
        when {
            estado.contains("TRIMESTRE") -> "com.elmetro.mamaapp.IconoTrimestre"
            estado.contains("PENDIENTE") -> "com.elmetro.mamaapp.IconoPendiente"
            estado.contains("ENVIADA")   -> "com.elmetro.mamaapp.IconoEnviada"
            estado.contains("ALDIA")     -> "com.elmetro.mamaapp.IconoAlDia"
            estado.contains("PROGRAMADA")-> "com.elmetro.mamaapp.IconoProgramada"
            else                         -> "com.elmetro.mamaapp.IconoDefault"
        }
}
