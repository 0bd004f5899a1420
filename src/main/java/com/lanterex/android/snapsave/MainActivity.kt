/*
 * Shows one Downloaded fragment filling the screen, asks for storage write permission when the
 * fragment reports it missing, and passes every permission answer back to that fragment.
 */
package com.lanterex.android.snapsave

import android.Manifest
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val downloaded = Downloaded()
        supportFragmentManager.beginTransaction().replace(android.R.id.content, downloaded).commitNow()
        if (!downloaded.checkPermission()) ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 1)
    }

    /**
     * The fragment is asked to load whatever the answer is; the request code and the results are
     * not checked here.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        (supportFragmentManager.findFragmentById(android.R.id.content) as Downloaded).loadIfAllowed()
    }
}
