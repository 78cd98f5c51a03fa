package com.drarania.android.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.drarania.android.sfandroidpoc.logging.SFLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the store's signature over purchase data against the app's public key.
 */
public class Security {
	private static final String TAG = "Security";

	/**
	 * True only when the SHA1withRSA signature verifies against the base64 X.509 RSA key.
	 */
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
			SFLog.e(TAG, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			SFLog.e(TAG, "Purchase verification failed: " + e.getMessage());
			return false;
		}
	}
}
