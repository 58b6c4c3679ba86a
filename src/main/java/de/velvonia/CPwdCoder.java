package de.velvonia;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**<p>Reversible coder of stored passwords, so that they are not kept as clear text.
 */
public final class CPwdCoder
{
	private CPwdCoder() {}

	public static String encode(final String clear) {
		return Base64.getEncoder().encodeToString(clear.getBytes(StandardCharsets.UTF_8));
	}

	public static String decode(final String encoded) {
		return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
	}
}
