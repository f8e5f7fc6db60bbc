/*
 * Builds cache keys: one from the current clock in milliseconds, and an MD5 digest over the bytes
 * of a key's text joined with a secret; matchesKey recomputes that digest to check a stored hash.
 */
package app.cache;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.Arrays;

public class CacheKeyGenerator
{
	public Serializable newTimestampKey(String region)
	{
		return new Long(System.currentTimeMillis());
	}

	public Serializable hashKey(Serializable key, String secret)
	{
		byte[] keyb = key.toString().getBytes();
		byte[] secb = null;
		// A null secret is hashed as the text null, so it gives the same result as that explicit
		// secret.
		if(secret != null)
			secb = secret.getBytes();
		else
			secb = "null".getBytes();
		byte[] combined = new byte[keyb.length + secb.length];
		System.arraycopy(keyb, 0, combined, 0, keyb.length);
		System.arraycopy(secb, 0, combined, keyb.length, secb.length);
		Arrays.sort(combined);
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("MD5");
			digest.update(combined);
			return digest.digest();
		} catch(Exception e)
		{
			return combined;
		}
	}
	
	public boolean matchesKey(Serializable key, Serializable hash, String secret)
	{
		// Both sides become strings in the platform charset before comparing; hash must be a byte
		// array or the cast throws.
		String hash2 = new String((byte[])hash), hash3 = new String((byte[])hashKey(key, secret));
		return hash3.equals(hash2);
	}
};
