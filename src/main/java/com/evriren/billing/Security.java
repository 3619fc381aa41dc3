/*
 * Checks signed purchase data on a background thread and returns the orders it accepts.
 * verifyPurchase saves the caller's VerifyMethod and starts VerifyPurchaseTask. That task first
 * checks the signature, either by sending it to the URL from AMTRoot.getVerifyReceiptUrl() and
 * polling a VarifyGSListener, or locally with generatePublicKey and verify. It then parses the
 * JSON, requires its nonce to be one issued by generateNonce, builds VerifiedPurchase objects from
 * the orders array, and consumes the nonce. The result reaches the saved VerifyMethod from
 * onPostExecute, so a nonce must be generated before its matching data is verified.
 */
package com.evriren.billing;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.evriren.AMTActivity;
import com.evriren.AMTRoot;
import com.evriren.GSRequest;
import com.evriren.billing.util.Base64;
import com.evriren.billing.util.Base64DecoderException;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Security-related methods. Purchases are verified either by a remote
 * verification server or, when none is configured, on the device against
 * the application's public key.
 */
public class Security {
	private static final String TAG = "Security";

	
	/**
	 * Receives the result of one verification: null when the signature check or JSON parsing
	 * fails, otherwise the list of accepted orders, which may be empty.
	 */
	public static interface VerifyMethod {
		public void finish(ArrayList<VerifiedPurchase> purchases);
	}
	
	
	private static class VerifyPurchaseTask extends AsyncTask<String, Integer, ArrayList<VerifiedPurchase>> {
		
