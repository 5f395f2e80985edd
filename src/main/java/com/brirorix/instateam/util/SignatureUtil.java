package com.brirorix.instateam.util;

import android.text.TextUtils;
import android.util.Base64;

import com.brirorix.instateam.log.PreferenceStore;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SignatureUtil {

	/**
	 * Base64 HMAC-SHA1 without line breaks. The 20-byte digest gives 28 characters, the last being
	 * '='. A null value or key ends up as an IllegalArgumentException.
	 */
	public static String hmacSha(String value, String key) {

        try {
            // Get an hmac_sha1 key from the raw key bytes
            byte[] keyBytes = key.getBytes();
            SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            byte[] rawHmac = mac.doFinal(value.getBytes());

            // Base64-encode the hmac by using the utility in the SDK
			return Base64.encodeToString(rawHmac, Base64.NO_WRAP);

        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to generate signature for the given input", e);
        }
    }

	/**
	 * Signs "method|remoteId|timestamp|url", for example "GET|dev1:ad1|12345|/teams".
	 */
	public static String buildSignature(String method, String url, long timestamp, String secret) {

		String googleAdvertisementId = PreferenceStore.getGoogleAdvertisementId();
		String userDeviceId = PreferenceStore.getUserDeviceId();
		// remoteId is empty without a device id and is the device id alone when the ad id is null.
		// An empty ad id still adds the colon, giving "dev1:".
		String remoteId = TextUtils.isEmpty(userDeviceId)
				? ""
				: userDeviceId + (googleAdvertisementId != null ? (":" + googleAdvertisementId) : "");
		String constructedUrl = method + "|" + remoteId + "|" + timestamp + "|" + url;
		try {
			return hmacSha(constructedUrl, secret);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unable to generate signature for the given input", e);
		}
	}
}
