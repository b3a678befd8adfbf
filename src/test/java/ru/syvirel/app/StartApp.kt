/*
 * Visits every FinalTab entry in declaration order once the live screen has loaded, so the printed
 * texts and pictures follow the bottom bar.
 */
package ru.syvirel.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import ru.syvirel.app.ui.FinalTab
import java.io.File

/**
 * The app's start (README): SyviRelApplication and MainActivity from the manifest, against the
 * stubs; it prints what each tab shows and, where native graphics work
 * (-Drobolectric.graphicsMode=NATIVE), writes a picture of each tab to target/start-<tab>.png.
 */
@RunWith(AndroidJUnit4::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        launchApp().use { scenario ->
            compose.waitForText("Обновлено в")
            for (tab in FinalTab.entries) {
                compose.openTab(tab.title)
                // Blog and Archive fill in after their tab opens, so their content is awaited
                // before printing.
                if (tab == FinalTab.Blog) compose.waitForText("Открыть на сайте")
                if (tab == FinalTab.Archive) compose.waitForText("›")
                println("==== ${tab.title} ====")
                compose.texts().forEach(::println)
                if (System.getProperty("robolectric.graphicsMode") == "NATIVE") scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // The bitmap takes the decor view's measured size, so the picture covers the
                    // whole window.
                    val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(picture))
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    File("target/start-${tab.name}.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
            }
        }
    }
}
