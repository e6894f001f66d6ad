/*
 * Drives the app by calling HostStandIns.install() and StubServer.start() before launching the
 * activity. For each screen it waits up to 30 seconds for a node containing an expected text, then
 * types into the editable node whose text contains a given label. Screenshots are saved by drawing
 * the window's decor view into an ARGB bitmap and writing it as a PNG.
 */
package com.dalvara.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.dalvara.app.MainActivity
import com.dalvara.stubs.host.HostStandIns
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (see README): runs the real MainActivity under Robolectric, as the host of the
 * app here, against the replacement server, signs in as the seeded user through the sign-in screen,
 * sets a PIN and saves screenshots of the sign-in screen and the home screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ar-w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        HostStandIns.install()
        StubServer.start()
        println("Started the replacement server for https://www.sample-erp.example")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("تسجيل الدخول")
            compose.type("البريد الإلكتروني", "user@sample-erp.example")
            compose.type("كلمة المرور", "User-Pass-2024")
            save(scenario, "sign-in.png")
            compose.onNodeWithText("دخول").performClick()
            println("Signed in as user@sample-erp.example through the sign-in screen")
            compose.awaitText("التالي")
            compose.type("الرمز (4 أرقام)", "2468")
            compose.onNodeWithText("التالي").performClick()
            compose.type("تأكيد الرمز", "2468")
            compose.onNodeWithText("تأكيد وتفعيل").performClick()
            compose.awaitText("متابعة إلى التطبيق")
            compose.onNodeWithText("متابعة إلى التطبيق").performClick()
            println("Set the PIN 2468 and unlocked the app")
            compose.awaitText("المزيد")
            // The dashboard's figures come after the home screen.
            compose.awaitText("أرصدة الصناديق")
            save(scenario, "home.png")
        }
    }

    private fun save(scenario: ActivityScenario<MainActivity>, name: String) {
        compose.waitForIdle()
        val file = File("target/screenshots/$name").apply { parentFile?.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved ${file.absolutePath}")
    }

    private fun ComposeTestRule.awaitText(text: String) =
        waitUntil(30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @OptIn(ExperimentalTestApi::class)
    private fun ComposeTestRule.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label, substring = true)).performTextInput(text)
}
