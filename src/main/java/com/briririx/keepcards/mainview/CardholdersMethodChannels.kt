/*
 * Asks the Dart side for stored settings and key material and passes each answer on through a
 * callback, using a new MethodChannel per request built on the engine that MainActivity holds.
 * Every public method follows one shape. It sets defaults in local variables and invokes a single
 * named method with the argument true. When success brings a reply of the expected type, the
 * defaults are overwritten, and onResult is called once from whichever of success, error or
 * notImplemented fires. Nothing is kept between calls, so the methods may run in any order, and
 * only the server identity path decodes its reply further, through readPublicKey.
 */
package com.briririx.keepcards.mainview

import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayInputStream
import java.io.InvalidClassException
import java.io.ObjectInputStream
import java.io.ObjectStreamClass
import java.math.BigInteger
import java.security.Key
import java.security.KeyRep
import java.security.PublicKey

/**
 * The Dart side answers after each call here has returned, so each value is handed to onResult
 * once the answer arrives.
 */
class CardholdersMethodChannels(){

    /**
     * Reports the BLE flag taken from the features list; any other reply, an error or a missing
     * handler yields false.
     */
    fun getBleFeatures(onResult: (Boolean) -> Unit) {

        var useBle: Boolean = false

        // The channel name has to match the one the Dart side listens on, and the messenger comes
        // from the engine MainActivity exposes.
        val featuresChannel: MethodChannel = MethodChannel(MainActivity.flutterEngineInstance?.dartExecutor?.binaryMessenger, "features loadup")

        featuresChannel
            .invokeMethod("get features", true, object: MethodChannel.Result
            {
                override fun success(result: Any?) {
                    if(result is ArrayList<*>){

                        // Index 2 of the list holds the flag; an element that is not a Boolean
                        // throws here, before onResult runs.
                        useBle = result[2] as Boolean

                        print("Method successful, result of correct type")


                    }else{

                        print("Method successful, result of incorrect type")
                    }
                    // onResult runs in both branches, so a reply of the wrong type still answers
                    // with false.
                    onResult(useBle)
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    print("Error occurred when retrieving useBle feature from Flutter")
                    onResult(useBle)
                }

                override fun notImplemented() {
                    print("method not implemented to retrieve Features useBle")
                    onResult(useBle)
                }


            })

    }


    /**
     * Hands back six byte arrays in a fixed order followed by the existence marker. On an error,
     * notImplemented or a non-list reply all six stay empty and the marker has size 0, so a caller
     * can test the last element's size, where size 1 means a credential exists.
     */
    fun getCredentials(onResult: (Array<ByteArray>) -> Unit) {

        var credExists: Boolean = false

        var accessCp: ByteArray = ByteArray(0)
        var accessKmd: ByteArray = ByteArray(0)
        var deviceId: ByteArray = ByteArray(0)
        var keysetCp: ByteArray = ByteArray(0)
        var keysetKmd: ByteArray = ByteArray(0)
        var metadata: ByteArray = ByteArray(0)

        // The last entry flags whether a credential exists: one byte if it does, empty otherwise
        fun answer() = onResult(arrayOf(accessCp, accessKmd, deviceId, keysetCp, keysetKmd, metadata, ByteArray(if (credExists) 1 else 0)))

        val credentialChannel: MethodChannel = MethodChannel(MainActivity.flutterEngineInstance?.dartExecutor?.binaryMessenger, "credential loadup")

        credentialChannel
            .invokeMethod("get credentials", true, object: MethodChannel.Result
            {
                override fun success(result: Any?) {
                    if(result is ArrayList<*>){

                        // Reply indices 0 to 5 map one to one onto the first six slots of the
                        // answer array.
                        accessCp =  result[0] as ByteArray
                        accessKmd =  result[1] as ByteArray
                        deviceId =  result[2] as ByteArray
                        keysetCp =  result[3] as ByteArray
                        keysetKmd =  result[4] as ByteArray
                        metadata =  result[5] as ByteArray
                        credExists =  result[7] as Boolean

                    }
                    answer()
                }

                override fun error(
                    errorCode: String,
                    errorMessage: String?,
                    errorDetails: Any?,
                ) {
                    print("Error occurred when retrieving Credential values from Flutter: $errorMessage")
                    answer()
                }

                override fun notImplemented() {
                    print("Method for retrieving credential values not implemented")
                    answer()
                }


            })

    }


