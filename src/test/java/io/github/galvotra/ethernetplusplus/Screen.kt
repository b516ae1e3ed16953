/*
 * Test helpers that find Compose semantics nodes under an Android view tree, read their texts and
 * click them. Each helper lets the main looper run first so that pending recomposition has
 * happened.
 */
package io.github.galvotra.ethernetplusplus

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Reads the texts that the Compose screens under a view show, in order, and clicks them. */
fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

/**
 * Walks the view tree depth first; each Compose root contributes its whole unmerged semantics tree
 * in pre-order.
 */
fun nodes(view: View): List<SemanticsNode> = when (view) {
    is ViewRootForTest -> flatten(view.semanticsOwner.unmergedRootSemanticsNode)
    is ViewGroup -> (0 until view.childCount).flatMap { nodes(view.getChildAt(it)) }
    else -> emptyList()
}

private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::flatten)

private fun texts(nodes: List<SemanticsNode>) =
    nodes.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

fun texts(view: View): List<String> {
    idle()
    return texts(nodes(view))
}

/** Clicks the innermost clickable node that shows the text. */
fun click(view: View, text: String) {
    idle()
    // Taking the last match in pre-order means a button wins over the column that contains it; no
    // match throws NoSuchElementException.
    nodes(view).last { SemanticsActions.OnClick in it.config && text in texts(flatten(it)) }
        .config[SemanticsActions.OnClick].action!!()
    idle()
}
