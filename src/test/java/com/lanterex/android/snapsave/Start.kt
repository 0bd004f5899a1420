package com.lanterex.android.snapsave

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The README's start command: the gallery on the files in -Dfiles, storage allowed. */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun run() {
        phone()
        for (source in System.getProperty("files").orEmpty().split(',').filter { it.isNotEmpty() }.map(::File)) {
            save(source.name, source.lastModified() / 1000) { source.copyTo(it, true) }
        }
        val activity = start()
        allowStorage(activity)
        val cells = cells(activity)
        idle { cells.all { it.thumbnail() != null } }
        if (cells.isEmpty()) println("The folder is empty: the placeholder shows.")
        for (cell in cells) println("${cell.text(R.id.username)} | ${cell.text(R.id.topic)} | thumbnail ${if (cell.thumbnail() != null) "shows" else "none"}")
    }
}
