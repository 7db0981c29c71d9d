/*
 * Gathers small top-level helpers that read or assign the value inside Compose state holders for
 * the approvals tab, the address field, the list-management dialog and the signup screen, so
 * callers pass the holder rather than its current value. Each setter assigns the holder's value,
 * which Compose observes, so composables reading that holder are scheduled to recompose. The
 * approvals helpers cover the request list, the status and error text, the selected request, a
 * busy count, the note and reason text, a sending flag and a dialog error. Launching an approval
 * raises the busy count and clears the selection inside a coroutine on the caller's scope. The
 * wrapper composables pass their arguments on unchanged.
 */
package net.cydaria.wx

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// === ApprovalsTab state ===

private fun approvalsTabGetRequests(state: MutableState<List<JSONObject>>): List<JSONObject> { return state.value }

private fun approvalsTabGetStatus(state: MutableState<String>): String { return state.value }

private fun approvalsTabGetError(state: MutableState<String>): String { return state.value }

private fun approvalsTabGetSelected(state: MutableState<JSONObject?>): JSONObject? { return state.value }

/**
 * Busy is a count, not a flag: the launch helper adds one per call, and intValue reads it as a
 * plain Int without boxing.
 */
internal fun approvalsTabGetBusy(state: MutableIntState): Int { return state.intValue }

private fun approvalsTabSetRequests(state: MutableState<List<JSONObject>>, v:List<JSONObject>) { state.value = v }

internal fun approvalsTabSetStatus(state: MutableState<String>, v:String) { state.value = v }

internal fun approvalsTabSetError(state: MutableState<String>, v:String) { state.value = v }

internal fun approvalsTabSetSelected(state: MutableState<JSONObject?>, v:JSONObject?) { state.value = v }

internal fun approvalsTabSetBusy(state: MutableIntState, v:Int) { state.intValue = v }

/**
 * Stores the request object itself, not a copy, so later edits to that JSONObject show through the
 * selected holder's value.
 */
private fun approvalsTabSelect(rq: JSONObject, selected: MutableState<JSONObject?>): Unit { selected.value = rq }

/**
 * Returns as soon as the coroutine is started; the count and selection change only when the scope
 * runs it, so callers must not expect them updated on return.
 */
private fun approvalsTabLaunch(scope: CoroutineScope, prefs: Prefs, request: JSONObject, selected: MutableState<JSONObject?>, busy: MutableIntState): Unit {
    scope.launch {
        // Reads the count and then writes it back plus one: with busy at 2, this stores 3.
        approvalsTabSetBusy(busy, approvalsTabGetBusy(busy) + 1)
        // Setting null drops the chosen request once the launch has bumped the count.
        approvalsTabSetSelected(selected, null)
    }
}

internal fun approvalsTabGetNote(state: MutableState<String>): String { return state.value }

private fun approvalsTabSetNote(state: MutableState<String>, v:String) { state.value = v }

internal fun approvalsTabGetReason(state: MutableState<String>): String { return state.value }

private fun approvalsTabSetReason(state: MutableState<String>, v:String) { state.value = v }

private fun approvalsTabGetSending(state: MutableState<Boolean>): Boolean { return state.value }

/**
 * The sending flag and the dialog error can be set from other files, while their getters here are
 * private.
 */
internal fun approvalsTabSetSending(state: MutableState<Boolean>, v:Boolean) { state.value = v }

private fun approvalsTabGetDialogError(state: MutableState<String>): String { return state.value }

internal fun approvalsTabSetDialogError(state: MutableState<String>, v:String) { state.value = v }

// === state setters and recompose wrappers of the other screens ===

// Re-runs AddressField when its recompose scope is invalidated.
@Composable
private fun addressFieldWrapper(value: String, onChange: (String) -> Unit, label: String, prefs: Prefs, server: String): Unit { AddressField(value, onChange, label, prefs, server) }

private fun addressFieldSetSuggestions(state: MutableState<List<String>>, v:List<String>) { state.value = v }

private fun addressFieldSetQuery(state: MutableState<String>, v:String) { state.value = v }

/**
 * Takes a whole Set and assigns it in one step; any change to the selection reaches the holder
 * through this assignment.
 */
internal fun manageListsDialogSetSelection(state: MutableState<Set<String>>, v:Set<String>) { state.value = v }

internal fun manageListsDialogSetStatus(state: MutableState<String>, v:String) { state.value = v }

internal fun manageListsDialogSetLists(state: MutableState<JSONObject?>, v:JSONObject?) { state.value = v }

private fun signupScreenSetName(state: MutableState<String>, v:String) { state.value = v }

private fun signupScreenSetEmail(state: MutableState<String>, v:String) { state.value = v }

private fun signupScreenSetPhone(state: MutableState<String>, v:String) { state.value = v }

private fun signupScreenSetAddress(state: MutableState<String>, v:String) { state.value = v }

private fun signupScreenSetZip(state: MutableState<String>, v:String) { state.value = v }

private fun signupScreenSetPassword(state: MutableState<String>, v:String) { state.value = v }

// Re-runs SiteLinks when its recompose scope is invalidated.
@Composable
private fun siteLinksWrapper(links: JSONObject, siteName: String, lat: Double?, lon: Double?): Unit { SiteLinks(links, siteName, lat, lon) }

// Re-runs SignupScreen when its recompose scope is invalidated.
@Composable
private fun signupScreenWrapper(prefs: Prefs, server: String, onBack: () -> Unit): Unit { SignupScreen(prefs, server, onBack) }

internal fun signupScreenSetError(state: MutableState<String>, v:String) { state.value = v }

// Re-runs ListBar when its recompose scope is invalidated.
@Composable
private fun listBarWrapper(prefs: Prefs, summary: JSONObject, choice: String, onChoice: (String) -> Unit, onChanged: () -> Unit): Unit { ListBar(prefs, summary, choice, onChoice, onChanged) }

// Re-runs ManageListsDialog when its recompose scope is invalidated.
@Composable
private fun manageListsDialogWrapper(prefs: Prefs, summary: JSONObject, onClose: () -> Unit, onChanged: () -> Unit): Unit { ManageListsDialog(prefs, summary, onClose, onChanged) }

internal fun manageListsDialogSetNewListName(state: MutableState<String>, v:String) { state.value = v }

// Re-runs ApprovalsTab when its recompose scope is invalidated.
@Composable
private fun approvalsTabWrapper(prefs: Prefs): Unit { ApprovalsTab(prefs) }

/**
 * Never returns: it throws the given Throwable unchanged, checked or not, and the RuntimeException
 * return type only lets a call stand where such a value is expected.
 */
private fun rethrow(t: Throwable): RuntimeException { throw t }
