/*
 * Fills the test provider with the files named in the comma-separated files property, keeping
 * their times. It then prints each visible cell's name, topic and thumbnail state.
 */
package com.lanterex.android.snapsave

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        phone()
        for (source in System.getProperty("files").orEmpty().split(',').filter { it.isNotEmpty() }.map(::File)) {
            save(source.name, source.lastModified() / 1000) { source.copyTo(it, true) }
        }
        val cells = cells(start())
        // Stops after idle's 80 rounds, so cells still without a thumbnail print none.
        idle { cells.all { it.thumbnail() != null } }
        for (cell in cells) println("${cell.text(R.id.username)} | ${cell.text(R.id.topic)} | thumbnail ${if (cell.thumbnail() != null) "shows" else "none"}")
    }
}
