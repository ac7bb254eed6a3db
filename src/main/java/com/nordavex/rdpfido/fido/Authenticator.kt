/*
 * Defines the contract a FIDO authenticator implements: a caller builds a MakeCredentialRequest or
 * GetAssertionRequest, passes it to makeCredential or getAssertion, and gets back a Registration
 * or an Assertion. The cancel and close methods have empty default bodies, so an implementation
 * that does not override them inherits no-ops.
 */
package com.nordavex.rdpfido.fido

import com.nordavex.rdpfido.fido.ctap.Ctap2Client
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import org.json.JSONException

/**
 * A FIDO authenticator that can create credentials and produce assertions.
 */
interface Authenticator {

    /** The kind of authenticator. */
    val kind: String

    fun makeCredential(req: MakeCredentialRequest): Registration

    /**
     * Kotlin does not check exceptions, so this list is what lets Java callers catch or declare
     * these checked exceptions thrown by getAssertion.
     */
    @Throws(
        Cbor.DecodeException::class,
        FidoException::class,
        Ctap2Client.CtapError::class,
        IOException::class,
        InterruptedException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        UnrecoverableKeyException::class,
        CertificateException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        JSONException::class,
    )
    fun getAssertion(req: GetAssertionRequest): Assertion

    /** Cancels a pending operation; does nothing by default. */
    fun cancel() {}

    /** Releases the authenticator; does nothing by default. */
    fun close() {}
}
