/*
 * Stores one secret string behind a biometric check and serves it to page scripts through the auth
 * URI paths /status, /save, /delete and /get. A secret is encrypted with a fresh AES key. That key
 * is wrapped with the public half of an RSA key pair kept in the Android keystore, and the three
 * Base64 results go into a private preferences file. Reading the secret back needs a
 * BiometricPrompt to unlock the RSA private key before the AES key can be unwrapped. initialize
 * and onResume call prepareKey, which sets the shared keyReady flag, and saving and status checks
 * refuse to proceed until it is true.
 */
package fingerprint;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import bridge.JsCallbacks;
import bridge.PluginBase;
import bridge.PluginHost;
import config.AppConfig;

import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keystore and biometric APIs used here need API 23; initialize returns early below that, leaving
 * keyStore null so that onResume also does nothing.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintPlugin extends PluginBase {
    /**
     * Static, so it is shared by every instance; it is set in initialize and loaded again on each
     * prepareKey call before the alias is looked up.
     */
    private static KeyStore keyStore;
    /**
     * True only after the RSA key under the alias has passed a decrypt-mode init or has just been
     * generated. It is volatile because the background generator thread writes it while
     * encryptSecret and checkStatus read it.
     */
    private static volatile boolean keyReady = false;

    /**
     * All three values are Base64 strings without line breaks; they are stored as a set and must
     * all be given back to decrypt.
     */
    private interface EncryptCallback {
        void onSuccess(String encryptedMessage, String iv, String encryptedSecretKey);
        void onFailure(Exception error);
    }

    /**
     * onCancel is kept apart from onFailure so that a dismissed prompt can be reported as
     * userCanceled rather than as an error.
     */
    private interface DecryptCallback {
        void onSuccess(String secret);
        void onCancel();
        void onFailure(Exception error);
    }

    public interface ActionCallback {
        void onSuccess();
        void onError(String code);
    }

    public interface SecretCallback {
        void onSuccess(String secret);
        void onError(String code);
    }

    /**
     * isAvailable is false whenever strong biometrics, the key or the permission is missing;
     * hasSecret only reflects whether a stored ciphertext exists.
     */
    public interface AvailabilityCallback {
        void onResult(boolean isAvailable, boolean hasSecret);
    }

    private static final String TAG = "FingerprintPlugin";

    /**
     * Runs synchronously and calls back exactly once when a callback is given. No user
     * authentication is needed because only the public key is used. A null message is encrypted as
     * an empty string.
     */
    private void encryptSecret(String message, EncryptCallback callback) {
        if (callback == null) return;

        if (message == null) {
            message = "";
        }

        if (!keyReady) {
            callback.onFailure(new Exception("Key not ready"));
            return;
        }

        // Must match the alias used in decryptSecret and prepareKey, or the code would look up a
        // different keystore entry.
        final String alias = "io.gonative.Authentication.Fingerprint.v1";

        String encodedEncryptedMessage, encodedIv, encodedEncryptedSecretKey;
        try {
            // for fingerprint use AES/GCM/NoPadding and RSA/ECB/OAEPWithSHA-256AndMGF1Padding
            KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
            // Each save makes a new 256-bit AES key, so every stored ciphertext has its own key,
            // wrapped alongside it.
            keyGenerator.init(256);
            SecretKey secretKey = keyGenerator.generateKey();

            Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            Certificate certificateEncryption = keyStore.getCertificate(alias);
            PublicKey publicKey = certificateEncryption.getPublicKey();
            // Rebuilding the public key from its encoded form gives a key object outside the
            // Android keystore, so the wrap below runs in an ordinary provider.
            PublicKey unrestrictedPublicKey =
                    KeyFactory.getInstance(publicKey.getAlgorithm()).generatePublic(new X509EncodedKeySpec(publicKey.getEncoded()));

            AlgorithmParameterSpec spec = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT);
            cipher.init(Cipher.WRAP_MODE, unrestrictedPublicKey, spec);
            // For the 2048-bit RSA key made in prepareKey, the wrapped key is 256 bytes, which
            // encodes to 344 Base64 characters.
            encodedEncryptedSecretKey = Base64.encodeToString(cipher.wrap(secretKey), Base64.NO_WRAP);

            cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher picks a random one; it is read back with getIV and
            // must be stored with the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // GCM output is the ciphertext followed by a 16-byte tag, so a 5-byte message gives 21
            // bytes, or 28 Base64 characters.
            byte[] encryptedMessage = cipher.doFinal(message.getBytes("UTF-8"));
            encodedEncryptedMessage = Base64.encodeToString(encryptedMessage, Base64.NO_WRAP);
            byte[] iv = cipher.getIV();
            encodedIv = Base64.encodeToString(iv, Base64.NO_WRAP);

            callback.onSuccess(encodedEncryptedMessage, encodedIv, encodedEncryptedSecretKey);

        } catch (Exception e) {
            // Any failure, such as a null certificate for the alias causing a
            // NullPointerException, ends here as onFailure.
            callback.onFailure(e);
        }
    }

    /**
     * Checks the inputs and the permission, initializes the RSA private-key cipher for unwrapping,
     * then hands that cipher to a BiometricPrompt. The AES key is unwrapped only inside
     * onAuthenticationSucceeded, using the cipher the prompt returns. Prompt outcomes arrive later
     * on the main thread through the activity's main executor, while early failures call back at
     * once.
     */
    private void decryptSecret(final Activity activity, final String encodedEncryptedMessage, final String encodedIv, final String encodedEncryptedSecretKey, final DecryptCallback callback) {
        if (callback == null) return;
        String error = null;

        // The checks run in a fixed order, so only the first missing value is reported.
        if (encodedEncryptedMessage == null) {
            error = "Missing cipherText";
        } else if (encodedEncryptedSecretKey == null) {
            error = "Missing encryptedAESKey";
        } else if (encodedIv == null) {
            error = "Missing iv";
        }

        if (error != null) {
            callback.onFailure(new Exception(error));
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onFailure(new Exception("Fingerprint permission denied"));
            return;
        }

        final String alias = "io.gonative.Authentication.Fingerprint.v1";

        try {
            // Reading the private key needs no authentication; using it does, which is why the
            // cipher is passed to the prompt in a CryptoObject.
            PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, null);
            Cipher cipherForBiometricPrompt = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
            // If the key has been permanently invalidated, init throws here and the outer catch
            // reports the failure.
            cipherForBiometricPrompt.init(Cipher.UNWRAP_MODE, privateKey);

            Executor executor = ContextCompat.getMainExecutor(activity);
            final BiometricPrompt biometricPrompt;
            if (activity instanceof FragmentActivity) {
                biometricPrompt = new BiometricPrompt((FragmentActivity) activity, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        // All three codes mean the prompt was closed without a scan result, so
                        // they are reported as a cancel rather than a failure.
                        if (errorCode == BiometricPrompt.ERROR_CANCELED
                                || errorCode == BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            callback.onCancel();
                        } else {
                            Log.w(TAG, "decrypt(): scan error " + errorCode + ", " + errString);
                            callback.onFailure(new Exception("Error authenticating fingerprint"));
                        }
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();

                        Log.e("BIO", "Fingerprint/Face not recognized. User shall retry.");
                    }

                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);

                        try {
                            // This is the cipher passed in through the CryptoObject, now usable
                            // because authentication succeeded.
                            BiometricPrompt.CryptoObject confirmedCryptoObject = result.getCryptoObject();
                            Cipher cipherFetchedFromBiometricPrompt = confirmedCryptoObject.getCipher();
                            // Reverses the wrap done in encryptSecret and yields the 256-bit AES
                            // key.
                            SecretKey decryptedSecretKey = (SecretKey) cipherFetchedFromBiometricPrompt.unwrap(
                                    Base64.decode(encodedEncryptedSecretKey, Base64.DEFAULT),
                                    "AES",
                                    Cipher.SECRET_KEY
                            );
                            
                            Cipher messageCipher = Cipher.getInstance("AES/GCM/NoPadding");

                            byte[] iv = Base64.decode(encodedIv, Base64.DEFAULT);
                            messageCipher.init(Cipher.DECRYPT_MODE, decryptedSecretKey, new IvParameterSpec(iv));
                            byte[] encryptedMessageBytes = Base64.decode(encodedEncryptedMessage, Base64.DEFAULT);
                            // doFinal checks the GCM tag; if the ciphertext, IV or key has been
                            // altered it throws, and the catch below turns that into onFailure.
                            byte[] decodedBytes = messageCipher.doFinal(encryptedMessageBytes);
                            String secret = new String(decodedBytes, "UTF-8");
                            callback.onSuccess(secret);
                        } catch (Exception e) {
                            Log.w(TAG, "Scan succeeded but with exception. " + e);
                            callback.onFailure(e);
                        }
                    }
                });
            } else {
                return;
            }

            String title = activity.getString(StringIds.promptTitle);
            String subtitle = activity.getString(StringIds.promptSubtitle);
            String cancelText = "Cancel";

            int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;

            // Only strong biometrics are allowed, matching hasFingerprints. Without
            // device-credential authenticators, BiometricPrompt requires a negative button text,
            // and pressing that button arrives as ERROR_NEGATIVE_BUTTON.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setAllowedAuthenticators(authenticators)
                    .setConfirmationRequired(false)
                    .setNegativeButtonText(cancelText)
                    .build();

            BiometricPrompt.CryptoObject cryptoObject = new BiometricPrompt.CryptoObject(cipherForBiometricPrompt);

            // Returns at once; the outcome comes later through the AuthenticationCallback above.
            biometricPrompt.authenticate(promptInfo, cryptoObject);

        } catch (Exception e) {
            Log.w(TAG, "decryptMessage failed. " + e);

            callback.onFailure(e);
        }
    }

    /**
     * Ensures a usable RSA key pair exists under the alias and sets keyReady to match. An existing
     * key is kept if a decrypt-mode init succeeds. A missing or invalidated key causes the stored
     * secret to be deleted, since it could no longer be read, and a new pair to be generated on a
     * background thread. Any other error leaves keyReady false and regenerates nothing.
     */
    private void prepareKey(final Activity activity, final BiometricManager biometricManager) {
        if (keyStore == null) return;

        boolean hasFingerprint = hasFingerprints(activity, biometricManager);
        if (!hasFingerprint) {
            Log.d(TAG, "No fingerprints available. Skipping key generation.");
        }

        try {
            // The keystore must be loaded before containsAlias or getKey can be used.
            keyStore.load(null);
            final String alias = "io.gonative.Authentication.Fingerprint.v1";
            if (!keyStore.containsAlias(alias)) {
                // no key, let's generate one in background
            } else {
                try {
                    // make sure the key works
                    PrivateKey privateKey = (PrivateKey)keyStore.getKey(alias, null);
                    Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
                    // This init is the test of the key: an invalidated key throws
                    // KeyPermanentlyInvalidatedException, and any other exception is rethrown to
                    // the outer catch.
                    cipher.init(Cipher.DECRYPT_MODE, privateKey);
                    Log.d(TAG, "Using existing key");
                    keyReady = true;
                    return; // key is fine
                } catch (Exception e) {
                    if (e instanceof KeyPermanentlyInvalidatedException) {
                        Log.d(TAG, "Key has been invalidated. Regenerating.");
                    } else {
                        throw e; // unexpected exception
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error checking key", e);
            keyReady = false;
            return;
        }

        // Reached for both a missing and an invalidated key, because a secret wrapped for the old
        // key can never be unwrapped by the new one. A null callback makes the delete silent.
        deleteSecret(activity, null);

        // Cleared before the background work starts, so encryptSecret and checkStatus treat the
        // key as unavailable until generation finishes.
        keyReady = false;
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String alias = "io.gonative.Authentication.Fingerprint.v1";
                    // The AndroidKeyStore provider keeps the generated private key inside the
                    // keystore under the alias.
                    KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
                    Log.d(TAG, "Generating new key");
                    // Builds a decrypt-only 2048-bit RSA key with OAEP padding and SHA-256 or
                    // SHA-512 digests. Requiring user authentication is what forces decryptSecret
                    // to go through the biometric prompt.
                    keyPairGenerator.initialize(
                            new KeyGenParameterSpec.Builder(
                                    alias,
                                    KeyProperties.PURPOSE_DECRYPT)
                                    .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                                    .setUserAuthenticationRequired(true)
                                    .setKeySize(2048)
                                    .build());
                    keyPairGenerator.generateKeyPair();
                    Log.d(TAG, "Generated new key");
                    keyReady = true;
                } catch (Exception e) {
                    Log.e(TAG, "Error generating key", e);
                    keyReady = false;
                }
            }
        });
    }

    /**
     * Reports itemNotFound when nothing is stored. Otherwise it passes the three stored strings to
     * decryptSecret and maps the outcomes to the secret, userCanceled or authenticationFailed.
     */
    private void getSecret(final Activity activity, final BiometricManager biometricManager, final SecretCallback callback) {
        if (biometricManager == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }
        // The same preferences file name is used by saveSecret, deleteSecret and checkStatus; all
        // of them must agree on it.
        SharedPreferences sharedPref = activity.getSharedPreferences("gonativeAuthentication", Context.MODE_PRIVATE);
        // Only encryptedMessage marks a stored secret; if either other value is absent it arrives
        // as null and decryptSecret rejects it.
        boolean hasSecret = (sharedPref.contains("encryptedMessage"));
        if (!hasSecret) {
            if (callback != null) callback.onError("itemNotFound");
            return;
        }

        String encodedEncryptedMessage = sharedPref.getString("encryptedMessage", null);
        String encodedEncryptedSecretKey = sharedPref.getString("encryptedSecretKey", null);
        String encodedIv = sharedPref.getString("iv", null);

        decryptSecret(activity, encodedEncryptedMessage, encodedIv, encodedEncryptedSecretKey, new DecryptCallback() {
            @Override
            public void onSuccess(String secret) {
                if (callback != null) {
                    callback.onSuccess(secret);
                }
            }

            @Override
            public void onCancel() {
                if (callback != null) {
                    callback.onError("userCanceled");
                }
            }

            @Override
            public void onFailure(Exception exception) {
                Log.e(TAG, "Error decrypting secret", exception);
                if (callback != null) {
                    callback.onError("authenticationFailed");
                }
            }
        });
    }

    /**
     * Removes all four stored entries together and reports itemNotFound when no encryptedMessage
     * exists. commit writes synchronously, so a status check right after already sees the secret
     * gone.
     */
    private void deleteSecret(final Activity activity, final ActionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }
        SharedPreferences sharedPref = activity.getSharedPreferences("gonativeAuthentication", Context.MODE_PRIVATE);
        boolean hasSecret = (sharedPref.contains("encryptedMessage"));
        if (hasSecret) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("encryptedMessage");
            editor.remove("iv");
            editor.remove("encryptedSecretKey");
            editor.remove("authVersion");
            editor.commit();
            if (callback != null) callback.onSuccess();
        } else {
            if (callback != null) callback.onError("itemNotFound");
        }
    }

    /**
     * Reports available only when strong biometrics are enrolled, the key is ready and the
     * permission is granted, checked in that order. For example, with no biometrics enrolled and a
     * stored secret, it returns (false, true) without looking at the key.
     */
    private void checkStatus(final Activity activity, final BiometricManager biometricManager, final AvailabilityCallback callback) {
        if (callback == null) return;

        SharedPreferences sharedPref = activity.getSharedPreferences("gonativeAuthentication", Context.MODE_PRIVATE);
        boolean hasSecret = (sharedPref.contains("encryptedMessage"));

        if (!hasFingerprints(activity, biometricManager)) {
            callback.onResult(false, hasSecret);
            return;
        }

        if (!keyReady) {
            callback.onResult(false, hasSecret);
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            callback.onResult(false, hasSecret);
            return;
        }

        callback.onResult(true, hasSecret);
    }

    /**
     * True only when canAuthenticate returns BIOMETRIC_SUCCESS for strong biometrics. When none
     * are enrolled it also shows a short toast on each call, including calls from prepareKey; any
     * other status returns false silently.
     */
    private boolean hasFingerprints(final Activity activity, final BiometricManager biometricManager) {
        if (biometricManager == null) {
            return false;
        }

        int authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG;

        int status = biometricManager.canAuthenticate(authenticators);

        if (status == BiometricManager.BIOMETRIC_SUCCESS) {
            return true;
        }

        if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
            Toast.makeText(activity.getApplicationContext(), StringIds.unavailableMessage, Toast.LENGTH_SHORT).show();
            return false;
        }

        return false;
    }

    /**
     * Sends one JSON object carrying the availability flag under two names plus hasSecret. For
     * example, available with no secret gives hasTouchId true, hasAndroidFingerprint true,
     * hasSecret false. Nothing is sent if the activity is not a PluginHost or no callback name was
     * given.
     */
    private static void sendStatus(final Activity activity, final String callbackFunction, boolean isAvailable, boolean hasSecret) {
        try {
            if (activity instanceof PluginHost) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hasTouchId", isAvailable);
                jsonObject.put("hasAndroidFingerprint", isAvailable);
                jsonObject.put("hasSecret", hasSecret);

                if (!TextUtils.isEmpty(callbackFunction)) {
                    String encoded = JsCallbacks.createJsForCallback(callbackFunction, jsonObject);
                    ResultSender.sendResult(((PluginHost) activity).getJsExecutor(), encoded);
                }
            }
        } catch (JSONException exception) {
            Log.e(TAG, "getStatus Failed: " + exception);
        }
    }

    /**
     * Overwrites any earlier secret by writing the three Base64 values plus authVersion 1 in one
     * commit. Any encryption failure, including keyReady still being false, becomes genericError
     * and leaves the stored values unchanged.
     */
    private void saveSecret(final Activity activity, String secret, final ActionCallback callback) {
        if (activity == null) {
            if (callback != null) {
                callback.onError("unimplemented");
            }
            return;
        }

        encryptSecret(secret, new EncryptCallback() {
            @Override
            public void onSuccess(String encryptedMessage, String iv, String encryptedSecretKey) {
                SharedPreferences sharedPref = activity.getSharedPreferences("gonativeAuthentication", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putString("encryptedMessage", encryptedMessage);
                editor.putString("iv", iv);
                editor.putString("encryptedSecretKey", encryptedSecretKey);
                editor.putInt("authVersion",1);
                editor.commit();

                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onFailure(Exception exception) {
                if (callback != null) callback.onError("genericError");
            }
        });
    }

    /**
     * Checks the scheme and the auth host, applies the configured URL allowlist, then dispatches
     * on the path. Unknown paths do nothing.
     */
    public void handleAuthUri(final Activity activity, Uri uri, JSONObject data, String url) {
        if (!"gonative".equals(uri.getScheme())) return;
        if (!"auth".equals(uri.getHost())) return;

        final BiometricManager biometricManager = BiometricManager.from(activity);

        AppConfig config = AppConfig.getInstance(activity);
        // An absent or empty allowlist permits every page. Otherwise a non-empty page URL must
        // fully match one pattern, because matches() tests the whole string and not a substring. A
        // rejected or empty URL is dropped without any callback.
        if (config.authAllowedUrls != null && config.authAllowedUrls.size() > 0) {
            if (TextUtils.isEmpty(url)) return;

            boolean allowed = false;
            for (Pattern pattern : config.authAllowedUrls) {
                if (pattern.matcher(url).matches()) {
                    allowed = true;
                    break;
                }
            }

            if (!allowed) {
                Log.e(TAG, "URL not authorized for fingerprint: " + url);
                return;
            }
        }

        // optString returns an empty string when the key is missing, so without callbackFunction
        // each operation still runs but no result is sent.
        final String jsCallbackFunction = data.optString("callbackFunction");

        String path = uri.getPath();

        if ("/status".equals(path)) {

            checkStatus(activity, biometricManager, new AvailabilityCallback() {
                @Override
                public void onResult(boolean isAvailable, boolean hasSecret) {
                    sendStatus(activity, jsCallbackFunction, isAvailable, hasSecret);
                }
            });

        } else if ("/save".equals(path) || "/delete".equals(path)) {

            // Shared by save and delete: success sends success true, and failure sends success
            // false plus the error code when one is given.
            ActionCallback callback = new ActionCallback() {
                @Override
                public void onSuccess() {
                    Log.d(TAG, "onSuccess: saved or delete success");
                    try {
                        if (activity instanceof PluginHost) {
                            JSONObject returnData = new JSONObject();
                            returnData.put("success", true);

                            if (!TextUtils.isEmpty(jsCallbackFunction)) {
                                String encoded = JsCallbacks.createJsForCallback(jsCallbackFunction, returnData);
                                ResultSender.sendResult(((PluginHost) activity).getJsExecutor(), encoded);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Save Failed: " + e);
                    }
                }

                @Override
                public void onError(String code) {
                    try {
                        if (activity instanceof PluginHost) {
                            JSONObject returnData = new JSONObject();
                            returnData.put("success", false);
                            if (code != null) {
                                returnData.put("error", code);
                            }

                            if (!TextUtils.isEmpty(jsCallbackFunction)) {
                                String encoded = JsCallbacks.createJsForCallback(jsCallbackFunction, returnData);
                                ResultSender.sendResult(((PluginHost) activity).getJsExecutor(), encoded);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Save Failed: " + e);
                    }
                }
            };

            if ("/save".equals(path)) {
                String secret = data.optString("secret");
                if (secret == null) secret = "";
                saveSecret(activity, secret, callback);
            } else if ("/delete".equals(path)) {
                deleteSecret(activity, callback);
            }

        } else if ("/get".equals(path)) {

            String callbackOnCancel = data.optString("callbackOnCancel");
            // Any value other than empty, 0, false or no (case-insensitive) turns on cancel
            // reporting. For example, "true" or "1" enables it and "False" does not.
            boolean callOnCancel = (callbackOnCancel != null && !callbackOnCancel.isEmpty() && !callbackOnCancel.equalsIgnoreCase("0") &&
                    !callbackOnCancel.equalsIgnoreCase("false") && !callbackOnCancel.equalsIgnoreCase("no"));

            getSecret(activity, biometricManager, new SecretCallback() {
                @Override
                public void onSuccess(String secret) {
                    try {
                        if (activity instanceof PluginHost) {
                            JSONObject returnData = new JSONObject();
                            returnData.put("success", true);
                            returnData.put("secret", secret);

                            if (!TextUtils.isEmpty(jsCallbackFunction)) {
                                String encoded = JsCallbacks.createJsForCallback(jsCallbackFunction, returnData);
                                ResultSender.sendResult(((PluginHost) activity).getJsExecutor(), encoded);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "GET Failed:" + e);
                    }
                }

                @Override
                public void onError(String code) {
                    // With cancel reporting off, a userCanceled result is dropped, so the page
                    // gets no callback at all.
                    if (!callOnCancel && "userCanceled".equals(code)) {
                        return;
                    }

                    try {
                        if (activity instanceof PluginHost) {
                            JSONObject returnData = new JSONObject();
                            returnData.put("success", false);
                            if (code != null) {
                                returnData.put("error", code);
                            }

                            if (!TextUtils.isEmpty(jsCallbackFunction)) {
                                String encoded = JsCallbacks.createJsForCallback(jsCallbackFunction, returnData);
                                ResultSender.sendResult(((PluginHost) activity).getJsExecutor(), encoded);
                            }
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "GET Failed:" + e);
                    }
                }
            });

        }

    }

    /**
     * Gets the Android keystore and prepares the key. A KeyStoreException leaves keyStore null,
     * which makes onResume return early as well.
     */
    @Override
    public <T extends Activity & PluginHost> void initialize(T activity, boolean isRoot) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            prepareKey(activity, BiometricManager.from(activity));
        } catch (KeyStoreException e) {
            Log.e(TAG, "Error getting AndroidKeyStore", e);
        }
    }

    /**
     * Checks the key again on each resume, so a key that was invalidated while the activity was
     * paused is replaced and the old secret is deleted.
     */
    @Override
    public <T extends Activity & PluginHost> void onResume(T activity) {
        if (keyStore == null) return;
        prepareKey(activity, BiometricManager.from(activity));
    }

    /**
     * Routes URIs with the auth host, leaving the scheme check to handleAuthUri; it returns false
     * in every case.
     */
    @Override
    public <T extends Activity & PluginHost> boolean execute(T activity, Uri uri, JSONObject jsonObject, String pageUrl) {
        if ("auth".equals(uri.getHost())) {
            handleAuthUri(activity, uri, jsonObject, pageUrl);
        }
        return false;
    }
}
