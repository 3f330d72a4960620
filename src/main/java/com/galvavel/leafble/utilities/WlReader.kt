package com.galvavel.leafble.utilities

/**
 * GATT UUIDs of the readers' credential service and its data transfer characteristic.
 */
object WlReader {
    /**
     * Both are parsed with UUID.fromString and differ only in the first group.
     */
    const val BLE_CRED_SERVICE = "6e6c0001-4c45-4146-8000-00805f9b34fb"
    const val DATA_TRANSFER_CHARAC = "6e6c0002-4c45-4146-8000-00805f9b34fb"
}
