/*
 * Holds the mesh layer's key material in static state: 16-byte keys derived from a passphrase and
 * stored by id, and one ECDH key pair on curve prime192v1. initKeyPair must run before ecdhSecret,
 * getPublicX or getPublicY, because it creates the key pair, initialises the shared KeyAgreement
 * and fills publicX and publicY. storeKey derives a key and stores it by id; getKey and
 * computeKeyMac read it back and throw IndexOutOfBoundsException for unknown ids. Byte order is
 * reversed at most boundaries: stored keys, truncated HMACs, the ECDH secret, peer coordinates and
 * exported public coordinates are all flipped relative to the order the JCE provider uses.
 */
package com.calterex.internal.mesh_le;

import android.util.Log;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;

import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.jce.spec.ECParameterSpec;
import org.spongycastle.jce.spec.ECPublicKeySpec;
import org.spongycastle.math.ec.ECPoint;

public final class MeshSecurity
{
    /**
     * Maps a key id to its 16-byte key, kept in reversed byte order; storing under an existing id
     * replaces the old key.
     */
    private static HashMap<String, byte[]> keys = new HashMap();
    /**
     * Coordinates of our own public key in provider order, 24 bytes each to match the 192-bit
     * curve; the getters hand out reversed copies.
     */
    private static byte[] publicX;
    private static byte[] publicY;
    /**
     * Initialised with our private key; each ecdhSecret call runs the final doPhase, and
     * generateSecret resets it to the initialised state so later calls reuse the same private key.
     */
    private static KeyAgreement keyAgreement;
    private static KeyPair keyPair;
    static {
    	// Registers the Spongy Castle provider first so the "SC" lookups in initKeyPair and
    	// ecdhSecret resolve.
    	Security.insertProviderAt(new BouncyCastleProvider(), 1);
        publicX = new byte[24];
        publicY = new byte[24];
    };

    /**
     * Hashes data with SHA-256 and reads the trailing 4 or 8 bytes with ByteUtils in the given
     * byte order; returns 0 if SHA-256 is unavailable.
     */
    static long hashToLong(byte[] data, boolean byteOrder, boolean fourByteResult)
    {
    	MessageDigest digest;

    	long ret;
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
            digest.reset();
            byte[] hash = digest.digest(data);
            if (fourByteResult)
            {
                // Clearing this bit and masking below keeps the result in 0..2147483647 for either
                // byte order; e.g. trailing bytes FF FF FF FF read big-endian give 0x7FFFFFFF.
                hash[(-4 + hash.length)] = (byte)(0x7F & hash[(-4 + hash.length)]);
                ByteUtils.readInt(hash, -4 + hash.length, 4, byteOrder);
                ret = 0x7FFFFFFFL & ByteUtils.readInt(hash, -4 + hash.length, 4, byteOrder);
            }
            else
            {
            	// Eight-byte mode keeps all 64 bits, so the result may be negative.
            	ret = ByteUtils.readLong(hash, -8 + hash.length, 8, byteOrder);
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            ret = 0L;
        }
        return ret;
    }
    
    /**
     * Each call generates a fresh pair and replaces keyAgreement, publicX and publicY, so peers
     * need the new coordinates before secrets are computed with them.
     */
    static void initKeyPair() {
        ECGenParameterSpec genParameterSpec = new ECGenParameterSpec("prime192v1");
        KeyPairGenerator generator;
        try
        {
            generator = KeyPairGenerator.getInstance("ECDH","SC");
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
            generator = null;
        }
        catch (NoSuchProviderException e) {
			e.printStackTrace();
			generator = null;
		}
        try
        {
            generator.initialize(genParameterSpec, new SecureRandom());
        }
        catch (InvalidAlgorithmParameterException e)
        {
            e.printStackTrace();
        }
        keyPair = generator.generateKeyPair();
        try
        {
            keyAgreement = KeyAgreement.getInstance("ECDH","SC");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MeshSecurity", "No such algorithm: ECDH");
        }
        catch (NoSuchProviderException e)
        {
            Log.e("MeshSecurity", "No such provider: Spongy Castle");
        }
        try
        {
            keyAgreement.init(keyPair.getPrivate());
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }
        // The encoded public key ends with the 24-byte X and Y coordinates.
        byte[] encoded = keyPair.getPublic().getEncoded();
        System.arraycopy(encoded, -48 + encoded.length, publicX, 0, publicX.length);
        System.arraycopy(encoded, -24 + encoded.length, publicY, 0, publicY.length);
    }
    
    /**
     * The stored key is the reversed form of deriveKey's output.
     */
    static void storeKey(String keyId, String passphrase, String salt)
    {
        byte[] key = deriveKey(passphrase, salt);
        if (keys.containsKey(keyId))
            keys.remove(keyId);
        ByteUtils.reverseBytes(key);
        keys.put(keyId, key);
    }

    /**
     * Returns the stored array itself, so a caller that changes it changes the stored key.
     */
    public static byte[] getKey(String keyId)
    {
    	 if (!keys.containsKey(keyId)) {
    		 throw new IndexOutOfBoundsException("Key with id " + keyId + "not found.");
    	  	}
         return keys.get(keyId);
    }
    
