package unnamed;

import java.security.MessageDigest;
import java.security.SecureRandom;

/**
 * State for one MD5 Digest exchange. If MD5 cannot be obtained, the error is printed and digest
 * stays null.
 */
public final class DigestAuth {
	// the account the user gives for the proxy's realm
	String username;
	String secret;
	String nonce;
	String realm;
	private String responseHash;
	String ha2;
	// computed digest response
	String response;
	// Digest implementation object
	MessageDigest digest;
	/**
	 * cnonce is new for each exchange; nc is 1, as each exchange answers a new challenge.
	 */
	String cnonce = String.format("%016x", new SecureRandom().nextLong());
	String nonceCount = "00000001";

	public DigestAuth() {
		try {
			this.digest = MessageDigest.getInstance("MD5");
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Finishing the digest also resets it. Each byte becomes two lowercase hex digits, so 0x0a
	 * gives "0a" and MD5 yields 32 characters.
	 */
	public final String toHex() {
		byte[] bytes = this.digest.digest();
		StringBuffer stringBuffer = new StringBuffer();
		for (int i = 0; i < bytes.length; i++) {
			String part = Integer.toHexString(0xFF & bytes[i]);
			if (part.length() == 1) {
				stringBuffer.append('0');
			}
			stringBuffer.append(part);
		}
		return stringBuffer.toString();
	}

	/**
	 * Any bytes already fed to digest are mixed into HA1, so the digest must be empty on entry.
	 */
	public final String computeHa1() {
		digest.update((username + ":" + this.realm + ":" + this.secret).getBytes());
		this.responseHash = this.toHex();
		digest.reset();
		return this.responseHash;
	}
}
