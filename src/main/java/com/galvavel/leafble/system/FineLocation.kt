package com.galvavel.leafble.system

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.galvavel.leafble.CoarseLocationGrantedEvent
import org.greenrobot.eventbus.EventBus

/**
 * Asks for fine location where it is not granted yet; the answer is posted sticky as a
 * CoarseLocationGrantedEvent, at once when the permission is held, else from the activity's
 * onRequestPermissionsResult.
 */
object FineLocation {
    /**
     * The activity's onRequestPermissionsResult tells this request apart by this code.
     */
    const val REQUEST_CODE = 0x4c46

    fun ask(activity: Activity) {
        // When the permission is already granted, no dialog is shown. The event is sticky, so
        // subscribers that register later still receive it.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            EventBus.getDefault().postSticky(CoarseLocationGrantedEvent(true))
        } else {
            // The answer arrives later, through the activity, with REQUEST_CODE.
            activity.requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_CODE)
        }
    }
}