    /**
     * Hashes passphrase followed by salt with SHA-256 and keeps bytes 16..31 of the 32-byte
     * digest; String.getBytes uses the platform default charset; null if SHA-256 is missing.
     */
    private static byte[] deriveKey(String passphrase, String salt)
    {
        byte[] key;
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            String input = passphrase + salt;
            digest.reset();
            byte[] hash = digest.digest(input.getBytes());
            key = new byte[16];
            System.arraycopy(hash, -16 + hash.length, key, 0, 16);
        }
        catch (NoSuchAlgorithmException e)
        {
            key = null;
            Log.e("MeshSecurity", "No such algorithm: SHA 256");
        }
        return key;
    }

    /**
     * Computes an 8-byte truncated HMAC over the 8-byte prefix plus the payload, using the key
     * stored under type; e.g. a 5-byte payload gives a 13-byte message. Returns null if the key is
     * rejected.
     */
    static byte[] computeKeyMac(String type, byte[] payload)
    {
        if (!keys.containsKey(type)) {
     	   throw new IndexOutOfBoundsException("Key with id " + type + "not found.");
     	}
     
        // An 8-byte prefix that depends on the key type, followed by the payload.
        byte[] message = new byte[8 + payload.length];
        System.arraycopy(payload, 0, message, 8, payload.length);
        // Ids other than "MASPKEY" and "NETKEY" leave the prefix as eight zero bytes.
        if (type.compareTo("MASPKEY") == 0 )
			System.arraycopy(MaspCodec.zeroBlock, 0, message, 0, 8);
		else if (type.compareTo("NETKEY") == 0)
			System.arraycopy(McpCodec.zeroBlock, 0, message, 0, 8);
        
        byte[] hmac;
        byte[] key= keys.get(type);
        try {
		hmac=hmacSha256Truncated(message, key, 8);
        } catch (InvalidKeyException e) {
        	hmac = null;
        }
        return hmac;
    
    }

    /**
     * Takes the peer's coordinates in reversed order and returns the shared secret, also reversed,
     * or null when any step fails.
     */
    static byte[] ecdhSecret(byte[] peerX, byte[] peerY)
    {
    	// reverseBytes works in place, so copies keep the caller's arrays unchanged.
    	peerX = peerX.clone();
    	peerY = peerY.clone();
    	ByteUtils.reverseBytes(peerX);
    	ByteUtils.reverseBytes(peerY);
        ECParameterSpec curveSpec = ECNamedCurveTable.getParameterSpec("prime192v1");
        ECPoint point;
        try
        {
            // Only the parity of Y is used; decoding the compressed form recomputes Y from X, and
            // a RuntimeException from an off-curve X becomes null.
            point = curveSpec.getCurve().decodePoint(encodeCompressedPoint(peerX, peerY));
        }
        catch (RuntimeException e)
        {
        	return null;
        }
        ECPublicKeySpec publicKeySpec = new ECPublicKeySpec(point, curveSpec);
        KeyFactory keyFactory;
		try {
			keyFactory = KeyFactory.getInstance("ECDH","SC");
		} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
			return null;
		}
        PublicKey peerKey = null;
        try
        {
            peerKey = keyFactory.generatePublic(publicKeySpec);
        }
        catch (InvalidKeySpecException e)
        {
        	return null;
        }
        try
        {
            // A single final phase completes the two-party agreement.
            keyAgreement.doPhase(peerKey, true);
        }
        catch (InvalidKeyException | IllegalStateException e)
        {
        	return null;
        }
        byte[] secret = keyAgreement.generateSecret();
        ByteUtils.reverseBytes(secret);
        return secret;
    }
    
    /**
     * Keeps the last length bytes of the 32-byte MAC and reverses them; e.g. length 8 takes bytes
     * 24..31 and returns byte 31 first. length must lie in 0..32 for the arraycopy to succeed.
     */
    static byte[] hmacSha256Truncated(byte[] data, byte[] key, int length) throws InvalidKeyException
    {
        byte[] truncated = new byte[length];
        Mac mac;
        try
        {
            mac = Mac.getInstance("HmacSHA256");
        }
        catch (NoSuchAlgorithmException e)
        {
            Log.e("MeshSecurity", "No such algorithm: HMAC SHA256");
            return null;
        }
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        byte[] hash = mac.doFinal(data);
        System.arraycopy(hash, hash.length - length, truncated, 0, length);
        ByteUtils.reverseBytes(truncated);
        return truncated;
    }

    /**
     * The keystream is the truncated HMAC of the label, so data can be at most 32 bytes; applying
     * it twice with the same key and label restores the input.
     */
    static byte[] xorWithHmac(byte[] data, byte[] key, String label) throws InvalidKeyException
    {
        byte[] result;
        result = new byte[data.length];
		byte[] keyStream = hmacSha256Truncated(label.getBytes(),
				key, data.length);
		for (int i = 0; i < data.length; i++) {
			result[i] = (byte) (data[i] ^ keyStream[i]);
		}
        return result;
    }

    /**
     * Reversed copy, in the same order that ecdhSecret expects for a peer's coordinates.
     */
    static byte[] getPublicX() {
    	byte[] copy = new byte[publicX.length];
    	System.arraycopy(publicX, 0, copy, 0, copy.length);
    	ByteUtils.reverseBytes(copy);
		return copy;
    }
    
    // Compressed point: 0x02 or 0x03 by the parity of Y, followed by X.
    private static byte[] encodeCompressedPoint(byte[] x, byte[] y)
    {
        byte[] encoded = new byte[1 + x.length];
        // The low bit of Y's last byte picks the prefix; e.g. Y ending in 0x35 gives 0x03.
        encoded[0] = (byte)(0x1 & y[-1 + y.length]);
        encoded[0] = (byte)(2 + encoded[0]);
        System.arraycopy(x, 0, encoded, 1, x.length);
        return encoded;
    }
    /**
     * Same as getPublicX, for the Y coordinate.
     */
    static byte[] getPublicY() {
    	byte[] copy = new byte[publicY.length];
    	System.arraycopy(publicY, 0, copy, 0, copy.length);
        ByteUtils.reverseBytes(copy);
		return copy;
	}

}
