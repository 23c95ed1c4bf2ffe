/*
 * Hosts the app's single Compose screen tree and picks one screen at a time from remembered flags:
 * onboarding, a splash while auth is checked, login, a timed splash, or the main screen. On start,
 * a launched effect reads the stored token and verifies it. A valid token goes straight to the
 * main screen, a missing token opens login, and a rejected token is cleared and then opens login.
 * A target URL from the launching intent or any later intent is kept in activity state and given
 * to MainScreen, which clears it through its consumed callback.
 */
package com.belrofen.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.belrofen.app.auth.AuthRepository
import com.belrofen.app.ui.screens.LoginScreen
import com.belrofen.app.ui.screens.MainScreen
import com.belrofen.app.ui.screens.OnboardingScreen
import com.belrofen.app.ui.screens.SplashScreen
import com.belrofen.app.ui.theme.BelroFenTheme
import com.belrofen.app.utils.PreferencesManager
import kotlinx.coroutines.launch

/**
 * targetUrlState lives on the activity rather than in remember so that onNewIntent, which runs
 * outside composition, can write it. MainScreen reads it during composition, so a new value
 * recomposes it with the new target.
 */
class MainActivity : ComponentActivity() {
    // Estado reativo para a URL de destino recebida pelo intent
    private val targetUrlState = mutableStateOf<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Captura a URL do intent que abriu o app (estado inicial)
        targetUrlState.value = intent?.getStringExtra("target_url")

        // Mantém o conteúdo dentro das barras do sistema
        WindowCompat.setDecorFitsSystemWindows(window, true)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        
        // Garante que a barra de status apareça
        windowInsetsController.show(WindowInsetsCompat.Type.statusBars())

        // Configuração padrão forçada para Ícones Escuros em fundo Transparente
        windowInsetsController.isAppearanceLightStatusBars = true
        window.statusBarColor = android.graphics.Color.TRANSPARENT

        setContent {
            BelroFenTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    val context = LocalContext.current
                    val preferencesManager = remember { PreferencesManager(context) }
                    val authRepository = remember { AuthRepository(context) }
                    // isFirstLaunch is read only on the first composition. After that, only
                    // onFinish changes the flag.
                    var showOnboarding by remember { mutableStateOf(preferencesManager.isFirstLaunch()) }
                    var showSplash by remember { mutableStateOf(true) }
                    var showLogin by remember { mutableStateOf(false) }
                    // Starts true so the first frame shows the splash instead of login or main
                    // before the launched effect has decided.
                    var isCheckingAuth by remember { mutableStateOf(true) }
                    var authToken by remember { mutableStateOf<String?>(null) }
                    // Set only by a successful login and passed to MainScreen. It is reset
                    // together with the target URL when MainScreen reports the URL consumed.
                    var justLoggedIn by remember { mutableStateOf(false) }
                    val coroutineScope = rememberCoroutineScope()

                    // Solicita permissão de notificação
                    NotificationPermissionRequester()

                    // Verificar autenticação ao iniciar
                    LaunchedEffect(Unit) {
                        // On a first launch the check is skipped here, because onboarding's
                        // onFinish runs the same token check itself once the user finishes.
                        if (showOnboarding) {
                            isCheckingAuth = false
                            return@LaunchedEffect
                        }

                        // isCheckingAuth is cleared on every outcome below, so the splash never
                        // stays up after this effect ends.
                        val token = authRepository.getStoredToken()
                        if (token == null) {
                            showLogin = true
                            isCheckingAuth = false
                        } else {
                            // Verificar se token ainda é válido
                            authRepository.verifyToken(token).onSuccess {
                                authToken = token
                                // Clearing showSplash on a valid token skips the timed splash, so
                                // the main screen follows the auth splash directly.
                                showSplash = false
                                isCheckingAuth = false
                            }.onFailure {
                                // The rejected token is removed from storage, so the next start
                                // finds no token and opens login without another verification
                                // call.
                                authRepository.clearAuth()
                                showLogin = true
                                isCheckingAuth = false
                            }
                        }
                    }

                    // The branch order sets priority. While a check runs, the splash wins over
                    // every other flag, and onboarding comes before login.
                    if (isCheckingAuth) {
                        // Tela de loading enquanto verifica autenticação
                        SplashScreen(
                            onSplashComplete = {
                                // Não faz nada aqui, aguarda verificação de auth
                            }
                        )
                    } else if (showOnboarding) {
                        // From onFinish until its coroutine finishes, the auth check's splash is
                        // shown, so its timer can't open MainScreen before a token is known.
                        OnboardingScreen(
                            onFinish = {
                                preferencesManager.setFirstLaunchCompleted()
                                showOnboarding = false
                                isCheckingAuth = true
                                // Após o onboarding, verifica autenticação
                                coroutineScope.launch {
                                    val token = authRepository.getStoredToken()
                                    if (token == null) {
                                        showLogin = true
                                    } else {
                                        authRepository.verifyToken(token).onSuccess {
                                            authToken = token
                                            showSplash = false
                                        }.onFailure {
                                            showLogin = true
                                        }
                                    }
                                    // Cleared once after either outcome, which lets the chain
                                    // below move on to login or main with the flags already set.
                                    isCheckingAuth = false
                                }
                            }
                        )
                    } else if (showLogin) {
                        // On success the token is read back from storage, so the main screen gets
                        // whatever LoginScreen saved through the same repository. Any pending
                        // target URL is dropped.
                        LoginScreen(
                            authRepository = authRepository,
                            onLoginSuccess = {
                                authToken = authRepository.getStoredToken()
                                showLogin = false
                                justLoggedIn = true
                                showSplash = false
                                targetUrlState.value = null // Reseta se logar
                            }
                        )
                    } else if (showSplash) {
                        // Unlike the auth splash, this one clears showSplash when its own callback
                        // fires.
                        SplashScreen(
                            onSplashComplete = {
                                showSplash = false
                            }
                        )
                    } else {
                        // authToken may be null here if storage returned nothing after login.
                        MainScreen(
                            authToken = authToken,
                            justLoggedIn = justLoggedIn,
                            targetUrl = targetUrlState.value,
                            onTargetUrlConsumed = {
                                targetUrlState.value = null
                                justLoggedIn = false
                            }
                        )
                    }
                }
            }
        }
    }

    // Chamado quando o app já estava aberto e recebe um novo intent
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the activity's intent, so later reads of intent see this one rather
        // than the launching intent.
        setIntent(intent)
        // If the extra is absent, this writes null and clears any earlier pending target. Because
        // the value is Compose state, MainScreen recomposes with it.
        targetUrlState.value = intent.getStringExtra("target_url")
    }
}
