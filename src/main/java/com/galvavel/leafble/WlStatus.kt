package com.galvavel.leafble

/**
 * Return status code for LEAF BLE transaction state
 * @param intvalue integer value of the status
 */
enum class WlStatus(val intvalue:Int) {
    /**
     * These values match the integer codes passed to fromCode.
     */
    OK(0x00),
    FAILED(0x01),
    AUTHENTICATED(0x02),
    COMPLETE(0x03),
    UNKNOWN(0xFF);

    companion object {
        /**
         * fromCode([code])
         * gets the relevant return status code for LEAF BLE transaction
         * @return LEAF BLE State corresponding to provided code; else return UNKNOWN
         */
        fun fromCode(code:Int): WlStatus {
            // Any code other than the four defined values, including 0xFF itself, maps to UNKNOWN.
            return if(code==OK.intvalue) OK
            else if(code==FAILED.intvalue) FAILED
            else if(code==AUTHENTICATED.intvalue) AUTHENTICATED
            else if(code==COMPLETE.intvalue) COMPLETE
            else UNKNOWN
        }
    }
}
