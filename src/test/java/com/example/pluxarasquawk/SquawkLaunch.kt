/*
 * Launches MainActivity with native graphics on a 411 by 891 dp screen against the newsdesk
 * server, then lets 5,000 ms of looper time pass so the feed can load and poll. Afterwards it
 * prints every text, editable text and content description in the semantics tree, and writes a PNG
 * of the window. It asserts nothing about the content.
 */
package com.example.pluxarasquawk

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here (README): launches MainActivity against the news API stand-in, lets it
 * load and poll, prints the screen's text and writes target/squawk.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class SquawkLaunch {
    @get:Rule(order = 0)
    val standIn = StandInRule()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        advance(5_000)
        println("---- screen ----")
        // The unmerged tree keeps each text as its own node, not folded into a clickable parent.
        printText(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val window = compose.activity.window
        val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
        var copied = false
        // The callback is posted to the main looper, so idleUntil keeps running that looper until
        // it sets copied.
        PixelCopy.request(window, bitmap, { copied = true }, Handler(Looper.getMainLooper()))
        idleUntil { copied }
        // The path is relative to the working directory, and PNG is lossless, so the quality
        // argument of 100 is ignored.
        File("target/squawk.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: target/squawk.png ----")
    }

    private fun printText(node: SemanticsNode) {
        // Gathers the node's text, editable text and content description, drops blank ones, prints
        // them on one line, then visits the children depth first.
        val text = listOfNotNull(
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "),
            node.config.getOrNull(SemanticsProperties.EditableText)?.text,
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
        ).filter(String::isNotBlank)
        if (text.isNotEmpty()) println(text.joinToString(" | "))
        node.children.forEach(::printText)
    }
}
