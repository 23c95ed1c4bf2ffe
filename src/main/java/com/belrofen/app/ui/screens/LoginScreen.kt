/*
 * Compose sign-in form that keeps the e-mail, password, loading flag and error in remembered
 * state. Pressing the button runs AuthRepository.login in the composition's coroutine scope. A
 * success hands control to the caller through onLoginSuccess, and a failure shows the Result's
 * message under the fields. While a request runs, the button is replaced by a spinner, so a second
 * request cannot start until the first ends.
 */
package com.belrofen.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.belrofen.app.auth.AuthRepository
import kotlinx.coroutines.launch

/**
 * E-mail and password form; the server's error stays on screen until the next attempt.
 */
@Composable
fun LoginScreen(
    authRepository: AuthRepository,
    onLoginSuccess: () -> Unit
) {
    // Plain remember, not rememberSaveable, so the typed values and the error are lost on a
    // configuration change or when the screen leaves composition.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    // This scope belongs to the composition, so leaving the screen cancels a login that is still
    // running.
    val coroutineScope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The header and field labels are fixed Romanian strings, not resources. The tests find
        // the fields by the "E-mail" and "Parolă" labels.
        Text("Autentificare", style = MaterialTheme.typography.headlineSmall)
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { Text("E-mail") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Parolă") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            modifier = Modifier.fillMaxWidth()
        )
        // The message is cleared only when the next attempt starts, so it stays visible while the
        // user edits the fields.
        errorMessage?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        if (isLoading) {
            CircularProgressIndicator(color = MaterialTheme.colorScheme.primary)
        } else {
            Button(
                onClick = {
                    isLoading = true
                    errorMessage = null
                    coroutineScope.launch {
                        // The e-mail is trimmed of surrounding spaces, but the password is sent
                        // exactly as typed.
                        authRepository.login(email.trim(), password)
                            .onSuccess { onLoginSuccess() }
                            .onFailure { errorMessage = it.message ?: "Autentificare eșuată" }
                        // Runs after either outcome, so after a failure the spinner gives way to
                        // the button again. After a success the caller may already have replaced
                        // this screen.
                        isLoading = false
                    }
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("Conectare")
            }
        }
    }
}
