/*
 * Decodes the base64 key into an X.509 RSA public key, then checks the signed data's bytes against
 * the decoded signature and returns whether they match.
 */
package app.shop

import android.util.Base64
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Checks a purchase's signed data against the app's RSA public key (SHA1withRSA, as Play signs
 * purchases).
 */
object SignatureVerifier {
    @JvmStatic
    @Throws(IOException::class)
    fun verify(base64PublicKey: String, signedData: String?, signature: String?): Boolean {
        // Missing or empty data or signature gives false without touching the key.
        if (signedData.isNullOrEmpty() || signature.isNullOrEmpty()) return false
        return try {
            val key: PublicKey = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)))
            Signature.getInstance("SHA1withRSA").run {
                initVerify(key)
                // Kotlin's toByteArray encodes the string as UTF-8.
                update(signedData.toByteArray())
                verify(Base64.decode(signature, Base64.DEFAULT))
            }
        } catch (e: IllegalArgumentException) {
            throw IOException("Bad base64", e)
        } catch (e: GeneralSecurityException) {
            throw IOException(e)
        }
    }
}
