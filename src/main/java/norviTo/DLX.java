/*
 * Reads a binary license file into its fields and checks serial numbers against the digest list it
 * holds. LoadLIC calls LoadFile. LoadFile opens the file and lets ReadDlxFile read the fixed
 * header, then reads TotalItm 16-byte items and a trailer of marker bytes, counters, module type
 * and reserved bytes. LoadLIC then checks the marker bytes and module type to set Type.
 * IsValidCard hashes a serial plus Type with SSO.endCrptMD5 and scans the items for it. All fields
 * are shared instance state, so IsValidCard depends on a successful load first.
 */
package norviTo;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.GregorianCalendar;

public class DLX {
	int CreateTime;
	byte dataVersion;
	byte flag1;
	byte flag2;
	byte flag3;
	int DataCrc32;
	int DataCrc32_2;
	byte sigE;
	int ExtraCrc32;
	int ExtraLength;
	byte sigF;
	int HeaderCrc32;
	int HeaderLength;
	byte recordFlag;
	int TotalItm;
	byte sigV;
	byte sigX;
	byte sigZ;
	byte ZipFlag;

	int blocksize;
	byte dot;
	byte[] itmList;
	int nRestOfLastBlock;
	int numBlock;

	/**
	 * Sixteen bytes is the length of an MD5 digest, so each item in itmList is one digest,
	 * compared byte by byte in IsValidCard.
	 */
	final int ITEM_SIZE = 16;
	byte[] md5LLC = new byte[ITEM_SIZE];
	byte[] idx = new byte[7];
	/**
	 * Each of these 21 arrays holds 32 little-endian ints, which is 128 bytes of header.
	 */
	int[] begin0 = new int[32];
	int[] end0 = new int[32];
	int[] extra0 = new int[32];
	int[] begin1 = new int[32];
	int[] end1 = new int[32];
	int[] extra1 = new int[32];
	int[] begin2 = new int[32];
	int[] end2 = new int[32];
	int[] extra2 = new int[32];
	int[] begin3 = new int[32];
	int[] end3 = new int[32];
	int[] extra3 = new int[32];
	int[] begin4 = new int[32];
	int[] end4 = new int[32];
	int[] extra4 = new int[32];
	int[] begin5 = new int[32];
	int[] end5 = new int[32];
	int[] extra5 = new int[32];
	
	int[] begin6 = new int[32];
	int[] end6 = new int[32];
	int[] extra6 = new int[32];
	
	/**
	 * Fixed 32-byte ASCII field; LoadLIC trims it before comparing or copying it into Type.
	 */
	byte[] ModuleType = new byte[32];
	byte[] Resv = new byte[128];
	String Type = "";
	String moduleTypeName = "";

	/**
	 * Mutable holder that lets GetGregorianDate hand back three values through its parameters.
	 */
	private final class RefObject<T> {
		public T argValue;

		public RefObject(T refArg) {
			argValue = refArg;
		}
	}

	// Converts a Julian day number to a Gregorian year, month and day
	private void GetGregorianDate(long JD, RefObject<Integer> Year, RefObject<Integer> Month, RefObject<Integer> Day) {
		// Months are counted from March, so z3 values 0 to 9 become March to December, and 10 or
		// 11 become January or February of the next year. For example, JD 2451545 gives x1 19, x2
		// 99, z3 10 and z4 1, so x3 1999 rolls to 2000 and the result is 2000-01-01.
		long b = (long) (JD - 1721119L);
		long x1 = (4 * b - 1) / 146097;
		b = 4 * b - 1 - 146097 * x1;
		long z1 = b / 4;
		long x2 = (4 * z1 + 3) / 1461;
		z1 = 4 * z1 + 3 - 1461 * x2;
		long z2 = (z1 + 4) / 4;
		long z3 = (5 * z2 - 3) / 153;
		z2 = 5 * z2 - 3 - 153 * z3;
		long z4 = (z2 + 5) / 5;
		long x3 = 100 * x1 + x2;
		long m = z3;
		long y;
		if (m < 10) {
			m = m + 3;
		} else {
			m = m - 9;
			x3 = x3 + 1;
		}
		y =  x3 ;
		Year.argValue = (int) y;
		Month.argValue = (int) m;
		Day.argValue = (int) z4;
	}

	/**
	 * Returns the raw trailer value with no conversion; getCreateDate does not use it.
	 */
	public int getCreateDateTime() {
		return CreateTime;
	}

	public Date getCreateDate() {
		RefObject<Integer> Year = new RefObject<Integer>(0);
		RefObject<Integer> Month = new RefObject<Integer>(0);
		RefObject<Integer> Day = new RefObject<Integer>(0);

		// The day number is the sum of all 32 entries of begin0.
		long sumD = 0;
		for (int i = 0; i < begin0.length; i++)
			sumD += begin0[i];

		GetGregorianDate(sumD, Year, Month, Day);
		// GregorianCalendar counts months from zero, hence the minus one.
		Date dd = new GregorianCalendar(Year.argValue, Month.argValue - 1, Day.argValue).getTime();
		return dd;
	}

	/**
	 * The first byte read is the lowest-order one, unlike DataInputStream.readInt; bytes 01 00 00
	 * 00 give 1.
	 */
	public int readInt2(DataInputStream in) throws IOException {
		int ch4 = (int) in.read();
		int ch3 = (int) in.read();
		int ch2 = (int) in.read();
		int ch1 = (int) in.read();
		return ((ch1 << 24)) + ((ch2 << 16)) + ((ch3 << 8)) + ((ch4 << 0));
	}

