/*
 * Transforms a byte range in place or into another buffer, one byte at a time. A keystream mask is
 * mixed from eight key words and two running sums, then the plaintext byte is folded back into the
 * words. The flag only picks which byte is the plaintext, so one method both encrypts and
 * decrypts.
 */
package unnamed;

// PC1, the 128-bit cipher of encrypted MOBI records
public final class Decryptor {
	public final void decrypt(final byte[] key, final byte[] src, final int srcPos, final byte[] dst,
			final int dstPos, final int length, final boolean decrypt) {
		final var words = new int[8];
		// The key is read big-endian as eight 16-bit words, so it must hold at least 16 bytes.
		for (var i = 0; i < 8; i++)
			words[i] = (key[2 * i] & 0xFF) << 8 | key[2 * i + 1] & 0xFF;
		int sum1 = 0, sum2 = 0;
		for (var n = 0; n < length; n++) {
			int temp = 0, mask = 0;
			for (var j = 0; j < 8; j++) {
				temp ^= words[j];
				sum2 = (sum2 + j) * 20021 + sum1;
				sum1 = temp * 346 & 0xFFFF;
				sum2 = sum2 + sum1 & 0xFFFF;
				temp = temp * 20021 + 1 & 0xFFFF;
				mask ^= temp ^ sum2;
			}
			final var in = src[srcPos + n] & 0xFF;
			// The mask's two bytes are XORed together to give the single keystream byte.
			final var out = in ^ (mask >> 8 ^ mask) & 0xFF;
			for (var j = 0; j < 8; j++)
				words[j] ^= (decrypt ? out : in) * 257;
			dst[dstPos + n] = (byte) out;
		}
	}
}
