/*
 * Percent-encodes a string one character at a time for use as a URL parameter. Letters, digits,
 * underscore and tilde pass through. The switch maps codes 0–31, 127 and 156 to bracketed names
 * such as %5BNUL%5D, except line feed and carriage return, which get %0A and %0D; punctuation and
 * eight Latin-1 letters get their single-byte code. The default branch emits one byte for other
 * characters below 256 and a two- or three-byte UTF-8 style sequence above that, all formatted by
 * the hex helper.
 */
package com.dalvivik.net;

public class URLEncoder
{
	/**
	 * Builds the result by string concatenation, one append per input char; a null or empty
	 * parameter returns an empty string.
	 */
	public static String encode (final String parameter)
	{
		char currentChar;

		String encodedParameter = new String();

		if (parameter != null)
		{
			for (int i = 0; i < parameter.length(); i++)
			{
				// Works on UTF-16 chars, so each half of a surrogate pair reaches the three-byte
				// branch and is encoded separately.
				currentChar = parameter.charAt (i);

				switch (currentChar)
				{
					case 0:
						encodedParameter += "%5BNUL%5D";
						break;
					case 1:
						encodedParameter += "%5BSOT%5D";
						break;
					case 2:
						encodedParameter += "%5BSTX%5D";
						break;
					case 3:
						encodedParameter += "%5BETX%5D";
						break;
					case 4:
						encodedParameter += "%5BEOT%5D";
						break;
					case 5:
						encodedParameter += "%5BENQ%5D";
						break;
					case 6:
						encodedParameter += "%5BACK%5D";
						break;
					case 7:
						encodedParameter += "%5BBEL%5D";
						break;
					case 8:
						encodedParameter += "%5BS%5D";
						break;
					case 9:
						encodedParameter += "%5BHT%5D";
						break;
					// Line feed and carriage return keep their real byte codes, unlike the other
					// control characters, which become bracketed names.
					case 10:
						encodedParameter += "%0A";
						break;
					case 11:
						encodedParameter += "%5BVT%5D";
						break;
					case 12:
						encodedParameter += "%5BFF%5D";
						break;
					case 13:
						encodedParameter += "%0D";
						break;
					case 14:
						encodedParameter += "%5BSO%5D";
						break;
					case 15:
						encodedParameter += "%5BSI%5D";
						break;
					case 16:
						encodedParameter += "%5BDLE%5D";
						break;
					case 17:
						encodedParameter += "%5BDC1%5D";
						break;
					case 18:
						encodedParameter += "%5BDC2%5D";
						break;
					case 19:
						encodedParameter += "%5BDC3%5D";
						break;
					case 20:
						encodedParameter += "%5BDC4%5D";
						break;
					case 21:
						encodedParameter += "%5BNAK%5D";
						break;
					case 22:
						encodedParameter += "%5BSYN%5D";
						break;
					case 23:
						encodedParameter += "%5BETB%5D";
						break;
					case 24:
						encodedParameter += "%5BCAN%5D";
						break;
					case 25:
						encodedParameter += "%5BEM%5D";
						break;
					case 26:
						encodedParameter += "%5BSUB%5D";
						break;
					case 27:
						encodedParameter += "%5BESC%5D";
						break;
					case 28:
						encodedParameter += "%5BFS%5D";
						break;
					case 29:
						encodedParameter += "%5BGS%5D";
						break;
					case 30:
						encodedParameter += "%5BRS%5D";
						break;
					case 31:
						encodedParameter += "%5BUS%5D";
						break;
					case 32:
						encodedParameter += "%20";
						break;
					case 33:
						encodedParameter += "%21";
						break;
					case 34:
						encodedParameter += "%22";
						break;
					case 35:
						encodedParameter += "%23";
						break;
					case 36:
						encodedParameter += "%24";
						break;
					case 37:
						encodedParameter += "%25";
						break;
					case 38:
						encodedParameter += "%26";
						break;
					case 39:
						encodedParameter += "%27";
						break;
					case 40:
						encodedParameter += "%28";
						break;
					case 41:
						encodedParameter += "%29";
						break;
					case 42:
						encodedParameter += "%2A";
						break;
					case 43:
						encodedParameter += "%2B";
						break;
					case 44:
						encodedParameter += "%2C";
						break;
					// Hyphen and period are escaped here, unlike underscore and tilde, which the
					// default branch passes through.
					case 45:
						encodedParameter += "%2D";
						break;
					case 46:
						encodedParameter += "%2E";
						break;
					case 47:
						encodedParameter += "%2F";
						break;
					// Codes 48 to 57, the digits, have no case and reach the default branch, which
					// appends them unchanged.
					case 58:
						encodedParameter += "%3A";
						break;
					case 59:
						encodedParameter += "%3B";
						break;
					case 60:
						encodedParameter += "%3C";
						break;
					case 61:
						encodedParameter += "%3D";
						break;
					case 62:
						encodedParameter += "%3E";
						break;
					case 63:
						encodedParameter += "%3F";
						break;
					case 64:
						encodedParameter += "%40";
						break;
					// Codes 65 to 90, the upper case letters, have no case and pass through in the
					// default branch.
					case 91:
						encodedParameter += "%5B";
						break;
					case 92:
						encodedParameter += "%5C";
						break;
					case 93:
						encodedParameter += "%5D";
						break;
					// Codes 94 to 126 have no case: lower case letters and tilde pass through in
					// the default branch, while ^ ` { | } become %5E, %60, %7B, %7C and %7D.
					case 127:
						encodedParameter += "%5BDEL%5D";
						break;
					case 156:
						encodedParameter += "%5BST%5D";
						break;
					// These Latin-1 letters get the same single byte the default branch's
					// below-256 rule would produce.
					case 197:
						encodedParameter += "%C5";
						break;
					case 214:
						encodedParameter += "%D6";
						break;
					case 216:
						encodedParameter += "%D8";
						break;
					case 198:
						encodedParameter += "%C6";
						break;
					case 229:
						encodedParameter += "%E5";
						break;
					case 246:
						encodedParameter += "%F6";
						break;
					case 248:
						encodedParameter += "%F8";
						break;
					case 230:
						encodedParameter += "%E6";
						break;
					// Letters, digits, "_" and "~" are appended unencoded. Any other character
					// below 256 emits its own code, like the letters above; others their UTF-8
					// bytes.
					default:
						if ((currentChar >= 'a' && currentChar <= 'z') || (currentChar >= 'A' && currentChar <= 'Z')
								|| (currentChar >= '0' && currentChar <= '9') || currentChar == '_' || currentChar == '~')
						{
							encodedParameter += currentChar;
						}
						else if (currentChar < 256)
						{
							// The char's own code is used as one byte, so é (233) becomes %E9.
							encodedParameter += hex (currentChar);
						}
						else if (currentChar < 2048)
						{
							// Two-byte form for 256 to 2047, e.g. U+0100: 0xC0|(256>>6) = 0xC4 and
							// 0x80|0 = 0x80, giving %C4%80.
							encodedParameter += hex (0xC0 | (currentChar >> 6)) + hex (0x80 | (currentChar & 0x3F));
						}
						else
						{
							// Three-byte form, e.g. U+20AC: 0xE0|2 = E2, 0x80|(0x82&0x3F) = 82,
							// 0x80|0x2C = AC, giving %E2%82%AC.
							encodedParameter += hex (0xE0 | (currentChar >> 12)) + hex (0x80 | ((currentChar >> 6) & 0x3F))
									+ hex (0x80 | (currentChar & 0x3F));
						}
				}
			}
		}

		return encodedParameter;
	}

	/**
	 * Returns the byte as "%" and two upper case hex digits.
	 */
	private static String hex (final int b)
	{
		// Pads values below 16 with a zero so every escape has two digits, e.g. 10 gives %0A; all
		// callers pass values from 0 to 255.
		return (b < 16 ? "%0" : "%") + Integer.toHexString (b).toUpperCase ();
	}
}
