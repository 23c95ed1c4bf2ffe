/*
 * Robolectric tests of the start-up flow through MainActivity and MainTheme: onboarding, sign-in,
 * restoring or dropping a stored token, and the notification permission request. Before each test
 * an AuthStub is started from the users file, and AuthRepository is pointed at it through the
 * system property. Each test then drives the Compose UI by its visible text and checks the result
 * in preferences or permissions. Helpers mark onboarding as done and run a sign-in with a chosen
 * password before a test-specific check.
 */
package com.belrofen.app

import android.Manifest
import android.content.Context
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belrofen.app.auth.AuthRepository
import com.belrofen.app.utils.PreferencesManager
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import signin.AuthStub

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule val rule = createComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var stub: AuthStub

    @Before fun startStub() {
        // The stub is given port 0, and its address is read back through apiUrl instead of being
        // written into the test.
        stub = AuthStub(Path.of("stubs/signin/users.txt"), 0)
        // Set before any activity launches. AuthRepository reads the property on each request, so
        // every test reaches its own stub.
        System.setProperty(AuthRepository.API_URL_PROPERTY, stub.apiUrl())
    }

    /**
     * The property is not cleared here. It keeps this stub's URL until the next test's setup
     * overwrites it.
     */
    @After fun stopStub() = stub.stop()

    /**
     * Polls the semantics tree for up to 5 seconds and fails the test if no node carries the text
     * by then.
     */
    private fun waitForText(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Writes the flag directly, so launches skip onboarding without pressing its button.
     */
    private fun onboarded() = PreferencesManager(context).setFirstLaunchCompleted()

    /**
     * Two launches in one test. The first shows the start button clears the flag, and the second
     * shows the stored flag alone keeps onboarding from appearing.
     */
    @Test fun firstLaunchShowsOnboardingOnceThenLogin() {
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Începe acum")
            rule.onNodeWithText("Începe acum").performClick()
            waitForText("Conectare")
            assertFalse(PreferencesManager(context).isFirstLaunch())
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Conectare")
            rule.onNodeWithText("Începe acum").assertDoesNotExist()
        }
    }

    /**
     * Enters the credentials and presses the button while the activity is open, then runs the
     * check inside the same scope before the activity closes.
     */
    private fun signIn(password: String, then: () -> Unit) {
        onboarded()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Conectare")
            rule.onNodeWithText("E-mail").performTextInput("client@example.com")
            rule.onNodeWithText("Parolă").performTextInput(password)
            rule.onNodeWithText("Conectare").performClick()
            then()
        }
    }

    /**
     * The stub accepts parola123 for this address. Success is seen as the Servicii bar label plus
     * a stored token.
     */
    @Test fun signInWithGoodPairOpensMainScreen() = signIn("parola123") {
        waitForText("Servicii")
        assertNotNull(AuthRepository(context).getStoredToken())
    }

    /**
     * The expected text comes from the stub's error body, which shows that LoginScreen displays
     * the server's message. No token is stored after a failure.
     */
    @Test fun wrongPasswordShowsServerErrorAndStays() = signIn("gresit") {
        waitForText("E-mail sau parolă greșită")
        rule.onNodeWithText("Conectare").assertExists()
        assertNull(AuthRepository(context).getStoredToken())
    }

    @Test fun storedValidTokenOpensMainScreenWithoutLogin() {
        onboarded()
        // Signs in through the repository only to store a real token before launch. The Result is
        // not checked.
        runBlocking { AuthRepository(context).login("client@example.com", "parola123") }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Servicii")
            rule.onNodeWithText("Conectare").assertDoesNotExist()
        }
    }

    @Test fun rejectedTokenIsClearedAndLoginShows() {
        onboarded()
        // commit writes synchronously, so the value is stored before the activity starts. The stub
        // rejects this token, so start-up has to clear it.
        context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE).edit().putString("auth_token", "expired").commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            waitForText("Conectare")
            assertNull(AuthRepository(context).getStoredToken())
        }
    }

    /**
     * The first launch must request exactly this one permission. After it is granted to the
     * application, a second launch must request nothing.
     */
    @Test fun notificationPermissionIsAskedOnlyWhenNotGranted() {
        onboarded()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Conectare")
            scenario.onActivity {
                val request = shadowOf(it).lastRequestedPermission
                assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            }
        }
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitForText("Conectare")
            scenario.onActivity { assertNull(shadowOf(it).lastRequestedPermission) }
        }
    }

    /**
     * Composes MainTheme directly, without an activity or a stored token, and expects the start
     * button to lead to the main screen.
     */
    @Test fun mainThemeShowsOnboardingThenMainScreenElseSplash() {
        rule.setContent { MainTheme() }
        rule.onNodeWithText("Începe acum").performClick()
        waitForText("Servicii")
        assertFalse(PreferencesManager(context).isFirstLaunch())
    }

    @Test fun mainThemeAfterOnboardingShowsSplashThenMainScreen() {
        onboarded()
        rule.setContent { MainTheme() }
        // Checked right after setContent, while the 1.5 second splash delay is still running.
        rule.onNodeWithContentDescription("Logo").assertExists()
        waitForText("Servicii")
    }
}
