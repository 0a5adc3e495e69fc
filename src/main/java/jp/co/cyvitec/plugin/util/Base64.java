/*
 * Encodes bytes as one unbroken Base64 line (NO_WRAP) and decodes Base64 text, both through
 * android.util.Base64.
 */
package jp.co.cyvitec.plugin.util;

/**
 * Base64 encoding, handing on to android.util.Base64<br>
 */
public class Base64
{
	public static String encode(byte[] pData)
	{
		return android.util.Base64.encodeToString(pData, android.util.Base64.NO_WRAP);
	}

	public static byte[] decode(String pString)
	{
		return android.util.Base64.decode(pString, android.util.Base64.DEFAULT);
	}
}
