/*
 * Validates a calendar request from the page on the main thread, parses it into a draft, and opens
 * the system insert screen filled with that draft. The steps run in order: trust check, key check,
 * parse, host check, then launch. Each failure rejects with a code and ends the call.
 */
package app.solderex.mobile

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.CalendarContract
import app.solderex.core.CalendarDraft
import app.solderex.core.NativeBoundary
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * SolderexNativeCalendar (Android mirror). A parsed draft is handed to the system's own calendar editor
 * (`ACTION_INSERT`) so the user sees and saves it. Exposes no read access.
 */
@CapacitorPlugin(name = "SolderexNativeCalendar")
class SolderexNativeCalendarPlugin : SolderexPlugin() {
    @PluginMethod
    fun addEvent(call: PluginCall) = onMain {
        // The trust check comes first, so an untrusted page learns nothing about whether its
        // arguments are valid.
        if (!trusted()) { call.reject(UNTRUSTED_MESSAGE, "UNTRUSTED_ORIGIN"); return@onMain }
        // Any key outside the allowed set, or a missing required key, is rejected.
        if (!NativeBoundary.keysWithin(keys(call), CalendarDraft.allowedKeys, CalendarDraft.requiredKeys)) {
            call.reject("Действие недоступно.", "INVALID_ARGUMENTS"); return@onMain
        }
        // A null from parse rejects with the same generic message and code as a key error.
        val draft =
            CalendarDraft.parse(
                call.getString("title"), call.getString("startsAt"),
                call.getString("endsAt"), call.getString("notes"), call.getString("location"),
            ) ?: run { call.reject("Действие недоступно.", "INVALID_ARGUMENTS"); return@onMain }
        val host = mainActivity
        if (host == null) { call.reject("Действие недоступно.", "CALENDAR_UNAVAILABLE"); return@onMain }
        val intent =
            Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, draft.startsAtMillis)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, draft.endsAtMillis)
                .putExtra(CalendarContract.Events.TITLE, draft.title)
        draft.notes?.let { intent.putExtra(CalendarContract.Events.DESCRIPTION, it) }
        draft.location?.let { intent.putExtra(CalendarContract.Events.EVENT_LOCATION, it) }
        try {
            host.startActivity(intent)
            // Resolves with added false as soon as the editor opens, because whether the user
            // saves is not reported back.
            call.resolve(js("added" to false))
        } catch (e: ActivityNotFoundException) {
            // Thrown when no installed app handles ACTION_INSERT for event URIs.
            call.reject("Действие недоступно.", "CALENDAR_UNAVAILABLE")
        }
    }
}
