// Stand-in for the host platform: deterministic salted password hash (Base64 of SHA-256).
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class PasswordEncryptUtil {
	private static final String SALT = "openapi-stand-in-salt:";

	/** null for null. */
	public static String getEncryptePasswordWithSalt(String password) {
		if (password == null) {
			return null;
		}
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest((SALT + password).getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