	/**
	 * Fills every slot in order; returns -1 on an IOException and 0 otherwise.
	 */
	int areadInt2(DataInputStream in, int[] values) {
		int i;

		try {
			for (i = 0; i < values.length; i++) {
				values[i] = readInt2(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Returns 0 on the first item that equals the MD5 of the serial plus Type, and -2 if none
	 * does, including when the list is empty.
	 */
	public int IsValidCard(String SN0)
	{
		String SN = SN0 + Type;
		String strHex = SSO.endCrptMD5(SN);
		byte[] h = SSO.hexStringToByteArray(strHex);

		int j = 0, i = 0, MaxL = itmList.length;

		while (j < MaxL) {
			i = j;
			// j moves past the current item before the comparison, so the loop stops once j
			// reaches the list length; three items are checked at offsets 0, 16 and 32.
			j += ITEM_SIZE;

			if (h[0] == itmList[i] && h[1] == itmList[i + 1] && h[2] == itmList[i + 2] && h[3] == itmList[i + 3]
					&& h[4] == itmList[i + 4] && h[5] == itmList[i + 5] && h[6] == itmList[i + 6]
					&& h[7] == itmList[i + 7] && h[8] == itmList[i + 8] && h[9] == itmList[i + 9]
					&& h[10] == itmList[i + 10] && h[11] == itmList[i + 11] && h[12] == itmList[i + 12]
					&& h[13] == itmList[i + 13] && h[14] == itmList[i + 14] && h[15] == itmList[i + 15])
				return 0;

		}

		return -2;
	}

	/**
	 * The header is 3 bytes, 7 ints, 16 bytes, 7 bytes, then 21 arrays of 32 ints: 3 + 28 + 16 + 7
	 * + 2688 = 2742 bytes, all before the item list.
	 */
	public int ReadDlxFile(DataInputStream in) {
		try {
			recordFlag = in.readByte();
			dataVersion = in.readByte();
			ZipFlag = in.readByte();

			numBlock = readInt2(in);
			HeaderLength = readInt2(in);
			nRestOfLastBlock = readInt2(in);
			blocksize = readInt2(in);
			TotalItm = readInt2(in);
			HeaderCrc32 = readInt2(in);
			DataCrc32 = readInt2(in);

			in.readFully(md5LLC);
			in.readFully(idx);

			areadInt2(in, begin0);
			areadInt2(in, end0);
			areadInt2(in, extra0);

			areadInt2(in, begin1);
			areadInt2(in, end1);
			areadInt2(in, extra1);

			areadInt2(in, begin2);
			areadInt2(in, end2);
			areadInt2(in, extra2);

			areadInt2(in, begin3);
			areadInt2(in, end3);
			areadInt2(in, extra3);

			areadInt2(in, begin4);
			areadInt2(in, end4);
			areadInt2(in, extra4);

			areadInt2(in, begin5);
			areadInt2(in, end5);
			areadInt2(in, extra5);
			
			areadInt2(in, begin6);
			areadInt2(in, end6);
			areadInt2(in, extra6);
			

		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}

	/**
	 * Compares only the shorter of the two lengths, so an empty string or a matching prefix
	 * returns 0; the string is encoded with the platform default charset.
	 */
	int strcmp(String s1, byte[] s2) {
		byte[] s0 = s1.getBytes();
		int i, maxlen = s0.length > s2.length ? s2.length : s0.length;
		for (i = 0; i < maxlen; i++) {
			if (s0[i] != s2[i])
				return -1;
		}
		return 0;
	}

	public int LoadLIC(String dataFile, String AppModuleType) throws FileNotFoundException, UnsupportedEncodingException {
		// Reset before loading, so a failed load leaves this value rather than a name from an
		// earlier file.
		moduleTypeName = "/0";
		int iret = LoadFile(dataFile);
		if (iret != 0)
			return iret;

		// With a module name given, the file's ModuleType is compared only when all marker bytes
		// match; a mismatch returns -1, and if the markers do not match, Type stays as it was and
		// 0 is returned.
		if (AppModuleType.length() > 0) {
			moduleTypeName = AppModuleType;
			if (sigE == 'E' && sigX == 'X' && sigF == 'F' && sigZ == 'Z' && sigV == 'V' && dot == '.') {
				if (moduleTypeName.compareTo(new String(ModuleType, "US-ASCII").trim()) == 0)
					Type = AppModuleType;
				else
					return -1;
			}
		} else {
			if (sigE == 'E' && sigX == 'X' && sigF == 'F' && sigZ == 'Z' && sigV == 'V' && dot == '.') {
				moduleTypeName = new String(ModuleType, "US-ASCII").trim();
				Type = moduleTypeName;
			}
		}
		return iret;
	}

	public int LoadFile(String dataFile) throws FileNotFoundException {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(dataFile)));
			if (ReadDlxFile(in) != 0)
				return -1;

			// The item count sets the buffer size, e.g. 100 items need 1600 bytes; the trailer is
			// read only after them.
			int nByte = TotalItm * ITEM_SIZE;
			itmList = new byte[nByte];
			in.readFully(itmList);

			sigE = in.readByte();
			sigX = in.readByte();
			sigF = in.readByte();
			sigZ = in.readByte();
			ExtraLength = readInt2(in);
			DataCrc32_2 = readInt2(in);
			ExtraCrc32 = readInt2(in);
			CreateTime = readInt2(in);

			sigV = in.readByte();
			flag1 = in.readByte();
			dot = in.readByte();
			flag2 = in.readByte();
			flag3 = in.readByte();
			in.readFully(ModuleType);
			in.readFully(Resv);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}

		return 0;
	}
}
