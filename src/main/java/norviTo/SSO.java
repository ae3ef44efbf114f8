/*
 * Hashing, AES and token helpers. endCrptMD5 gives a 32-character hex digest that serves both for
 * matching license items, via hexStringToByteArray, and as AES key text. getToken builds a
 * "crc-time-uuid" string with the time in hex milliseconds. ValidToken recomputes that CRC and
 * checks the token's age against LimitTime hours. Failures come back as strings that start with
 * "error" or as "false" rather than as exceptions, except in decryptAES.
 */
package norviTo;

import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.util.Date;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SSO {
	String mTokenCrc = UUID.randomUUID().toString();
	int LimitTime = 24; //hours
	
	private static Key generateKey(String strKeyValue) throws Exception {
		
		// A 32-character hex digest gives 32 ASCII bytes, which makes a 256-bit AES key.
		byte[] keyValue = strKeyValue.getBytes();
		Key key = new SecretKeySpec(keyValue, "AES");
		return key;
	}

	public static String encryptAES(String Data, String KeyValue0) throws Exception {
		String KeyValue= endCrptMD5(KeyValue0);
		
		// Keeps MD5 error strings from being turned into keys; the caller receives the error text
		// instead.
		if(KeyValue.contains("error")) return KeyValue;
		
		Cipher c;
		
		try {
			
			Key key = generateKey(KeyValue);
			// Plain "AES" takes the provider's default mode and padding; decryptAES uses the same
			// name, so both sides agree.
			c = Cipher.getInstance("AES");
			c.init(Cipher.ENCRYPT_MODE, key);
			
		}catch(Exception e) {
			return "error:initAES";
		}

		byte[] encVal;
		try {
			encVal = c.doFinal(Data.getBytes());
		}catch(Exception e) {
			return "error:encryptAES";
		}

		try {
			String encryptedValue = Base642.encodeToString(encVal, true);
			
			return encryptedValue;
		}catch(Exception e) {
			return "error:encryptAESbase64";
		}		
	}

	/**
	 * Unlike encryptAES, this throws on any failure instead of returning an error string.
	 */
	public static String decryptAES(String encryptedData, String KeyValue) throws Exception {
		Key key = generateKey(endCrptMD5(KeyValue));
		Cipher c = Cipher.getInstance("AES");
		c.init(Cipher.DECRYPT_MODE, key);
		byte[] decordedValue = Base642.decodeFast(encryptedData);
		byte[] decValue = c.doFinal(decordedValue);
		String decryptedValue = new String(decValue);
		return decryptedValue;
	}

	public static String endCrptMD5(String input) {
		MessageDigest md = null;

		try {
			// Select MD5 algorithm instance:
			md = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			return "errorMD5:1";
		}

		try {
			// Perform hasing:
			byte[] messageDigest = md.digest(input.getBytes());
			// Convert messageDigest to a BigInteger
			BigInteger bigInt = new BigInteger(1, messageDigest);
			// Convert BigInteger value to text in hexadecimal form:
			String hashtext = bigInt.toString(16);
			// Make sure full 32 hex characters are present:
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}

			return hashtext;

		} catch (Exception e) {
			return "errorMD5:2";
		}
	}

	/**
	 * Each pair of hex digits becomes one byte, and an odd trailing character is ignored; "0aff"
	 * gives {10, -1}.
	 */
	public static byte[] hexStringToByteArray(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int index = i * 2;
			int v = Integer.parseInt(s.substring(index, index + 2), 16);
			b[i] = (byte) v;
		}
		return b;
	}
	
	/**
	 * After getToken, this second field is the hex time; before it, it is the second group of the
	 * random UUID set at construction.
	 */
	public String getTokenEnCrypKey() {
		// sum-time-GUID
		return mTokenCrc.split("-")[1]; // time
	}
	
	/**
	 * Uses the same layout as getToken, but the first field is the hex of the CRC squared instead
	 * of the CRC that ValidToken recomputes.
	 */
	public String genInvalidToken() {
	UUID uuid = UUID.randomUUID();
	String genToken = uuid.toString(); 
	
	Date now = new Date();
	long currentTime = now.getTime(); //milisecond
	genToken = Long.toHexString(currentTime) + "-" + genToken;
	//Add sum Crc32
	byte[] bytes = genToken.getBytes();
	Checksum checksum = new CRC32();
	checksum.update(bytes,0,bytes.length);
	Long checksumValue = checksum.getValue();
	// Long.toHexString prints the value as unsigned, so no minus sign appears even when the square
	// exceeds Long.MAX_VALUE.
	String sum = Long.toHexString(checksumValue*checksumValue);
	String inValidToken = sum+"-"+genToken;
	
	return inValidToken;
	}

	/**
	 * The CRC covers "time-uuid", and since the UUID holds four dashes, the stored token splits
	 * into seven fields.
	 */
	public String getToken() {
	UUID uuid = UUID.randomUUID();
	String genToken = uuid.toString(); 
	
	Date now = new Date();
	long currentTime = now.getTime(); //milisecond
	genToken = Long.toHexString(currentTime) + "-" + genToken;
	//Add sum Crc32
	byte[] bytes = genToken.getBytes();
	Checksum checksum = new CRC32();
	checksum.update(bytes,0,bytes.length);
	Long checksumValue = checksum.getValue();
	String sum = Long.toHexString(checksumValue);
	mTokenCrc = sum+"-"+genToken;
	
	return mTokenCrc;
	}
	
	/**
	 * Joins the fields after the first back together with dashes to rebuild the "time-uuid" text
	 * and recomputes its CRC. On success it returns the hex time field; otherwise it returns
	 * "false".
	 */
	public String ValidToken(String TokenCrc0) {
		String TokenCrc = TokenCrc0;
		String [] Key = TokenCrc.split("-");
		
		//Add sum Crc32
		String sum0 = Key[0];
		String token = "";
		for(int i=1;i< Key.length; i++) {
			if(i>1) token += "-";
			token += Key[i];			
		}		
				
		byte[] bytes = token.getBytes();
		Checksum checksum = new CRC32();
		checksum.update(bytes,0,bytes.length);
		Long checksumValue = checksum.getValue();
		String sum = Long.toHexString(checksumValue);
		// The check passes if the given sum appears anywhere inside the recomputed hex, not only
		// when the two are equal.
		if(!sum.contains(sum0)) return "false";
		
		long tokenTime = Long.parseLong(Key[1],16);
		Date now = new Date();
		long currentTime = now.getTime(); //milisecond
	    // Integer division truncates, so with LimitTime 24 a token 23 h 59 min old counts as 23
	    // and passes, while one 24 h old fails.
	    long timeDifHours = (currentTime - tokenTime)/(1000*60*60);
		if(timeDifHours < 0 || timeDifHours >= LimitTime) return "false";
		
		return Key[1];
		}
	
	
	 
}