		@Override
		protected ArrayList<VerifiedPurchase> doInBackground(String... args) {
			String signedData = args[0];
			String signature = args[1];
			ArrayList<VerifiedPurchase> purchases = null;
			
			if(signedData == null) {
				AMTActivity.log(TAG, "data is null");
			} else {
				AMTActivity.log(TAG, "signedData: " + signedData);
				AMTActivity.log(TAG, "signature: " + signature);
				
				// An empty signature skips both checks and leaves verified false. The data is
				// still parsed below, but PURCHASED orders are then dropped.
				boolean verified = false, useServerVerify = false;
				if (!TextUtils.isEmpty(signature)) {
					String verifyReceiptUrl = AMTRoot.getVerifyReceiptUrl();
					// An empty verify URL selects the on-device RSA check instead of the server.
					useServerVerify = verifyReceiptUrl.length() > 0;
					
					if(useServerVerify) {
						AMTActivity.log(TAG, "VerifyPurchaseTask.serverVerifyUse == true");
						try {
							String signatureStr = android.util.Base64.encodeToString(signature.getBytes(), android.util.Base64.DEFAULT);
							AMTActivity.log(TAG, "signatureBase64: " + signatureStr);
							
							String signedDataStr = android.util.Base64.encodeToString(signedData.getBytes(), android.util.Base64.DEFAULT);
							AMTActivity.log(TAG, "signedDataBase64: " + signedDataStr);
							
							String bundleId = AMTActivity.get().getApplicationContext().getPackageName();
							// Body sent to the server: the signature and the signed data, each
							// Base64-encoded from their default-charset bytes, plus the package
							// name, joined with pipe separators.
							String signatureB64 = "signature_b64|" + signatureStr + "|signed_data_b64|" + signedDataStr + "|bundle_id|" + bundleId;
							verifyReceiptUrl += ".json";
							VarifyGSListener listener = new VarifyGSListener();
							GSRequest.makeRequest(verifyReceiptUrl, signatureB64, 0, listener);
							// Blocks this background thread, checking every 200 ms, until the
							// listener's onResult sets mDone. The listener sets it on every path,
							// including parse errors.
							while(listener.isDone() == false) {
								Thread.sleep(200);
							}
							verified = listener.isVerified();
							if(!verified) {
								AMTActivity.log(TAG, "Server verify fail!");
							}
							
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						AMTActivity activity = AMTActivity.get();
						if (activity != null) {
							AMTActivity.log(TAG, "VerifyPurchaseTask.serverVerifyUse == false");
							PublicKey key = Security.generatePublicKey(activity.getAppPublicKey());
							verified = Security.verify(key, signedData, signature);
							
							if (!verified) {
								AMTActivity.log(TAG, "Signature does not match data.");
							}
						}
					}
					
					// A failed check, including any exception above, returns null rather than an
					// empty list, so the caller can tell a rejection from a batch with no orders.
					if(!verified) {
						return null;
					} else {
						AMTActivity.log(TAG, "signature match data.");
					}
				}
				
				long nonce;
				JSONObject jObject;
				int numTransactions = 0;
				JSONArray jTransactionsArray = null;
				try {
					jObject = new JSONObject(signedData);

					// Check authenticity.
					nonce = jObject.optLong("nonce");
					jTransactionsArray = jObject.optJSONArray("orders");
					if (jTransactionsArray != null) {
						numTransactions = jTransactionsArray.length();
					}

				} catch (JSONException e) {
					// Unparseable data returns null here, since purchases is still unset.
					return purchases;
				}

				// A missing nonce reads as 0 through optLong and fails here unless generateNonce
				// ever produced 0. An unknown nonce means the data answers no request issued in
				// this process.
				if (!Security.isNonceKnown(nonce)) {
					AMTActivity.log(TAG, "Nonce not found: " + nonce);
					return purchases;
				}
				
				purchases = new ArrayList<VerifiedPurchase>();
				// A missing orders array leaves numTransactions at 0. That gives an empty list and
				// still consumes the nonce.
				for (int i = 0; i < numTransactions; i++) {
					try {
						JSONObject jElement = jTransactionsArray.getJSONObject(i);
						Consts.PurchaseState purchaseState = Consts.PurchaseState.valueOf(jElement.getInt("purchaseState"));
						String productId = jElement.getString("productId");
						long purchaseTime = jElement.getLong("purchaseTime");
						String orderId = jElement.optString("orderId", "");
						String notificationId = null;
						if (jElement.has("notificationId")) {
							notificationId = jElement.getString("notificationId");
						}
						String developerPayload = jElement.optString("developerPayload", null);

						// If the purchase state is PURCHASED, then we require a
						// verified signature.
						if (purchaseState == Consts.PurchaseState.PURCHASED && !verified) {
							continue;
						}
						purchases.add(new VerifiedPurchase(purchaseState, notificationId, productId, orderId, purchaseTime, developerPayload));
					} catch (JSONException e) {
						AMTActivity.log(TAG, "JSON exception: " + e.getMessage());
						// One malformed order discards the whole batch. The nonce is kept, so the
						// same data can be checked again.
						return null;
					}
				}
				// The nonce is removed only after every order has parsed, so a second delivery of
				// the same signed data fails the nonce check.
				Security.removeNonce(nonce);
			}
			
			return purchases;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
		}
		
		@Override
		protected void onPostExecute(ArrayList<VerifiedPurchase> result) {
			AMTActivity.log(TAG, "VerifyPurchaseTask.onPostExecute");
			// Runs on the UI thread and hands the result to whichever callback verifyPurchase
			// stored last.
			mVerifyMethod.finish(result);
		}
		
	}
	
	private static VerifyMethod mVerifyMethod;

	/**
	 * Collects the verification server's reply for the polling loop in doInBackground.
	 */
	private static class VarifyGSListener extends GSRequest.SimpleListener {
		
		boolean mVerified = false, mDone = false;
		
