/*
 * Provides AES-GCM encryption either with a raw key the caller passes in (the companion's external
 * functions) or with a key kept in the Android Keystore under alias (the instance methods).
 * Constructing an instance creates the keystore key if the alias has none, and each encrypt or
 * decrypt call looks the key up again. The companion also generates P-256 key pairs, takes the
 * public key out of an X.509 certificate and derives ECDH shared secrets. A SHA-256 extension on
 * ByteArray is defined at the end.
 */
package com.briririx.keepcards.utilities

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.ByteArrayInputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import java.security.KeyPairGenerator
import java.security.MessageDigest

class Crypto(private val alias: String) {
    companion object {
        private val tree = Tree(this)

        private const val ANDROID_KEY_STORE_NAME: String = "AndroidKeyStore"
        private const val AES_MODE_M_OR_GREATER = "AES/GCM/NoPadding"
        /**
         * Twelve zero bytes, used as the GCM nonce whenever a caller passes no IV. Decryption must
         * be given the same IV that encryption used.
         */
        val NULL_GCM_IV = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)

        /**
         * The 128-bit tag is appended to the ciphertext, so 10 bytes of data give 26 bytes of
         * output.
         */
        fun externalEncrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            tree.i("external encrypt: ${data.size} bytes iv: ${iv.toHexString()}")
            // AES GCM
            val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))

            val encodedBytes: ByteArray = cipher.doFinal(data)

            tree.i("cipher: ${encodedBytes.toHexString()}")
            return encodedBytes
        }

        /**
         * doFinal throws AEADBadTagException when the key, IV or data differ from those used to
         * encrypt, so corrupted input never yields plaintext.
         */
        fun externalDecrypt(data: ByteArray, key: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
            tree.i("external decrypt: ${data.toHexString()} iv: ${iv.toHexString()}")
            // AES GCM
            val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))

            val encodedBytes: ByteArray = cipher.doFinal(data)

            tree.i("plaintext: ${encodedBytes.size} bytes")
            return encodedBytes
        }

        fun generateEcPair(): KeyPair {
            val kpg = KeyPairGenerator.getInstance("EC")
            // Uses the named curve P-256.
            kpg.initialize(ECGenParameterSpec("secp256r1"))
            val kp = kpg.generateKeyPair()
            tree.i("ec keypair generated")
            tree.i("public: ${kp.public}")
            return kp
        }

        /**
         * The input must be a whole X.509 certificate in a form CertificateFactory accepts, and
         * only the certificate's public key is returned.
         */
        fun publicKeyFromPem(pem: ByteArray): PublicKey {
            val cff = CertificateFactory.getInstance("X.509");
            val certStream = ByteArrayInputStream(pem)
            val cert = cff.generateCertificate(certStream)
            tree.i("cert $cert")
            return cert.publicKey
        }

        fun ecdh(keyPair: KeyPair, otherPublicKey: PublicKey): ByteArray {
            tree.i("perform ecdh")
            tree.i("our keypair ${keyPair.public}")
            tree.i("their public key $otherPublicKey")
            // The cast throws ClassCastException for a non-EC key. With P-256 keys, generateSecret
            // returns 32 bytes.
            val pk = otherPublicKey as ECPublicKey
            val keyAgreement = KeyAgreement.getInstance("ECDH")
            keyAgreement.init(keyPair.private)
            keyAgreement.doPhase(pk, true)
            val sharedSecret = keyAgreement.generateSecret()
            return sharedSecret
        }

        fun eccKdf(sharedSecret: ByteArray, ephemeralPublicKey: ByteArray): ByteArray {
            return byteArrayOf()
        }
    }

    /**
     * Ensures an AES key exists under alias in the Android Keystore, and generates one only when
     * the alias is absent.
     */
    init {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)
        // An AndroidKeyStore instance must be loaded before it can be queried, and null means no
        // load parameter.
        keyStore.load(null)

        if (!keyStore.containsAlias(alias)) {
            generateKeys()
        } else {
            tree.i("key exists for alias: $alias")
        }
    }

    /**
     * Reloads the keystore on each call, so encrypt and decrypt use whatever entry is currently
     * stored under alias.
     */
    private fun getSecretKey(): Key {
        tree.i("get secret key: $alias")
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)
        keyStore.load(null)
        return keyStore.getKey(alias, null)
    }

    fun generateKeys() {
        tree.i("generating Keystore key: $alias")
        val generator: KeyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE_NAME)
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_DECRYPT or KeyProperties.PURPOSE_ENCRYPT
            ).setBlockModes("GCM").setEncryptionPaddings("NoPadding").setRandomizedEncryptionRequired(false).build()
        )
        generator.generateKey()
    }

    /**
     * Uses the same scheme as externalEncrypt, but the AES key stays inside the keystore and is
     * referenced by alias.
     */
    fun encrypt(data: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        tree.i("$alias encrypting: ${data.size} bytes iv: ${iv.toHexString()}")
        // AES GCM
        val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
        cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))

        val encodedBytes: ByteArray = cipher.doFinal(data)

        tree.i("cipher: ${encodedBytes.toHexString()}")
        return encodedBytes
    }

    fun decrypt(data: ByteArray, iv: ByteArray = NULL_GCM_IV): ByteArray {
        tree.i("$alias decrypting: ${data.toHexString()} iv: ${iv.toHexString()}")
        // AES GCM
        val cipher = Cipher.getInstance(AES_MODE_M_OR_GREATER)
        cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), GCMParameterSpec(128, iv))

        val encodedBytes: ByteArray = cipher.doFinal(data)

        tree.i("plaintext: ${encodedBytes.size} bytes")
        return encodedBytes
    }

    /**
     * After deletion, encrypt and decrypt find no key for alias until generateKeys runs again.
     */
    fun removeKeys() {
        tree.i("Remove key value(s) for $alias")
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME)
        keyStore.load(null)
        keyStore.deleteEntry(alias)
    }
}

/**
 * Returns the 32-byte SHA-256 digest of the receiver.
 */
fun ByteArray.sha256(): ByteArray {
    return MessageDigest.getInstance("SHA-256").digest(this)
}
