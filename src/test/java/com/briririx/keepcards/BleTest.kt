/*
 * Drives BleService end to end under Robolectric. Each BLE test launches MainActivity through
 * launchWithBle with a credential list and a read range, then plays door readers with BleReader:
 * they advertise, accept the connection and send one-byte replies. The test then checks what the
 * phone wrote and whether it closed the GATT. The controller is kept in a field so the @After hook
 * can destroy whatever service a test left running, then drain the main looper. The location test
 * stands apart: it checks that answering FineLocation's request leaves a sticky
 * CoarseLocationGrantedEvent holding the answer.
 */
package com.briririx.keepcards

import android.Manifest
import android.app.Service
import android.content.pm.PackageManager
import com.briririx.keepcards.mainview.MainActivity
import com.briririx.keepcards.service.BleService
import com.briririx.keepcards.service.IntentTriggerEvent
import com.briririx.keepcards.service.IntentTriggerType
import com.briririx.keepcards.utilities.toHexByteArray
import com.briririx.keepcards.utilities.toHexString
import com.galvavel.leafble.CoarseLocationGrantedEvent
import com.galvavel.leafble.WlBluetoothController
import com.galvavel.leafble.WlStatus
import com.galvavel.leafble.system.FineLocation
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BleTest {
    private val accessCp = "A1A2A3A4A5"
    private val accessKmd = "B1B2B3"
    private val deviceId = "D1D2D3D4D5D6D7D8"
    private val keysetCp = "C1C2C3C4"
    private val keysetKmd = "E1E2E3"
    /**
     * Eight entries handed to the Dart side's "get credentials" answer, in the order StartExample
     * builds from Credential: access cp, access kmd, device id, keyset cp, keyset kmd, the
     * metadata byte, then null and true. The reader-without-uid test swaps the final true for
     * false.
     */
    private val credential = listOf(accessCp, accessKmd, deviceId, keysetCp, keysetKmd, "01").map { it.toHexByteArray() } + listOf(null, true)
    /**
     * Only the BLE tests set this; the location test never does, which is why stop checks
     * isInitialized before destroying.
     */
    private lateinit var service: ServiceController<BleService>

    @After
    fun stop() {
        // Reaches only the controller assigned last; the refused-access test destroys its first
        // service itself before launching a second.
        if (::service.isInitialized) service.destroy()
        // Delivers what the scan tracker posted before it stopped: a main looper message dropped
        // between tests would leave EventBus's main-thread poster waiting for it.
        idleUntil(100) { false }
    }

    @Test
    fun locationIsAskedForAndTheAnswerPostedSticky() {
        // setup() runs the activity up to resumed, so it is live before ask checks the permission.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        FineLocation.ask(activity)
        // No permission was granted in this test, so ask takes the request branch, and the shadow
        // records the request for the loop below to answer.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
        // Denied first, then granted: the second check shows the sticky event is replaced by a
        // later answer rather than kept from the first.
        for (granted in listOf(false, true)) {
            val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(answer))
            assertEquals(granted, EventBus.getDefault().getStickyEvent(CoarseLocationGrantedEvent::class.java).isGranted)
        }
    }

    @Test
    fun dartSideAskingForBleStartsTheServiceThatPresentsTheCard() {
        // -80 is the read range. A reader at -60 is stronger and is connected; the one at -90 in
        // the last test is weaker and is not.
        service = launchWithBle(credential, -80)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Nyx BLE Credential", notification.extras.getString("android.title"))
        // The system restarts the sticky service with no intent.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2))

        val reader = BleReader("00:11:22:33:44:01", "ETHS")
        reader.connectWhenFound(-60)
        // First frame: 01, the device id, four hex digits the test leaves open, then the access
        // kmd; here 01 D1D2D3D4D5D6D7D8 xxxx B1B2B3.
        assertTrue(Regex("01${deviceId}[0-9A-F]{4}$accessKmd").matches(reader.written.toHexString()))
        // A reply byte of 0 accepts the first frame, and the phone answers with 02 and the access
        // cp.
        reader.send(byteArrayOf(0))
        assertEquals("02$accessCp", reader.written.toHexString())
        // A second 0 ends the exchange, and the phone closes the GATT.
        reader.send(byteArrayOf(0))
        assertTrue(shadowOf(reader.gatt).isClosed)

        // Anti-passback: the same reader is not connected again at once.
        reader.advertise(-60)
        // 700 ms spans two 300 ms tracker ticks; a second entry in bluetoothGatts would mean the
        // phone connected again.
        assertFalse(idleUntil(700) { shadowOf(reader.device).bluetoothGatts.size > 1 })
    }

    @Test
    fun refusedAccessPayloadSwitchesToTheKeysetUnlessTheExternalEngineIsUsed() {
        service = launchWithBle(credential, -80)
        val reader = BleReader("00:11:22:33:44:02", "ETHS")
        reader.connectWhenFound(-60)
        // A reply byte of 1 refuses the access payload, and the phone resends the first frame with
        // the keyset kmd, E1E2E3, in its place.
        reader.send(byteArrayOf(1))
        assertTrue(Regex("01${deviceId}[0-9A-F]{4}$keysetKmd").matches(reader.written.toHexString()))
        // Stopping the service lets go of the reader that it holds.
        service.destroy()
        assertTrue(shadowOf(reader.gatt).isClosed)

        // First feature flag true; with it, the same refusal closes the GATT instead of switching
        // to the keyset.
        service = launchWithBle(credential, -80, features = listOf(true, false, true))
        val second = BleReader("00:11:22:33:44:05", "ETHS")
        second.connectWhenFound(-60)
        second.send(byteArrayOf(1))
        assertTrue(shadowOf(second.gatt).isClosed)
    }

    @Test
    fun aReaderWithoutAReaderIdIsFoundAndWithoutACredentialLetGo() {
        // The final true becomes false, and the reader advertises the 31-byte record that has no
        // uid.
        service = launchWithBle(credential.dropLast(1) + false, -80)
        val reader = BleReader("00:11:22:33:44:06", "ETHS", uid = null)
        // connectWhenFound itself checks that the phone connects; the close that follows is the
        // letting go.
        reader.connectWhenFound(-60)
        assertTrue(shadowOf(reader.gatt).isClosed)
    }

    @Test
    fun weakAndLongRangeReadersWaitForTheirConditions() {
        service = launchWithBle(credential, -80)
        val weak = BleReader("00:11:22:33:44:03", "ETHS")
        weak.advertise(-90)
        // -90 is weaker than the -80 read range, so no GATT appears within the wait.
        assertFalse(idleUntil(700) { weak.gatt != null })

        // The long range reader is connected only within 2 s after an intent trigger.
        val longRange = BleReader("00:11:22:33:44:04", "ETLR")
        // Only the name differs from the other readers, ETLR rather than ETHS, and at -50 it is
        // stronger than the range, yet it waits.
        longRange.advertise(-50)
        assertFalse(idleUntil(700) { longRange.gatt != null })
        EventBus.getDefault().post(IntentTriggerEvent(IntentTriggerType.BUTTON))
        // The reader advertises again after the trigger, because the advertisement before it did
        // not lead to a connection.
        longRange.advertise(-50)
        // 1500 ms stays inside the 2 s window that the trigger opened.
        assertTrue(idleUntil(1500) { longRange.gatt != null })
        // The weak reader, seen before the trigger, still has no GATT.
        assertNull(weak.gatt)

        // A second connect while one reader is held is refused, and the held one is let go.
        assertEquals(WlStatus.FAILED, WlBluetoothController.connect(RuntimeEnvironment.getApplication(), weak.device))
        assertTrue(shadowOf(longRange.gatt).isClosed)
    }
}
