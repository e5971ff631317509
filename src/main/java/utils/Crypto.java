/*
 * Encrypt and decrypt share one key, made on the first call to either of them: the secret and salt
 * are created and stored if missing, the key is derived once, and it is then cached for the
 * object's life. Encrypt returns Base64 of 16 IV bytes followed by the cipher text, and decrypt
 * splits that layout apart again. The secret and salt live in the private "crypto" preferences
 * file, so every Crypto in the app derives the same key from them.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC with a random IV stored in front of the cipher text, Base64 out. The key comes from
 * PBKDF2 over a random secret and salt made on first use and kept in the app's preferences.
 */
public class Crypto {
	/**
	 * AES block size; the IV fills the first 16 bytes of each encoded value.
	 */
	private static final int IV_LENGTH = 16;
	private final SharedPreferences preferences;
	private final SecureRandom random = new SecureRandom();
	private SecretKeySpec key;

	public Crypto(Context context) {
		preferences = context.getSharedPreferences("crypto", Context.MODE_PRIVATE);
	}

	public String encrypt(String text) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		// A fresh IV on each call makes the same text encrypt differently every time.
		byte[] iv = randomBytes(IV_LENGTH);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// copyOf zero-pads the IV out to the full length, and arraycopy then places the cipher
		// text after it; for example, 5 bytes of text pad to one 16-byte block, giving 32 bytes
		// before Base64.
		byte[] out = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public String decrypt(String encoded) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
			InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
		byte[] in;
		try {
			in = Base64.decode(encoded, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			// Malformed Base64 is reported through a declared exception instead of an unchecked
			// one.
			throw new IllegalBlockSizeException("Not Base64: " + e.getMessage());
		}
		// Input shorter than 16 bytes cannot hold the IV, and the IvParameterSpec below would
		// otherwise fail unchecked.
		if (in.length < IV_LENGTH) {
			throw new IllegalBlockSizeException("Too short to hold the IV");
		}
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(in, 0, IV_LENGTH));
		// Only the bytes after the IV are decrypted; a wrong key or altered data mostly surfaces
		// as BadPaddingException.
		return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	/**
	 * synchronized so that two threads cannot both create and store different secrets or derive
	 * the key twice.
	 */
	private synchronized SecretKeySpec getKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (key == null) {
			// Secret and salt are written together with commit, which writes synchronously, so
			// both exist before they are read back below.
			if (!preferences.contains("secret")) {
				preferences.edit()
						.putString("secret", Base64.encodeToString(randomBytes(32), Base64.NO_WRAP))
						.putString("salt", Base64.encodeToString(randomBytes(16), Base64.NO_WRAP))
						.commit();
			}
			// PBKDF2 with 10000 iterations and 256 bits gives a 32-byte AES key; the password is
			// the secret's Base64 text.
			PBEKeySpec spec = new PBEKeySpec(preferences.getString("secret", "").toCharArray(),
					Base64.decode(preferences.getString("salt", ""), Base64.NO_WRAP), 10000, 256);
			byte[] keyBytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
			key = new SecretKeySpec(keyBytes, "AES");
		}
		return key;
	}

	private byte[] randomBytes(int length) {
		byte[] bytes = new byte[length];
		random.nextBytes(bytes);
		return bytes;
	}
}
