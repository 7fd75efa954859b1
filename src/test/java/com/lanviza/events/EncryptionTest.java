/*
 * Gives the SDK an RSA public key and reads what it sends back. The test unwraps the AES key and
 * IV from the key exchange event with the private key, then decrypts log lines and screenshot
 * uploads to check their content. The first setFlags argument governs log lines and the second
 * governs media, as these tests use them. The refusal tests check that a policy set before a valid
 * key, an invalid key, a second key or a key too short to wrap the AES key leaves logs in clear
 * text. In those cases a type 9 event with code 29 is sent and no key exchange happens.
 */
package com.lanviza.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;
import android.widget.TextView;

import com.lanviza.SdkHarness;
import com.lanviza.core.ServerConfig.EndpointPaths;
import com.lanviza.stubs.Received;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** setUserId(public key) → key exchange event 16; setFlags → encrypted log lines (type 4); refusals. */
public class EncryptionTest extends SdkHarness {

    /**
     * Shared by every test in the class and created on first use by keys().
     */
    private static KeyPair keys;

    @After
    public void stopSession() {
        sdk.resumeRecording();
    }

    /**
     * synchronized with a null check, so the 2048-bit pair is generated once per run and every
     * test decrypts with the same private key.
     */
    private static synchronized KeyPair keys() throws Exception {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = generator.generateKeyPair();
        }
        return keys;
    }

    /**
     * Base64.DEFAULT breaks lines and ends with a newline, which puts the END marker on its own
     * line, as PEM requires.
     */
    private static String publicKey() throws Exception {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(keys().getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
    }

    /**
     * The wrapped value goes through two steps. RSA decryption of the Base64 ciphertext yields
     * Base64 text, and decoding that text gives the raw key or IV bytes.
     */
    private static byte[] unwrap(String rsaBase64) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys().getPrivate());
        String base64 = new String(rsa.doFinal(Base64.decode(rsaBase64, Base64.DEFAULT)), StandardCharsets.UTF_8);
        return Base64.decode(base64, Base64.DEFAULT);
    }

    @Test
    public void publicKeySendsKeyAndEncryptsLogsWhenPolicyOn() throws Exception {
        sdk.setUserId(publicKey());
        // Setting the log policy before the start marks the start request with encrypted=true.
        sdk.setFlags(true, false);
        startSession();
        assertEquals("true", server.received(EndpointPaths.START_SESSION).get(0).param("encrypted"));
        sdk.setCustomValue("card", "4111 secret");
        // The policy is turned off between the two log lines, so the first must be encrypted and
        // the second sent in clear.
        sdk.setFlags(false, false);
        sdk.setCustomValue("card", "in clear");

        JSONObject exchange = awaitEvent(16, d -> true);
        assertNotNull(exchange);
        assertEquals(28, exchange.getInt("type"));
        assertEquals(1, exchange.getInt("version"));
        byte[] aesKey = unwrap(exchange.getString("aesKey"));
        byte[] aesIv = unwrap(exchange.getString("aesIv"));
        // 32 bytes is an AES-256 key, and 16 bytes is the AES block size that CBC needs for its
        // IV.
        assertEquals(32, aesKey.length);
        assertEquals(16, aesIv.length);

        JSONObject encrypted = awaitEvent(4, d -> d.optString("tag").equals("card"));
        assertNotNull(encrypted);
        // The tag stays readable on the encrypted line. Only the message is AES/CBC ciphertext in
        // Base64, and the priority is "V".
        assertEquals("V", encrypted.getString("priority"));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(aesIv));
        byte[] plain = aes.doFinal(Base64.decode(encrypted.getString("message"), Base64.DEFAULT));
        assertEquals("4111 secret", new String(plain, StandardCharsets.UTF_8));
        assertNotNull("policy off again: clear text", awaitEvent(2, d -> d.optString("message").equals("in clear")));
        // No clear log line may contain the secret, so the encrypted line must not also be sent in
        // clear.
        assertTrue(sentEvents(2).stream().noneMatch(d -> d.optString("message").contains("4111")));
    }

    @Test
    public void screenshotsAreEncryptedWhenMediaPolicyOn() throws Exception {
        // The screenshot option and an activity with visible text give the session a screen to
        // capture.
        server.setOptions("screenshot");
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        TextView text = new TextView(controller.get());
        text.setText("Balance 100");
        controller.get().setContentView(text);
        sdk.setUserId(publicKey());
        sdk.setFlags(false, true);
        startSession();

        // With the media policy on, the capture must go to UPLOAD_BINARY as raw ciphertext, and
        // nothing may go to UPLOAD_IMAGE.
        Received upload = await(EndpointPaths.UPLOAD_BINARY, r -> true);
        // Once the upload has arrived, the session and activity are ended before the checks, which
        // only read that request.
        sdk.resumeRecording();
        controller.pause().stop().destroy();
        assertNotNull(upload);
        assertTrue(server.received(EndpointPaths.UPLOAD_IMAGE).isEmpty());
        JSONObject exchange = awaitEvent(16, d -> true);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(unwrap(exchange.getString("aesKey")), "AES"),
                new IvParameterSpec(unwrap(exchange.getString("aesIv"))));
        byte[] jpeg = aes.doFinal(upload.body);
        // After decryption the bytes must begin with FF D8, the JPEG start-of-image marker.
        assertEquals("JPEG after decryption", (byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
    }

    @Test
    public void misuseAndInvalidKeyAreRefused() throws Exception {
        startSession();
        // The first policy call comes before any key. An invalid key follows, then the policy
        // again, and then a valid key that is refused because a key was already set once. Each
        // step must log its message, and the log line stays in clear.
        sdk.setFlags(true, true);
        sdk.setUserId("not a key");
        sdk.setFlags(true, true);
        sdk.setUserId(publicKey());
        sdk.setCustomValue("card", "still clear");

        assertNotNull(awaitEvent(2, d -> d.optString("message").equals("still clear")));
        // The first type 9 event must carry code 29.
        assertEquals(29, sentEvents(9).get(0).getInt("code"));
        assertTrue(logged("Cannot call setEncryptionPolicy() before setting a public key."));
        assertTrue(logged("Could not initialize encryption. Public key is invalid."));
        assertTrue(logged("Cannot call setEncryptionPolicy() before setting a valid public key."));
        assertTrue(logged("Cannot call setPublicKey() twice."));
        assertTrue("no key exchange after an invalid key", sentEvents(16).isEmpty());
        assertTrue(sentEvents(4).isEmpty());
    }

    @Test
    public void keyTooShortToWrapTheAesKeyLeavesLogsClear() throws Exception {
        startSession();
        SecureRandom random = new SecureRandom();
        // Two 128-bit primes give a modulus of about 256 bits, or 32 bytes. PKCS#1 padding then
        // leaves at most 32 - 11 = 21 bytes, too few for the 44 Base64 characters of a 32-byte AES
        // key.
        BigInteger modulus = BigInteger.probablePrime(128, random).multiply(BigInteger.probablePrime(128, random));
        // a valid RSA key of 256 bits: the Base64 AES key (44 bytes) does not fit in one block
        sdk.setUserId(Base64.encodeToString(KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(modulus, BigInteger.valueOf(65537))).getEncoded(), Base64.DEFAULT));
        // The key is valid as RSA but cannot wrap the AES key, so the policy must not take effect.
        // No type 16 or type 4 event may appear.
        sdk.setFlags(true, true);
        sdk.setCustomValue("card", "clear");

        assertNotNull(awaitEvent(2, d -> d.optString("message").equals("clear")));
        assertEquals(29, sentEvents(9).get(0).getInt("code"));
        assertTrue(sentEvents(16).isEmpty());
        assertTrue(sentEvents(4).isEmpty());
    }

    private boolean logged(String text) {
        // Matches by prefix among the type 2 lines, so a message that goes on past the given text
        // still counts.
        return sentEvents(2).stream().anyMatch(d -> d.optString("message").startsWith(text));
    }
}
