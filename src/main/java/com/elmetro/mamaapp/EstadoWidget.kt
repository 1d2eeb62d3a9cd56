/*
 * Draws the state cached in "estado_cache" into every widget of this provider. It does so when the
 * system asks for an update and when refrescarTodos is called after the cache changes. Neither
 * path fetches anything, so a widget shows only what was last stored.
 */
package com.elmetro.mamaapp

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.widget.RemoteViews

/** Home-screen widget showing the cached state. */
class EstadoWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) =
        pintar(context, manager, ids)

    companion object {
        fun refrescarTodos(context: Context) {
            val manager = AppWidgetManager.getInstance(context)
            pintar(context, manager,
                manager.getAppWidgetIds(ComponentName(context, EstadoWidget::class.java)))
        }

        private fun pintar(context: Context, manager: AppWidgetManager, ids: IntArray) {
            // A missing key shows "Sin datos", so a widget drawn before any state is cached shows
            // that text.
            val estado = context.getSharedPreferences("estado_cache", Context.MODE_PRIVATE)
                .getString("estado", null) ?: "Sin datos"
            val views = RemoteViews(context.packageName, R.layout.widget_estado)
            views.setTextViewText(R.id.widgetEstado, estado)
            manager.updateAppWidget(ids, views)
        }
    }
}