    /**
     * Passes on the read range threshold; only an Int reply replaces -1, so a reply of any other
     * type, such as a String, still yields -1.
     */
    fun getReadRange(onResult: (Int) -> Unit) {

        val readRangeChannel: MethodChannel = MethodChannel(MainActivity.flutterEngineInstance?.dartExecutor?.binaryMessenger, "read range loadup")

        // -1 is handed on whenever no Int result has been received.
        var threshold: Int = -1

        readRangeChannel.invokeMethod("get read range", true, object : MethodChannel.Result {
            override fun success(result: Any?) {

                if (result is Int) {
                    threshold = result
                    print("Method call successful, result of correct type")
                } else {
                    print("Method call successful, result of incorrect type")
                }
                onResult(threshold)

            }

            override fun error(
                errorCode: String,
                errorMessage: String?,
                errorDetails: Any?,
            ) {

                print("Error occurred during method call")
                onResult(threshold)
            }

            override fun notImplemented() {
                print("Method not implemented")
                onResult(threshold)

            }

        })
    }


    /**
     * Delivers a four-slot array of name, hash, decoded public key and existence flag in that
     * order; slots not filled stay null and the flag stays false when the reply is not a list or
     * the call fails.
     */
    fun getServerIdentity(onResult: (Array<Any?>) -> Unit) {

        var serverCredentialName: String? = null
        var hash: String? = null
        var publicKey: PublicKey? = null
        var serverIdentityExists: Boolean = false
        fun answer() = onResult(arrayOf(serverCredentialName, hash, publicKey, serverIdentityExists))

        val serverIdentityChannel: MethodChannel = MethodChannel(MainActivity.flutterEngineInstance?.dartExecutor?.binaryMessenger, "server identity loadup")

        serverIdentityChannel.invokeMethod("get server identity", true, object : MethodChannel.Result {

            override fun success(result: Any?) {

                if(result is ArrayList<*>){

                    serverCredentialName = result[0] as String
                    hash = result[1] as String

                    // The public key arrives as a Java-serialized object
                    publicKey = readPublicKey(result[2] as ByteArray)

                    serverIdentityExists = result[3] as Boolean
                }

                print("Method to get server identity values from Flutter found")
                answer()
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                print("Error occurred when getting server identity from Flutter")
                answer()
            }

            override fun notImplemented() {
                print("Method to get server identity from Flutter not found")
                answer()
            }

        })
    }


    /**
     * Deserializes a PublicKey while resolveClass limits which classes may be loaded: any Key
     * class, KeyRep and its Type enum, the Enum and Number superclasses that serialization also
     * resolves for Type and BigInteger, String, and primitive arrays such as the encoded byte
     * array. Any other class descriptor aborts the read with InvalidClassException.
     */
    private fun readPublicKey(bytes: ByteArray): PublicKey {
        val objIn = object : ObjectInputStream(ByteArrayInputStream(bytes)) {
            override fun resolveClass(desc: ObjectStreamClass): Class<*> {
                val cls = super.resolveClass(desc)
                // KeyRep is accepted because a key serialized through writeReplace arrives as a
                // KeyRep, whose readResolve rebuilds the actual Key from its algorithm, format and
                // encoded bytes.
                if (Key::class.java.isAssignableFrom(cls) ||
                    cls == KeyRep::class.java ||
                    cls == KeyRep.Type::class.java ||
                    cls == Enum::class.java ||
                    cls == BigInteger::class.java ||
                    cls == Number::class.java ||
                    cls == String::class.java ||
                    (cls.isArray && cls.componentType.isPrimitive)) {
                    return cls
                }
                throw InvalidClassException(desc.name, "Unexpected class in serialized public key")
            }
        }
        // use closes the stream even when readObject or the cast throws; an object that is not a
        // PublicKey fails the cast with ClassCastException.
        objIn.use { return it.readObject() as PublicKey }
    }


    /**
     * Passes on the first element of a list reply as the saved key pair bytes, or null for any
     * other reply, an error or a missing handler.
     */
    fun getIdentity(onResult: (ByteArray?) -> Unit) {

        var keyPairSavedBytes: ByteArray? = null

        val identityChannel: MethodChannel = MethodChannel(MainActivity.flutterEngineInstance?.dartExecutor?.binaryMessenger, "identity loadup")

        identityChannel.invokeMethod("get identity", true, object : MethodChannel.Result {

            override fun success(result: Any?) {

                if(result is ArrayList<*>) {

                    keyPairSavedBytes = result[0] as ByteArray
                }

                print("Method to get server identity values from Flutter found")
                onResult(keyPairSavedBytes)
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                print("Error occurred when getting identity from Flutter")
                onResult(keyPairSavedBytes)
            }

            override fun notImplemented() {
                print("Method to get identity from Flutter not found")
                onResult(keyPairSavedBytes)
            }

        })
    }

}
