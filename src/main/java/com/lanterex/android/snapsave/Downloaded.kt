/*
 * Lists the media files that sit directly in the external "SnapSave" folder as a three-column
 * grid, but only once storage write permission is held. When the view is created, loadFolder
 * queries the MediaStore on a background pool and fills four parallel lists: file path, preview
 * URI string, display name and date added in milliseconds. Back on the UI thread it hides the
 * empty-state view and builds an AlphaAdapter whose binder reads those lists by adapter position.
 * A tap opens the file and a long press shares it, each after a media scan supplies a content URI.
 * The running coroutine is cancelled in onDestroyView.
 */
package com.lanterex.android.snapsave

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.request.target.ViewTarget
import com.bumptech.glide.request.transition.Transition
import java.net.URLConnection
import java.util.Date
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

class Downloaded : Fragment() {

    /**
     * Stays null until loadFolder finds at least one row, so it remains null for an empty folder.
     */
    var adapter: AlphaAdapter? = null
    /**
     * Lets onDestroyView cancel the coroutine; a second loadFolder call overwrites it without
     * cancelling the earlier one.
     */
    var job: Job? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(R.layout.fragment_gallery, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadIfAllowed()
    }

    override fun onDestroyView() {
        // Cancelled before the view is torn down, because the code after await dereferences view!!
        // and would throw once the view is gone.
        job?.cancel()
        super.onDestroyView()
    }

    /**
     * Without the permission nothing is loaded and no request is made here, so the grid stays
     * empty.
     */
    fun loadIfAllowed() = if (checkPermission()) loadFolder() else Unit

    fun checkPermission() = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED

    fun loadFolder() {

        // All four lists are appended together for each cursor row, so index i in every list
        // describes the same file; the binder depends on this alignment.
        val dataList = arrayListOf<String>()
        val imageList = arrayListOf<String>()
        val titleList = arrayListOf<String>()
        val dateList = arrayListOf<Long>()

        // The outer coroutine runs on the UI thread and only the query block is moved to
        // CommonPool; await suspends until the lists are filled.
        job = launch(UI) {
            async(CommonPool) {

                val folder = Environment.getExternalStorageDirectory().path + "/SnapSave/"
                val projection = arrayOf(MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.Files.FileColumns.DATE_ADDED, MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.SIZE)

                // Files directly inside the folder only, not those in its subfolders
                val selection = MediaStore.Images.Media.DATA + " LIKE ? AND " + MediaStore.Images.Media.DATA + " NOT LIKE ?"
                // For folder F, "F/a.mp4" matches only the first pattern and is kept, while
                // "F/sub/b.mp4" also matches the second pattern and is excluded.
                val selectionArgs = arrayOf("$folder%", "$folder%/%")
                val filesUri = MediaStore.Files.getContentUri("external")
                // Rows come newest-modified first, and that order becomes the grid order; a null
                // cursor leaves every list empty.
                val query = requireContext().contentResolver.query(filesUri, projection, selection, selectionArgs, MediaStore.Images.Media.DATE_MODIFIED + " desc")
                query?.let { cursor ->
                    if (cursor.moveToFirst()) {
                        val columnData = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                        val columnDisplay = cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)
                        val mimetypeColumn = cursor.getColumnIndex(MediaStore.Images.Media.MIME_TYPE)
                        val idColumn = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)
                        do {
                            // Declared inside the loop, so a row whose MIME type matches none of the
                            // checks gets "" rather than the previous row's path.
                            var path = ""

                            val filePath = cursor.getString(columnData)
                            val title = cursor.getString(columnDisplay)
                            val mimeType = cursor.getString(mimetypeColumn)
                            val id = cursor.getString(idColumn)

                            // DATE_ADDED is stored in seconds, so it is multiplied by 1000; 1500
                            // seconds becomes 1500000 ms.
                            val date = Date(cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATE_ADDED)) * 1000)

                            // The checks run in the order image, audio, video, and a later match
                            // overwrites an earlier one. Images and audio get a content URI ending
                            // in the row id, for example ".../42" for id "42"; video keeps the raw
                            // file path, and a null MIME type leaves "".
                            if (mimeType != null) {
                                if (mimeType.contains("image")) {
                                    path = Uri.parse("${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}/$id").toString()
                                }
                            }
                            if (mimeType != null) {
                                if (mimeType.contains("audio")) {
                                    path = Uri.parse("${MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}/$id").toString()
                                }
                            }
                            if (mimeType != null) {
                                if (mimeType.contains("video")) {
                                    path = filePath
                                }
                            }

                            // Rows with an empty path are still added, which keeps the four lists
                            // the same length.
                            dataList.add(filePath)
                            imageList.add(path)
                            titleList.add(title)
                            dateList.add(date.time)
                        } while (cursor.moveToNext())
                    }

                    cursor.close()

                }

            }.await()
            // Only titleList is checked, which is enough because every list has the same size.
            if (titleList.size != 0) {
                view!!.findViewById<View>(R.id.sadGhost).visibility = View.GONE
                adapter = AlphaAdapter(R.layout.save_row, dataList.size) {

                    val filePath = dataList[it.adapterPosition]
                    val title = titleList[it.adapterPosition]

                    it.itemView.findViewById<TextView>(R.id.username).text = title

                    // Every hyphen is removed from the title, so "a-b" is shown as "♫ ab".
                    it.itemView.findViewById<TextView>(R.id.topic).text = "♫ " + titleList[it.adapterPosition].replace("-", "")

                    val uri = Uri.parse(imageList[it.adapterPosition])
                    // This is the first of two loads into the same ImageView. This one is tied to
                    // the activity, and the one below to this fragment, where onResourceReady sets
                    // the decoded bitmap directly.
                    GlideApp.with(requireActivity())
                            .load(uri)
                            .into(it.itemView.findViewById<ImageView>(R.id.albumart))

                    GlideApp.with(this@Downloaded)
                            .asBitmap()
                            .load(uri)
                            .into(object : ViewTarget<ImageView, Bitmap>(it.itemView.findViewById(R.id.albumart)) {
                                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                                    it.itemView.findViewById<ImageView>(R.id.albumart).setImageBitmap(resource)
                                }
                            })

                    it.itemView.setOnClickListener {

                        // The scan registers the file and its callback returns a content URI. The
                        // intent's MIME type is guessed from the file name's extension.
                        MediaScannerConnection.scanFile(context, arrayOf(filePath), null, { path, uri ->
                            val intent = Intent(Intent.ACTION_VIEW)
                            intent.setDataAndType(uri, URLConnection.guessContentTypeFromName(path))
                            startActivity(intent)
                        })
                    }

                    it.itemView.setOnLongClickListener {
                        MediaScannerConnection.scanFile(context, arrayOf(filePath), null, { path, uri ->
                            val sharingIntent = Intent(Intent.ACTION_SEND)
                            sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
                            sharingIntent.type = URLConnection.guessContentTypeFromName(path)
                            sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            startActivity(sharingIntent)
                        })

                        // Returning true consumes the long press, so the tap listener does not
                        // fire as well.
                        true
                    }

                }

                view!!.findViewById<RecyclerView>(R.id.recycled).adapter = adapter
                view!!.findViewById<RecyclerView>(R.id.recycled).layoutManager = GridLayoutManager(context, 3)
                adapter!!.notifyDataSetChanged()
            }
        }
    }
}
