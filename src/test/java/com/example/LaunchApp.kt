/*
 * Launches MainActivity through a Compose test rule and waits until the UI is idle. It then walks
 * the unmerged semantics tree depth-first, printing each node's own texts before its children's.
 * Finally it renders one view from under the content view into an ARGB bitmap and saves it as a
 * lossless PNG.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

// Starts MainActivity under Robolectric the way its host does, prints the first screen's visible
// texts and writes it to target/first-screen.png. Run: mvn -q test -Dtest=LaunchApp
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun launch() {
        rule.waitForIdle()
        // A node with no Text property gives an empty list through orEmpty, so only nodes that
        // carry text add lines, and tree order is kept.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach(::println)
        // The view drawn is the first child of the content view's first child; the cast and !!
        // require that hierarchy to exist.
        val view = (rule.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        // The bitmap takes the view's laid-out size, so the view must already have been measured
        // and laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/first-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to target/first-screen.png")
    }
}
