/*
 * Drives sign-in in two steps on one screen: a username and password form, and a code form shown
 * while show2fa is true. Each button first checks its fields for blanks locally, clears the old
 * error and sets its loading flag. It then launches performLogin or verifyTwoFactor on Main with
 * the state holders they take. The title, the visible form and the spinners all follow those
 * holders. Language and server changes go out through callbacks.
 */
package com.EvviRex.AppClient.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import com.EvviRex.AppClient.data.repository.SessionManager
import com.EvviRex.AppClient.ui.i18n.LocalStrings

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * onLoggedIn is not called here directly; it is handed on to performLogin and verifyTwoFactor.
 */
@Composable
fun LoginScreen(session: SessionManager, onLoggedIn: () -> Unit, onChangeServer: () -> Unit, onChangeLanguage: (String) -> Unit) {
    val t = LocalStrings.current
    // Plain MutableState objects, since performLogin and verifyTwoFactor write into them. Their
    // coroutines run on Main, since onLoggedIn navigates after a DataStore write.
    val username = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val rememberMe = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val show2fa = remember { mutableStateOf(false) }
    // This screen never reads tempToken itself. It is passed to both performLogin and
    // verifyTwoFactor, the one value both steps share.
    val tempToken = remember { mutableStateOf("") }
    val twoFaCode = remember { mutableStateOf("") }
    val twoFaError = remember { mutableStateOf("") }
    val twoFaLoading = remember { mutableStateOf(false) }
    // Coroutines from this scope are cancelled when the screen leaves composition, so a request
    // still in flight stops with it.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = { TopAppBar(
            title = { Text(t(if (show2fa.value) "mobile.2fa_title" else "auth.login_title")) },
            actions = {
                LanguageMenu(onChangeLanguage)
            }
        ) }
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding).padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The code form replaces the password form, and both steps receive the same rememberMe
            // holder.
            if (show2fa.value) {
                Text(t("mobile.2fa_subtitle"), color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
                OutlinedTextField(value = twoFaCode.value, onValueChange = { twoFaCode.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("mobile.2fa_code")) }, placeholder = { Text(t("mobile.2fa_hint")) }, singleLine = true)
                if (twoFaError.value.isNotEmpty()) Text(twoFaError.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // A blank code fails locally and sends no request. The old error is cleared and
                // the loading flag set before the launch, so the button is disabled during the
                // request.
                Button(onClick = {
                    if (twoFaCode.value.isBlank()) { twoFaError.value = t("mobile.2fa_code_required"); return@Button }
                    twoFaError.value = ""; twoFaLoading.value = true
                    scope.launch(Dispatchers.Main) { verifyTwoFactor(session, onLoggedIn, t, tempToken, twoFaCode, rememberMe, show2fa, twoFaError, twoFaLoading) }
                }, enabled = !twoFaLoading.value, modifier = Modifier.fillMaxWidth()) {
                    // The spinner stands in for the label while a request runs.
                    if (twoFaLoading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(t("mobile.2fa_verify"))
                }
                // Back only hides the code form; username, password and the typed code keep their
                // values.
                TextButton(onClick = { show2fa.value = false }, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(t("common.back")) }
            } else {
                OutlinedTextField(value = username.value, onValueChange = { username.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("auth.username")) }, singleLine = true)
                OutlinedTextField(value = password.value, onValueChange = { password.value = it }, modifier = Modifier.fillMaxWidth(),
                    label = { Text(t("auth.password")) }, visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), singleLine = true)
                // An empty string means no error, so clearing it hides the line.
                if (error.value.isNotEmpty()) Text(error.value, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                // The whole row toggles, so the label is as easy to tap as the box.
                Row(Modifier.toggleable(rememberMe.value, role = Role.Checkbox) { rememberMe.value = it }, verticalAlignment = Alignment.CenterVertically) {
                    // With a null onCheckedChange the box takes no clicks of its own, so only the
                    // row's toggle changes the value.
                    Checkbox(checked = rememberMe.value, onCheckedChange = null)
                    Text(t("auth.remember_me"), Modifier.padding(start = 8.dp))
                }
                // Both fields must be non-blank, so spaces alone count as empty.
                Button(onClick = {
                    if (username.value.isBlank() || password.value.isBlank()) { error.value = t("mobile.fill_all_fields"); return@Button }
                    error.value = ""; loading.value = true
                    scope.launch(Dispatchers.Main) { performLogin(session, onLoggedIn, t, username, password, tempToken, twoFaCode, twoFaError, show2fa, rememberMe, error, loading) }
                }, enabled = !loading.value, modifier = Modifier.fillMaxWidth()) {
                    if (loading.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp) else Text(t("auth.sign_in"))
                }
                TextButton(onClick = onChangeServer, modifier = Modifier.align(Alignment.CenterHorizontally)) { Text(t("mobile.change_server")) }
            }
        }
    }
}
