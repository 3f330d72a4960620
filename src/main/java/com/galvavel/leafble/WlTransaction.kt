package com.galvavel.leafble

/**
 * Model class exposing JNI methods of the LEAF native library
 */
object WlTransaction {
        /**
         * The native library must be loaded before any external function below is called; this
         * runs on first use of the object.
         */
        init {
            System.loadLibrary("leaflib")

        }
        /**
         * Upper bound for any single outgoing packet or NFC response buffer handed to the native
         * library.
         */
        private const val MTU = 420

        /**
         * start(useNfc=[useNfc], credential=[credential], clearSequence=[clearSequence])
         * initializes the LEAF library based on an nfc or ble transaction type for the credential passed in
         * @param useNfc set to true to indicate if this is an NFC transaction
         * @param credential Credential for user wanting to transact
         * @param clearSequence clear sequence from device; true to clear; otherwise false to ignore sequence
         */
        fun start(useNfc:Boolean, credential: WlCredential, clearSequence:Boolean){
            // The passport length is passed separately because the native side receives a raw
            // array; the sequence flag crosses JNI as 1 or 0.
            startTransaction(useNfc, credential.cp, credential.cp.count(), credential.kmd, credential.dUId, if(clearSequence) 1 else 0)
        }

        /**
         * getNextPacket()
         * when there are bytes to be sent to the smart card/reader, this function can be called to retrieve the next packet required to be sent
         * @return A Pair<Status, ByteArray>
         * Status indicates if the method was successful in extracting bytes from the library.
         * If Status was Complete, then the byte array will be empty, otherwise byte array represents the message to send
         */
        fun getNextPacket(): Pair<WlStatus, ByteArray> {
            val result: Pair<WlStatus, ByteArray>
            val msg = ByteArray(MTU)
            // Same return convention as the NFC path: -1 failure, 0 nothing left to send,
            // otherwise the length of the packet now held in msg.
            val state = centralNextMessage(msg)
            if(state == -1) {
                result = Pair(WlStatus.FAILED, byteArrayOf())
            }
            else if(state == 0) result = Pair(WlStatus.COMPLETE, byteArrayOf())
            else{
                // A fresh array of exactly state bytes is returned so the caller never sees the
                // unused tail of the MTU buffer, e.g. 37 bytes written gives a 37-byte message.
                val message:ByteArray = ByteArray(state)
                for(i in 0..state-1)  message[i] = msg[i]
                result = Pair(WlStatus.OK, message)
            }
            return result
        }

        /**
         * handlePacket([packet])
         * when there are bytes received to be sent to the library, this function can be called to mark the byte array in the library
         * @return Status indicating if the method was successfully sent by returning OK status
         * otherwise FAILED if there was an error with the packet
         *
         * Authenticated status will be returned instead of OK if the library notifies us that we are ready to use get the ready to use the transaction certifcate
         *
         * Complete status code returned if the transaction is complete
         */
        fun handlePacket(packet: ByteArray): WlStatus {
            val handled = centralHandleMessage(packet, packet.count())
            val result:WlStatus
            if(handled < 0) result = WlStatus.FAILED
            else {
                // The native state is read only after a packet was accepted; 1 maps to
                // AUTHENTICATED and 3 to COMPLETE, which differ from the WlStatus codes, so
                // WlStatus.fromCode cannot be used here.
                val state = getState()
                if(state == 1){
                    result = WlStatus.AUTHENTICATED
                }
                else if(state == 3){
                    result = WlStatus.COMPLETE
                }
                else{
                    result = WlStatus.OK
                }
            }
            return result
        }


        /**
         * nfcTranseive([cmd])
         * [cmd] STC command sent by card reader
         * @return Pair<Status, ByteArray>
         * Status indicates state of result following converting [cmd]
         * ByteArray response to be sent back to safe card reader
         * Can be empty array if status is COMPLETE or FAILED
         */
        fun nfcTranseive(cmd: ByteArray): Pair<WlStatus, ByteArray> {
            val result: Pair<WlStatus, ByteArray>
            val msg = ByteArray(MTU)
            // The native call writes at most MTU bytes into msg and returns the count written, 0
            // when the exchange is complete or -1 on error; only the first state bytes are kept.
            val state = nfcSlaveTranseive(msg, cmd, cmd.count())

            if(state == -1) {
                result = Pair(WlStatus.FAILED, byteArrayOf())
            }
            else if(state == 0) result = Pair(WlStatus.COMPLETE, byteArrayOf())
            else{
                val message:ByteArray = ByteArray(state)
                for(i in 0..state-1)  message[i] = msg[i]
                result = Pair(WlStatus.OK, message)
            }
            return result
        }

        /**
         * getTransactionCertificate()
         * Retrieves the transaction certificate required for the user transact
         * @return The ByteArray transaction certificate
         */
        fun getTransactionCertificate(): ByteArray {
            // The certificate is copied out of a 500-byte buffer; the returned length sets the
            // result size, so a length above 500 or below zero would throw here.
            val tc = ByteArray(500)
            val tclength = getTransactionCert(tc)
            var result = ByteArray(tclength)
            for(i in 0..tclength-1) result[i] = tc[i]
            return result
        }

        /**
         * getMetadata()
         * Extracts the metadata bytearray appended to the transaction certification
         * @return Metadata Bytearray otherwise empty byte array when the metadata is all zeros
         */
        fun getMetadata(): ByteArray {
            val tc = ByteArray(4)
            getMetadata(tc)
            // Four zero bytes are treated as no metadata and reported as an empty array rather
            // than the zeros.
            return if(tc.contentEquals(byteArrayOf(0,0,0,0))) byteArrayOf() else tc
        }

        // Native functions of leaflib
        external fun startTransaction(useNfc:Boolean, cp:ByteArray, cpLength:Int, kmd:ByteArray, dUid:ByteArray, clearSequence:Int)
        external fun centralNextMessage(msg:ByteArray) : Int
        external fun centralHandleMessage(msg:ByteArray, length:Int) : Int
        external fun nfcSlaveTranseive(rspOut:ByteArray, cmd:ByteArray, length:Int) : Int
        external fun getTransactionCert(tc:ByteArray) : Int
        external fun getMetadata(metadata:ByteArray)
        external fun getState(): Int
}
