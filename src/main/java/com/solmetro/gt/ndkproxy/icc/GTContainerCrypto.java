package com.solmetro.gt.ndkproxy.icc;

import android.util.Log;

import java.util.Arrays;

/**
 * Crypto for container-container IPC.
 *
 */
public final class GTContainerCrypto {
    /**
     * The key fields are never assigned in Java code of this class; only native code fills them.
     */
    GTContainerCrypto(){
        initWithP521();
    }

    /**
     * Set remote container public key.
     * @throws Exception if the key has already been set
     */
    final void setRemotePublicKey2(byte[] remotePublicKey)throws Exception{
        Log.w(logTag, "setRemotePublicKey("+remotePublicKey+") IN\n");
        // A null private key means it was already consumed by an earlier call (or never set), so a
        // second call throws before touching anything.
        if (this._privateKey == null)
            throw new Exception("Remote public key can be set only once");
        this._remotePublicKey = remotePublicKey;
        // The native side must receive the private key before it is zeroed below; wiping first
        // would hand it only zero bytes.
        setRemotePublic521(remotePublicKey, this._privateKey);

        Arrays.fill(_privateKey, (byte)0x0);
        Log.w(logTag, "setRemotePublicKey() -- nullifying...\n");
        // the private key is wiped and dropped once the remote public key has been set
        this._privateKey = null;
        Log.w(logTag, "setRemotePublicKey() OUT\n");
    }

    final native void setRemotePublic521(byte[] _remotePublicKey,byte[] _privatekey);
 
    final native void initWithP521();

    /**
     * Get a copy of the public key.
     *
     * @return public key, or {@code null} if not set
     */
    final byte[] getPublicKey() {
        // Returns a copy so callers cannot alter the stored key bytes.
        if(_publicKey==null)
            return null;
            else
        return _publicKey.clone();
    }

    /**
     * Get a copy of the derived key.
     *
     * @return derived key, or {@code null} if not set
     */
    final byte[] getDerivedKey() {
        return _derivedKey == null ? null : _derivedKey.clone();
    }

    /**
     * Decrypt data. For internal use only.
     *
     * @param data  data to decrypt
     * @param key   key
     * @return decrypted data
     */
    final native byte[] decryptDataUsingDerivedKey(final byte[] data, final byte[] key);

    /**
     * Encrypt data. For internal use only.
     *
     * @param data  data to encrypt
     * @param key   key
     * @return encrypted data
     */
    final native byte[] encryptDataUsingDerivedKey(final byte[] data, final byte[] key);

    private static String logTag = "GTContainerCrypto";
    private byte[] _remotePublicKey; //remote container public key
    private byte[] _privateKey; //private key, nullified once the remote public key is set
    private byte[] _derivedKey; //derived key
    private byte[] _publicKey; //own public key
    private byte[] _sharedKey; //shared key
}
