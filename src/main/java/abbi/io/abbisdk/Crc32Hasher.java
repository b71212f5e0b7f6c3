/*
 * Computes the CRC32 checksum of a string's bytes in the platform default charset and returns it
 * as a decimal string. Any failure, such as a null key, is logged and gives an empty string.
 */
package abbi.io.abbisdk;

import java.nio.charset.Charset;
import java.util.zip.CRC32;

public class Crc32Hasher {

	public static String computeCrc32(String keyStr) {
		String crc32Str = "";
		try {
			Charset charset = Charset.defaultCharset();

			byte[] key = keyStr.getBytes(charset);
			CRC32 alg = new CRC32();
			alg.update(key);
			crc32Str = String.valueOf(alg.getValue());
		}catch (Exception ex) {
			SdkLog.error("Failed to Encrypt CRC32" + ex.getLocalizedMessage());
		}
		return crc32Str;
	}
}
