// Stand-in for the phone's media scanner: records each file in the MediaStore stand-in and calls back with its content URI.
package phone

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.provider.MediaStore.Files
import android.provider.MediaStore.Files.FileColumns
import java.io.File
import java.net.URLConnection
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaScannerConnection::class)
class ShadowMediaScanner {

    companion object {
        @JvmStatic
        @Implementation
        fun scanFile(context: Context, paths: Array<String>, mimeTypes: Array<String>?, callback: MediaScannerConnection.OnScanCompletedListener?) {
            // Inserts at once on the calling thread and ignores mimeTypes, unlike the platform
            // scanner, which scans in the background.
            paths.forEach { path ->
                val file = File(path)
                val type = URLConnection.guessContentTypeFromName(path)
                val seconds = file.lastModified() / 1000
                val values = ContentValues()
                values.put(FileColumns.DATA, path)
                values.put(FileColumns.DISPLAY_NAME, file.name)
                values.put(FileColumns.MIME_TYPE, type)
                values.put(FileColumns.DATE_ADDED, seconds)
                values.put(FileColumns.DATE_MODIFIED, seconds)
                val uri = context.contentResolver.insert(Files.getContentUri("external"), values)
                callback?.onScanCompleted(path, uri)
            }
        }
    }
}
