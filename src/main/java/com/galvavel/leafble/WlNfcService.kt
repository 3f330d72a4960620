package com.galvavel.leafble

import android.nfc.cardemulation.HostApduService
import android.os.Bundle

open class WlNfcService:HostApduService() {
    companion object {
        /**
         * Status word 90 00 signals success to the reader; 6F 00 is a generic failure status word.
         */
        val GENERIC_SUCCESS_RSP  = byteArrayOf(0x90.toByte(), 0x00)
        val GENERIC_ERROR_RSP  = byteArrayOf(0x6F, 0x00)
    }

    /**
     * Method called when NFC transaction received by service
     *
     * @param command Command ByteArray sent by safe card reader
     *
     * @return Response ByteArray to pass back to safe card reader
     */
    open fun handleTranseive(command: ByteArray?):ByteArray?{
        // The base handler answers every command with an empty response; subclasses are expected
        // to override it.
        return byteArrayOf()
    }

    /**
     * Method called when transaction with safe card reader ended
     *
     * @param reason Reason code highlighting reason for deactivation
     */
    open fun deactivated(reason:Int){
        return
    }

    /**
     * The extras bundle is dropped; subclasses see only the command bytes.
     */
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray? {
        return handleTranseive(commandApdu)
    }

    /**
     * Forwarded so subclasses can react when the reader link ends without overriding the platform
     * callback.
     */
    override fun onDeactivated(reason:Int) = deactivated(reason)
}
