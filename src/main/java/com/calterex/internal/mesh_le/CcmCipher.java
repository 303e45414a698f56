/*
 * Transforms a packet in place with an AES-derived keystream, keeping the first five bytes as a
 * clear header and XORing everything after them. The keystream is one AES/ECB encryption of a
 * nonce built from header bytes and McpCodec.zeroBlock. Because XOR with the same keystream undoes
 * itself, decrypt reverses encrypt when both get the same key and the same header. A failure in
 * the AES step becomes a MeshException.
 */
package com.calterex.internal.mesh_le;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

class CcmCipher
{
	static byte[] encrypt(byte[] secTemplate, byte[] netKey) throws MeshException
	{
		return ccmTransform(secTemplate, netKey, true);
	}

	static byte[] decrypt(byte[] cipherText, byte[] netKey) throws MeshException
	{
		return ccmTransform(cipherText, netKey, false);
	}

	// The same keystream is applied in both directions, so the encrypt flag does not change the result.
	private static byte[] ccmTransform(byte[] sourceBytes, byte[] key, boolean encrypt) throws MeshException
	{
		// The source must be at least five bytes long. Shorter input makes the arraycopy calls
		// below throw.
		int dataOffset = 5;
		int dataLength = sourceBytes.length-dataOffset;
		byte[] nonceBytes = null;
		byte[] sourceEncBytes = null;
		byte[] destBytes = null;

		// Nonce bytes:
		// bytes 0-2 : first three bytes of the source
		// byte 3    : zero
		// bytes 4-5 : source bytes 3 and 4
		// then the zero block, followed by two zero bytes

		nonceBytes = new byte[McpCodec.zeroBlock.length + 6 + 2];

		System.arraycopy(sourceBytes, 0, nonceBytes, 0, 3);
		System.arraycopy(sourceBytes, 3, nonceBytes, 4, 2);
		System.arraycopy(McpCodec.zeroBlock, 0, nonceBytes, 6, McpCodec.zeroBlock.length);

		sourceEncBytes = new byte[dataLength];

		System.arraycopy(sourceBytes, dataOffset, sourceEncBytes, 0, sourceEncBytes.length);

		// The output starts as a full copy, so the five header bytes pass through unchanged and
		// only the data region is replaced afterwards.
		destBytes = new byte[sourceBytes.length];
		System.arraycopy(sourceBytes, 0, destBytes, 0, sourceBytes.length);

		byte[] xorBlock = aesEcbEncrypt(sourceEncBytes, key, nonceBytes);

		if (xorBlock == null)
		{
			throw new MeshException("AES ECB encryption step failed.");
		}

		// The keystream is indexed by the data position, so the data after the header must be no
		// longer than the encrypted nonce block, or this loop reads past its end.
		for (int i = 0; i < sourceEncBytes.length; i++)
		{
			sourceEncBytes[i] = (byte) (sourceEncBytes[i] ^ xorBlock[i]);
		}

		System.arraycopy(sourceEncBytes, 0, destBytes, dataOffset, destBytes.length - dataOffset);

		return destBytes;
	}

	// Encrypts the nonce block with the key; returns null on failure.
	private static byte[] aesEcbEncrypt(byte[] plaintext, byte[] key, byte[] nonce)
	{
		Cipher cipher;
		byte[] ciphertext = null;

		try
		{
			// NoPadding needs the nonce length, zeroBlock.length + 8, to be a multiple of 16, and
			// the key must be a valid AES key length. Otherwise the catch below leaves the result
			// null, and the caller turns that into MeshException.
			cipher = Cipher.getInstance("AES/ECB/NoPadding");

			SecretKeySpec keySpec = new SecretKeySpec(key, "AES");

			cipher.init(Cipher.ENCRYPT_MODE, keySpec);
			ciphertext = cipher.doFinal(nonce);
		}
		catch(Exception ce)
		{

		}

		return ciphertext;
	}
}
