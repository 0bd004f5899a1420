/*
 * Robolectric tests run MainActivity against the test MediaProvider, which setUp registers before
 * each test. Each test writes files under SnapSave on external storage with chosen modification
 * times and scans them into the provider. It then starts the activity and checks the grid cells,
 * thumbnails and started intents. The top-level helpers are shared with Start: save writes and
 * scans a file, start builds the activity and by default grants storage, idle steps the main
 * looper and the clock, and cells waits for the grid to fill.
 */
package com.lanterex.android.snapsave

import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.drawable.BitmapDrawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore.Files
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import phone.MediaProvider

/**
 * Registers MediaProvider under authority media, so resolver calls from the app and from save
 * reach its table.
 */
fun phone() = Robolectric.setupContentProvider(MediaProvider::class.java, "media")

/**
 * The default writer makes a 4x4 RGB PNG; the returned path is what uriOf matches against _data.
 */
fun save(name: String, seconds: Long, write: (File) -> Unit = { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }): String {
    val file = File(Environment.getExternalStorageDirectory(), "SnapSave/$name")
    file.parentFile.mkdirs()
    write(file)
    // Set after writing, because the write itself updates the time; seconds become milliseconds,
    // so 3000 gives 3,000,000 ms.
    file.setLastModified(seconds * 1000)
    MediaScannerConnection.scanFile(getApplication(), arrayOf(file.path), null, null)
    return file.path
}

fun start(allow: Boolean = true) = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { if (allow) allowStorage(it) }

fun allowStorage(activity: MainActivity) {
    shadowOf(activity.application).grantPermissions(WRITE_EXTERNAL_STORAGE)
    // Grants first so later permission checks pass, then delivers the answer with request code 1,
    // the code MainActivity asks with.
    activity.onRequestPermissionsResult(1, arrayOf(WRITE_EXTERNAL_STORAGE), intArrayOf(PERMISSION_GRANTED))
}

/**
 * Runs up to 80 rounds of 20 ms looper time plus 20 ms real sleep, about 1.6 s, so background
 * loads can finish; the default condition never holds, so it runs every round.
 */
fun idle(done: () -> Boolean = { false }) {
    for (i in 1..80) {
        if (done()) return
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}

fun MainActivity.recycled() = findViewById<RecyclerView>(R.id.recycled)!!

fun cells(activity: MainActivity): List<View> {
    val recycled = activity.recycled()
    idle { recycled.childCount > 0 }
    return (0 until recycled.childCount).map { recycled.getChildAt(it) }
}

fun View.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun View.thumbnail() = findViewById<ImageView>(R.id.albumart)!!.drawable

@RunWith(RobolectricTestRunner::class)
class GalleryTest {

    @Before
    fun setUp() {
        phone()
    }

    private fun MainActivity.downloaded() = supportFragmentManager.findFragmentById(android.R.id.content) as Downloaded

    /**
     * Takes the _id of the row whose _data is path and appends it to the external files URI, the
     * URI the app should hand out.
     */
    private fun uriOf(path: String) = getApplication().contentResolver.query(Files.getContentUri("external"), arrayOf("_id"), "_data = ?", arrayOf(path), null)!!.use {
        it.moveToFirst()
        Files.getContentUri("external", it.getLong(0))
    }

    @Test
    fun startShowsGalleryAndAsksForStorage() {
        val activity = start()
        assertNotNull(activity.downloaded().view!!.findViewById(R.id.sadGhost))
        assertEquals(listOf(WRITE_EXTERNAL_STORAGE), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // Rethrows uncaught exceptions, so a crash in work that finishes after the fragment is
        // removed fails the test.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e }
        activity.supportFragmentManager.beginTransaction().remove(activity.downloaded()).commitNow()
        idle()
    }

    @Test
    fun galleryShowsFolderNewestFirstWithThumbnails() {
        save("song.mp3", 1000)
        save("doc.pdf", 2000) { it.writeText("%PDF") }
        save("new.png", 3000)
        // This is the newest file but sits in a subfolder, so it must not appear; the rest come
        // newest first by modification time.
        save("sub/deep.png", 4000)
        val activity = start()
        val cells = cells(activity)
        assertEquals(listOf("new.png", "doc.pdf", "song.mp3"), cells.map { it.text(R.id.username) })
        assertEquals("♫ new.png", cells[0].text(R.id.topic))
        assertEquals(3, (activity.recycled().layoutManager as GridLayoutManager).spanCount)
        idle { cells[0].thumbnail() is BitmapDrawable }
        assertTrue(cells[0].thumbnail() is BitmapDrawable)
        assertNull(cells[1].thumbnail())
    }

    @Test
    fun emptyFolderKeepsPlaceholderAndNoAdapter() {
        val activity = start()
        idle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.sadGhost)!!.visibility)
        assertNull(activity.downloaded().adapter)
    }

    @Test
    fun tapOpensScannedFileInViewer() {
        val path = save("a.mp4", 1000)
        val activity = start()
        cells(activity)[0].performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("video/mp4", intent.type)
        assertEquals(uriOf(path), intent.data)
    }

    @Test
    fun longPressSharesScannedFile() {
        val path = save("a.mp3", 1000)
        val activity = start()
        assertTrue(cells(activity)[0].performLongClick())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals("audio/mpeg", intent.type)
        assertEquals(uriOf(path), intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    @Test
    fun storageAnswerReloadsGalleryOnlyWhenGranted() {
        save("late.png", 1000)
        val activity = start(false)
        // Without the grant this load must leave the grid empty; granting then delivers the
        // answer, and the list appears.
        activity.downloaded().loadIfAllowed()
        idle()
        assertEquals(0, activity.recycled().childCount)
        allowStorage(activity)
        assertEquals(listOf("late.png"), cells(activity).map { it.text(R.id.username) })
    }

    @Test
    fun recycledCellShowsOnlyItsOwnThumbnail() {
        // The older ARGB images start fully transparent, so their pixel reads 0, while the newer
        // RGB ones are opaque black and nonzero. Times of 11 to 22 against 101 to 112 seconds put
        // the a files first.
        for (i in 1..12) save("b$i.png", 10L + i) { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", it) }
        for (i in 1..12) save("a$i.png", 100L + i)
        val activity = start()
        idle()
        // With no view cache and room for 12 pooled views, cells scrolled off go through the pool
        // and are rebound, so any cell still showing a b thumbnail fails the check.
        val recycled = activity.recycled().apply { setItemViewCacheSize(0); recycledViewPool.setMaxRecycledViews(0, 12) }
        recycled.scrollBy(0, 9999)
        recycled.scrollBy(0, -9999)
        idle()
        assertTrue(cells(activity).all { (it.thumbnail() as BitmapDrawable).bitmap.getPixel(0, 0) != 0 })
    }
}
