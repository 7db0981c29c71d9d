/*
 * Shared widget provider that forwards every system widget event to Widgets, tagged with the kind
 * each subclass passes in.
 */
package net.cydaria.wx

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.os.Bundle

/** Common super for every widget: each just names its kind, and this does the rest. */
abstract class OsdWidget(private val kind: String) : AppWidgetProvider() {

    override fun onUpdate(ctx: Context, mgr: AppWidgetManager, ids: IntArray) {
        // Every id the system passed in is rendered before the schedule and refresh calls run.
        ids.forEach { Widgets.render(ctx, it, kind) }
        Widgets.schedule(ctx)
        Widgets.refreshNow(ctx, false)
    }

    override fun onAppWidgetOptionsChanged(ctx: Context, mgr: AppWidgetManager, id: Int, opts: Bundle) {
        Widgets.render(ctx, id, kind)         // re-render for the new size
        if (kind.startsWith("radar")) Widgets.refreshNow(ctx, true, id)  // radar refetches for the new size
    }

    /**
     * Each deleted id is forgotten one by one; when the last widget goes, onDisabled calls
     * stopIfNone.
     */
    override fun onDeleted(ctx: Context, ids: IntArray) = ids.forEach { Widgets.forget(ctx, it) }
    override fun onEnabled(ctx: Context) = Widgets.schedule(ctx)
    override fun onDisabled(ctx: Context) = Widgets.stopIfNone(ctx)
}
