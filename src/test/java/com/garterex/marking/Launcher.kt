/*
 * The start: launches MainActivity under Robolectric (the Android host), prints the texts of the
 * first screen and saves a screenshot to target/screenshot.png. Kept out of the normal test run;
 * run it with: mvn -B test -Dtest=Launcher
 */
package com.garterex.marking

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * NATIVE graphics mode makes view.draw render real pixels. The qualifiers fix a 411 × 891 dp
 * screen at xhdpi (2 px per dp), so the screenshot is about 822 × 1782 pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class Launcher {
    /**
     * The rule starts MainActivity before the test runs.
     */
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        // Lets composition and pending main-thread work settle, so the texts and picture show the
        // first screen once it has finished drawing.
        rule.waitForIdle()
        println("=== " + rule.activity.javaClass.simpleName + " ===")
        // Walks down from the root of the merged semantics tree.
        screenTexts(rule.onRoot().fetchSemanticsNode()).forEach { println(it) }
        val file = saveScreenshot(rule.activity.window.decorView.rootView, File("target/screenshot.png"))
        println("Screenshot: ${file.absolutePath}")
    }

    companion object {
        /**
         * Goes through the tree depth-first, listing a node's own texts before those of its
         * children; nodes without a Text property add nothing.
         */
        fun screenTexts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                node.children.flatMap { screenTexts(it) }

        fun saveScreenshot(view: android.view.View, file: File): File {
            // The bitmap takes the view's size; a view of zero width or height would make
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // Creates the target folder when it is missing; a bare file name has no parent and
            // skips this step.
            file.parentFile?.mkdirs()
            // PNG is lossless and ignores the quality value of 100; use closes the stream even if
            // compress fails.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            return file
        }
    }
}
