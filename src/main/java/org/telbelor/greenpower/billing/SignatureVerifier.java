/*
 * Checks that a string was signed with the private key matching a given public key. verify()
 * decodes the Base64 X.509 public key, and checkSignature() then checks the data's bytes against
 * the Base64-decoded signature. A malformed key throws an exception, while any failure of the
 * signature check itself yields false.
 */
package org.telbelor.greenpower.billing;

import android.text.TextUtils;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.telbelor.greenpower.DebugLog;
import org.telbelor.greenpower.debug.Base64;
import org.telbelor.greenpower.debug.GreenPowerException;

public final class SignatureVerifier {
	
	/**
	 * Both algorithm names are stored encoded and decoded through DebugLog.rot13 when the class
	 * loads.
	 */
	private static final String keyAlgorithm = DebugLog.rot13("EFN");
	private static final String signatureAlgorithm = DebugLog.rot13("FUN1jvguEFN");
	
	/**
	 * A missing algorithm becomes a RuntimeException, and bad Base64 or key bytes become an
	 * IllegalArgumentException; both propagate out of verify().
	 */
	private static PublicKey decodePublicKey(String publicKey) {
		try {
			byte[] decodedKey = Base64.decode(publicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(keyAlgorithm);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			throw new IllegalArgumentException(e);
		} catch (GreenPowerException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static boolean verify(String publicKey, String signedData, String signature) {
		// Null data or a null or empty signature returns false before any key is decoded.
		if (signedData == null || TextUtils.isEmpty(signature)) {
			return false;
		}
		return checkSignature(decodePublicKey(publicKey), signedData, signature);
	}

	private static boolean checkSignature(PublicKey publicKey, String signedData, String signature) {
		boolean verifies = false;
		try {
			Signature signatureAlgorithm = Signature.getInstance(SignatureVerifier.signatureAlgorithm);
			signatureAlgorithm.initVerify(publicKey);
			// getBytes() uses the platform default charset, so the signed data is compared as
			// those bytes.
			signatureAlgorithm.update(signedData.getBytes());
			if (signatureAlgorithm.verify(Base64.decode(signature))) {
				verifies = true;
			}
		} catch (NoSuchAlgorithmException e) { } 
		  catch (InvalidKeyException e) { } 
		  catch (SignatureException e) { } 
		  catch (GreenPowerException e) { }
		return verifies;
	}
}
