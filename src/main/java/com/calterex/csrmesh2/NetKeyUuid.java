package com.calterex.csrmesh2;

import com.calterex.internal.mesh_le.ByteUtils;
import com.calterex.internal.mesh_le.MeshSecurity;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
* Utility class to determine a UUID based on the network key.
*/
final class NetKeyUuid 
{
	/**
	 * Used as the HMAC key; the network key is the data being hashed, not the key.
	 */
	private static final byte[] hmacKey = {	0x00, 0x00, 0x00, 0x00, 
											0x00, 0x00, 0x00, 0x00,
											0x00, 0x00, 0x00, 0x00, 
											0x00, 0x00, 0x00, 0x00};
	
	/**
	* Get the UUID to be used for filtering for this network.
	* The NETKEY is first retrieved from the local storage. The UUID is then calculated
	* for the network using HMAC SHA256 truncated and formatted to the xxxx-... format.
	* 
	* @return UUID string for the given network key. Null if no NETKEY found in the local storage
	* or the HMAC SHA 256 algorithm not found.
	*/
	static String getNetworkKeyUuid()
	{
		// Get the net key.
		byte[] netKey = MeshSecurity.getKey("NETKEY");
		byte[] uuid = null;
		if (netKey != null)
		{
			try
			{
				// Truncate to 16 bytes then reverse.
				uuid = hmacSha256Truncated(netKey, hmacKey, 16);
				// Guards the formatting below, which reads exactly indexes 0 to 15.
				if (uuid == null || uuid.length != 16)
				{
					return null;
				}
			}
			catch(InvalidKeyException e)
			{
				return null;
			}
		}
		else
		{
			return null;
		}
		
		// Build it into the normal presentation xxx-...
		String uuidString = String.format(
			"%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x",
			uuid[0], uuid[1], uuid[2], uuid[3],
			uuid[4], uuid[5], uuid[6], uuid[7],
			uuid[8], uuid[9], uuid[10], uuid[11],
			uuid[12], uuid[13], uuid[14], uuid[15]);
		
		// Each byte, negative ones included, formats as two lowercase hex digits, giving 36
		// characters in 8-4-4-4-12 groups.
		return uuidString;
	}
	
	/**
	* Calculate HMAC_SHA256 for data
	* 
	* @param data - data to hash
	* 
	* @param hmacKey - key for the HMAC
	* 
	* @param length - length of resulting output
	* 
	* @return last length bytes of the HMAC_SHA256, reversed; null if the algorithm is not found
	*/
	private static byte[] hmacSha256Truncated(byte[] data, byte[] hmacKey, int length) throws InvalidKeyException
	{
	    byte[] result = new byte[length];

	    Mac mac;
		try
		{
			mac = Mac.getInstance("HmacSHA256");
		}
		catch (NoSuchAlgorithmException e)
		{
			return null;
		}
	    SecretKeySpec secret = new SecretKeySpec(hmacKey, "HmacSHA256");
	    mac.init(secret);
	    byte[] digest = mac.doFinal(data);
	    // SHA-256 yields 32 bytes, so length 16 copies bytes 16 to 31. A length over 32 makes the
	    // start index negative and arraycopy throws.
	    System.arraycopy(digest, digest.length - length, result, 0, length);
	    // Reversing puts the last digest byte first: digest[31] becomes result[0].
	    ByteUtils.reverseBytes(result);
	    
	    return result;
	}
}