		@Override
		public void onResult(boolean pSuccess, byte[] data) {
			try {
				String jData = null;
				try {
					jData = new String(data, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				JSONObject jObject = new JSONObject(jData);
				// A reply is accepted only when both the top-level status and result.status are
				// true. pSuccess is not consulted, and any missing field or unreadable body leaves
				// mVerified false.
				if(jObject.getBoolean("status")) {
					JSONObject res = (JSONObject) jObject.get("result");
					mVerified = res.getBoolean("status");
				}
			} catch (JSONException e) {
				AMTActivity.log(TAG, "GSRequest response JSON error: " + e.getMessage());
			} catch (Exception e) {
				AMTActivity.log(TAG, "VarifyGSListener response error: " + e.getMessage());
			}
			// Set after all error handling, so the polling loop always ends once a reply arrives.
			mDone = true;
		}
		
		public boolean isVerified() {
			return mVerified;
		}
		
		public boolean isDone() {
			return mDone;
		}
	}
	
	private static final String KEY_FACTORY_ALGORITHM = "RSA";
	private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A set of random numbers that have been generated but not yet seen back
	 * from the server, to ensure that each number is used once.
	 */
	private static HashSet<Long> sKnownNonces = new HashSet<Long>();

	public static class VerifiedPurchase {
		public String notificationId;
		public String productId;
		public String orderId;
		public Consts.PurchaseState purchaseState;
		public long purchaseTime;
		public String developerPayload;

		public VerifiedPurchase(Consts.PurchaseState purchaseState, String notificationId, String productId, String orderId, long purchaseTime,
				String developerPayload) {
			this.purchaseState = purchaseState;
			this.notificationId = notificationId;
			this.productId = productId;
			this.orderId = orderId;
			this.purchaseTime = purchaseTime;
			this.developerPayload = developerPayload;
		}
	}

	/** Generates a nonce (a random number used once). */
	public static long generateNonce() {
		// Each issued nonce stays in the set until a verification with matching signed data
		// removes it.
		long nonce = RANDOM.nextLong();
		sKnownNonces.add(nonce);
		return nonce;
	}

	public static void removeNonce(long nonce) {
		sKnownNonces.remove(nonce);
	}

	public static boolean isNonceKnown(long nonce) {
		return sKnownNonces.contains(nonce);
	}

	/**
	 * Stores the callback in a static field shared by all tasks. It then starts the background
	 * task with signedData and signature as args[0] and args[1].
	 */
	public static void verifyPurchase(String signedData, String signature, VerifyMethod pVerifyMethod) {
		mVerifyMethod = pVerifyMethod;
		new VerifyPurchaseTask().execute(signedData, signature);
	}

	/**
	 * Generates a PublicKey instance from a string containing the
	 * Base64-encoded public key.
	 * 
	 * @param encodedPublicKey
	 *            Base64-encoded public key
	 * @throws IllegalArgumentException
	 *             if encodedPublicKey is invalid
	 */
	public static PublicKey generatePublicKey(String encodedPublicKey) {
		try {
			// The key text must be the Base64 of an X.509 SubjectPublicKeyInfo encoding, and RSA
			// is the only key type accepted.
			byte[] decodedKey = Base64.decode(encodedPublicKey);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
			return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
		} catch (NoSuchAlgorithmException e) {
			// "RSA" is guaranteed to be available.
			throw new RuntimeException(e);
		} catch (InvalidKeySpecException e) {
			AMTActivity.log(TAG, "Invalid key specification.");
			throw new IllegalArgumentException(e);
		} catch (Base64DecoderException e) {
			AMTActivity.log(TAG, "Base64 decoding failed.");
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Verifies that the signature from the server matches the computed
	 * signature on the data. Returns true if the data is correctly signed.
	 * 
	 * @param publicKey
	 *            public key of the application
	 * @param signedData
	 *            signed data from server
	 * @param signature
	 *            server signature
	 * @return true if the data and signature match
	 */
	public static boolean verify(PublicKey publicKey, String signedData, String signature) {
		AMTActivity.log(TAG, "signature: " + signature);
		Signature sig;
		try {
			sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			// The data is hashed from its default-charset bytes, so those bytes must match the
			// ones that were signed. The signature itself is Base64-decoded before the check.
			sig.update(signedData.getBytes());
			if (!sig.verify(Base64.decode(signature))) {
				AMTActivity.log(TAG, "Signature verification failed.");
				return false;
			}
			return true;
		} catch (NoSuchAlgorithmException e) {
			AMTActivity.log(TAG, "NoSuchAlgorithmException.");
		} catch (InvalidKeyException e) {
			AMTActivity.log(TAG, "Invalid key specification.");
		} catch (SignatureException e) {
			AMTActivity.log(TAG, "Signature exception.");
		} catch (Base64DecoderException e) {
			AMTActivity.log(TAG, "Base64 decoding failed.");
		}
		// Every exception path ends here and reports the data as unverified.
		return false;
	}
}
