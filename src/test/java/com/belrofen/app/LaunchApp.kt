/*
 * Builds MainActivity through Robolectric's activity controller, waits for Compose to go idle,
 * then draws the window's decor view into a bitmap and saves it as a PNG. The fixed w360dp-h640dp
 * xhdpi configuration makes the image size the same on every run.
 */
package com.belrofen.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import com.belrofen.app.auth.AuthRepository
import java.io.File
import java.nio.file.Path
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import signin.AuthStub

/**
 * The app's start here (not a test, asserts nothing): Robolectric launches MainActivity from the
 * launcher intent, with the sign-in stand-in on localhost, and the screen is written to
 * target/screen.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    /**
     * An empty compose rule attaches to the activity built by hand instead of hosting content of
     * its own.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun launch() {
        val stub = AuthStub(Path.of("stubs/signin/users.txt"), 0)
        System.setProperty(AuthRepository.API_URL_PROPERTY, stub.apiUrl())
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The launcher intent makes the activity start as it would from the home screen.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // setup drives the activity through create, start, resume and visible, so its views have
        // been laid out and have a size.
        val activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().get()
        rule.waitForIdle()
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size. 360 by 640 dp at xhdpi (2x) gives 720
        // by 1280 pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality value 100 has no effect. The target directory has to
        // exist already for the file to be opened.
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/screen.png")
        stub.stop()
    }
}
