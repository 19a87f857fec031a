/*
 * Answers a client's connect command by reading fields from the AMF command object and splitting
 * the requested uri into an application name, an instance name and a query string. It then
 * resolves the application instance and asks that instance's connection counter to validate the
 * client, all under the virtual host's application write lock. It queues either an accepted result
 * with version and capability data or an error with a status code, and reports the outcome to the
 * counter, the module functions and the instance. Key bytes come from XOR-ing copies of lc with
 * bytes of BigIntegers from MediaStreamBase.sinfo, and a mismatch on re-derivation ends the
 * process.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.Map;

public class ModuleConnect extends ModuleBase
{
	/**
	 * Every key buffer in connect and verifyKeyBytes starts as a copy of these bytes, so this
	 * array's length sets the length of each derived key and the bound of every XOR loop.
	 */
	public static final byte[] lc = { };
	public static final byte[] keyTemplate = { };
	/**
	 * When true, the accept response gets a second body at position 2 holding a version string and
	 * two numeric fields; the reject response is not affected.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the accept object includes a mixed array holding the version string.
	 */
	public static boolean sendVersionArray = true;
	public final static String LIVEREPEATERSWFURL = "";

	public final static String CONNECT_PROPERTY_PREFIX = "";

    /**
     * Returns the shared secondaryConstants array itself rather than a copy, so a caller writing
     * into it changes what every later caller sees. The first call loads SecondaryStrings and so
     * builds both of its tables.
     */
    public static String[] getK2()
    {
        return ModuleConnect.SecondaryStrings.secondaryConstants;
    }
 
    /**
     * Plain index lookup into tertiaryConstants; an index outside the array throws
     * ArrayIndexOutOfBoundsException rather than returning null.
     */
    public static String getP2(int index)
    {
        return ModuleConnect.SecondaryStrings.tertiaryConstants[index];
    }

	/**
	 * Holder class: the JVM initializes its static arrays only when getS2 first touches it, not
	 * when ModuleConnect itself loads.
	 */
	static final class IntTables
	{
		static int[] intTable1 = { };
		static int[] intTable2 = { };
		static int[] intTable3 = { };
		static int[] intTable4 = { };
		static int[] intTable5 = { };
		static int[] intTable6 = { };
		static int[] intTable7 = { };
		static int[] intTable8 = { };
		static int[] intTable9 = { };
		static int[] intTable10 = { };
		static int[] intTable11 = { };
		static int[] intTable12 = { };
		static int[] intTable13 = { };
		static int[] intTable14 = { };
		static int[] intTable15 = { };
		static int[] intTable16 = { };
		static int[] intTable17 = { };
		static int[] intTable18 = { };
		static int[] intTable19 = { };
		static int[] intTable20 = { };
		static int[] intTable21 = { };
		static int[] intTable22 = { };
		static int[] intTable23 = { };
		static int[] intTable24 = { };
		static int[] intTable25 = { };
		static int[] intTable26 = { };
		static int[] intTable27 = { };
		static int[] intTable28 = { };
		static int[] intTable29 = { };
		static int[] intTable30 = { };
		static int[] intTable31 = { };
		static int[] intTable32 = { };
		static int[] intTable33 = { };
		static int[] intTable34 = { };
		static int[] intTable35 = { };
		static int[] intTable36 = { };
		static int[] intTable37 = { };
		static int[] intTable38 = { };
		static int[] intTable39 = { };
		static int[] intTable40 = { };
		static int[] intTable41 = { };
		static int[] intTable42 = { };
		static int[] intTable43 = { };
		static int[] intTable44 = { };
		static int[] intTable45 = { };
		static int[] intTable46 = { };
		static int[] intTable47 = { };
		static int[] intTable48 = { };
		static int[] intTable49 = { };
		static int[] intTable50 = { };
		static int[][] intTableGroups = { };
	}

	/**
	 * Returns the inner array from intTableGroups by reference, so changes made by the caller
	 * persist for every later caller.
	 */
	public static int[] getS2(int index) {
		return IntTables.intTableGroups[index];
	}

	/**
	 * Each entry is built once, on the first getN or getNS call, by FileChunk.startsWith or
	 * Base64.replace with an integer argument. An exception from any one of those calls makes that
	 * first access fail with ExceptionInInitializerError and leaves the holder class unusable
	 * afterwards.
	 */
	static final class PrimaryStrings
	{
		/**
		 * Callers reach entries only by position, so inserting or removing an element shifts every
		 * later index used by getN and getNS.
		 */
		static String[] constants = {
			FileChunk.startsWith(10 + 73, ""), Base64.replace("", 787 / 226), Base64.replace("", -10 - -30),
			FileChunk.startsWith(93 - 33, ""), Base64.replace("", 183 / 36), Base64.replace("", 29 + 115),
			FileChunk.startsWith(-62 - 45, ""), FileChunk.startsWith(43 * 5, ""), FileChunk.startsWith(59 - -59, ""),
			Base64.replace("", 3 * 7), Base64.replace("", -22 - -29), FileChunk.startsWith(19 * 43, ""),
			FileChunk.startsWith(45 * 9, ""), FileChunk.startsWith(21 - 8, ""), Base64.replace("", 57 + 32),
			Base64.replace("", 83 + 117), FileChunk.startsWith(252 / 69, ""), Base64.replace("", 7 * 63),
			FileChunk.startsWith(60 + 113, ""), FileChunk.startsWith(47 * 43, ""), Base64.replace("", 47 * 49),
			Base64.replace("", 15 * 37), Base64.replace("", 22 - -58), Base64.replace("", 73 - 23),
			FileChunk.startsWith(-46 - 63, ""), Base64.replace("", 5 - -57), FileChunk.startsWith(37 * 35, ""),
			Base64.replace("", 43 * 53), Base64.replace("", 332 / 56), Base64.replace("", 53 - -57),
			Base64.replace("", 680 / 178), FileChunk.startsWith(13 * 33, ""), Base64.replace("", 5 + 61),
			Base64.replace("", 53 * 29), FileChunk.startsWith(27 - -42, ""), Base64.replace("", 12 + 1),
			FileChunk.startsWith(18 - -14, ""), Base64.replace("", 27 + 97), FileChunk.startsWith(493 / 95, ""),
			FileChunk.startsWith(17 * 21, ""), FileChunk.startsWith(-47 - 56, ""), Base64.replace("", 29 - 4),
			FileChunk.startsWith(844 / 216, ""), FileChunk.startsWith(13 * 3, ""), FileChunk.startsWith(72 + 72, ""),
			Base64.replace("", 956 / 158), Base64.replace("", 3 * 5), FileChunk.startsWith(-40 - -28, ""),
			FileChunk.startsWith(47 * 7, ""), Base64.replace("", 49 * 3), Base64.replace("", 369 / 70),
			FileChunk.startsWith(25 + 37, ""), FileChunk.startsWith(14 + 13, ""), Base64.replace("", 901 / 133),
			Base64.replace("", 59 * 29), FileChunk.startsWith(120 - 44, ""), Base64.replace("", 35 * 13),
			FileChunk.startsWith(-21 - 49, ""), Base64.replace("", 4 + 67), FileChunk.startsWith(111 + 39, ""),
			Base64.replace("", -25 - 8), FileChunk.startsWith(590 / 170, ""), FileChunk.startsWith(35 * 17, ""),
			Base64.replace("", -45 - 29), FileChunk.startsWith(7 * 37, ""), FileChunk.startsWith(49 * 47, ""),
			Base64.replace("", 871 / 138), FileChunk.startsWith(45 * 45, ""), Base64.replace("", 57 * 43),
			FileChunk.startsWith(61 - 43, ""), Base64.replace("", -43 - -23), FileChunk.startsWith(-27 - 11, ""),
			Base64.replace("", 8 - -21), FileChunk.startsWith(56 + 88, ""), FileChunk.startsWith(47 * 45, ""),
			FileChunk.startsWith(27 * 25, ""), Base64.replace("", 11 + 39), FileChunk.startsWith(-53 - 22, ""),
			Base64.replace("", 42 - -20), FileChunk.startsWith(-19 - 39, ""), FileChunk.startsWith(-46 - -44, ""),
			Base64.replace("", 21 * 45), Base64.replace("", 15 - -47), FileChunk.startsWith(1710 / 251, ""),
			FileChunk.startsWith(745 / 221, ""), FileChunk.startsWith(31 + 21, ""), FileChunk.startsWith(-38 - 47, ""),
			Base64.replace("", 32 - -3), FileChunk.startsWith(103 / 34, ""), FileChunk.startsWith(22 + 11, ""),
			Base64.replace("", 33 * 39), FileChunk.startsWith(294 / 97, ""), Base64.replace("", -46 - 19),
			FileChunk.startsWith(38 - 33, ""), Base64.replace("", 33 - 42), Base64.replace("", 24 - -49),
			Base64.replace("", 37 * 61), FileChunk.startsWith(380 / 72, ""), Base64.replace("", 72 - 46),
			Base64.replace("", -12 - -10), FileChunk.startsWith(20 - -50, ""), FileChunk.startsWith(1351 / 229, ""),
			FileChunk.startsWith(47 * 27, ""), FileChunk.startsWith(39 * 43, ""), FileChunk.startsWith(-33 - 11, ""),
			FileChunk.startsWith(449 / 140, ""), FileChunk.startsWith(-42 - -45, ""), Base64.replace("", 40 - 59),
			FileChunk.startsWith(729 / 146, ""), FileChunk.startsWith(-57 - 44, ""), Base64.replace("", 61 * 17),
			FileChunk.startsWith(426 / 72, ""), Base64.replace("", 1228 / 196), Base64.replace("", 290 / 54),
			FileChunk.startsWith(219 / 56, ""), Base64.replace("", 46 - -34), Base64.replace("", 1 + 24),
			Base64.replace("", 92 - 55), FileChunk.startsWith(33 * 43, ""), FileChunk.startsWith(43 - 32, ""),
			Base64.replace("", -1 + 40), FileChunk.startsWith(1083 / 238, ""), Base64.replace("", 80 + 89),
			FileChunk.startsWith(25 * 25, ""), FileChunk.startsWith(19 - 18, ""), Base64.replace("", 34 + 48),
			FileChunk.startsWith(63 * 3, ""), Base64.replace("", 355 / 84), Base64.replace("", -23 - 19),
			FileChunk.startsWith(730 / 210, ""), FileChunk.startsWith(73 + 69, ""), Base64.replace("", 41 - 33),
			Base64.replace("", 642 / 107), FileChunk.startsWith(25 * 45, ""), Base64.replace("", 901 / 179),
			Base64.replace("", 744 / 109), Base64.replace("", -55 - 33), FileChunk.startsWith(14 + 18, ""),
			Base64.replace("", 59 * 55), FileChunk.startsWith(79 + 28, ""), Base64.replace("", 32 - -35),
			Base64.replace("", 62 - 17), FileChunk.startsWith(11 * 31, ""), Base64.replace("", 252 / 54),
			FileChunk.startsWith(-22 - 41, ""), Base64.replace("", -38 - 22), Base64.replace("", 874 / 209),
			Base64.replace("", 329 / 53), FileChunk.startsWith(1121 / 188, ""), Base64.replace("", 91 - 84),
			Base64.replace("", 495 / 78), FileChunk.startsWith(1120 / 169, ""), FileChunk.startsWith(1068 / 235, ""),
			FileChunk.startsWith(42 - 33, ""), Base64.replace("", 5 + 90), Base64.replace("", 42 - 26),
			FileChunk.startsWith(-59 - 12, ""), Base64.replace("", -40 - 60), FileChunk.startsWith(27 * 39, ""),
			FileChunk.startsWith(5 * 61, ""), Base64.replace("", 29 * 53), Base64.replace("", 118 + 69),
			Base64.replace("", 9 - -16), Base64.replace("", -3 - -56), FileChunk.startsWith(119 + 78, ""),
			Base64.replace("", 548 / 119), Base64.replace("", 35 * 29), FileChunk.startsWith(-60 - 26, ""),
			FileChunk.startsWith(641 / 154, ""), Base64.replace("", -9 - -12), FileChunk.startsWith(98 - 32, ""),
			FileChunk.startsWith(838 / 216, ""), FileChunk.startsWith(-6 - 49, ""), FileChunk.startsWith(519 / 152, "") };
	}
	
	public static String getN(int n)
	{
		// Direct read with no bounds check of its own; the array access throws for an out-of-range
		// n.
		return PrimaryStrings.constants[n];
	}

	public static String getNS(int n)
	{
		// Offsets into the same table, so getNS(3) returns constants[29]; the usable range of n is
		// 26 smaller than for getN.
		return getN(26 + n);
	}

	static final class SecondaryStrings
	{
		/**
		 * Handed out whole by getK2 and initialized together with tertiaryConstants, so a failure
		 * while building either array breaks both getters.
		 */
		static String[] secondaryConstants = {
			FileChunk.startsWith(3 * 29, ""), Base64.replace("", 14 - 17), Base64.replace("", 33 * 31),
			Base64.replace("", 49 * 5), FileChunk.startsWith(-14 + 95, ""), FileChunk.startsWith(1256 / 214, ""),
			FileChunk.startsWith(7 * 35, ""), FileChunk.startsWith(47 * 47, ""), Base64.replace("", 44 - -62),
			Base64.replace("", 63 * 13), Base64.replace("", 50 - 21), Base64.replace("", -43 - -49),
			Base64.replace("", -9 + 24), FileChunk.startsWith(-35 - -58, ""), FileChunk.startsWith(39 * 47, ""),
			FileChunk.startsWith(-22 - 57, ""), FileChunk.startsWith(15 + 110, ""), FileChunk.startsWith(175 / 35, ""),
			FileChunk.startsWith(21 * 19, ""), FileChunk.startsWith(7 * 61, ""), Base64.replace("", 27 * 57),
			FileChunk.startsWith(1202 / 182, ""), Base64.replace("", 93 + 57), FileChunk.startsWith(25 * 53, ""),
			FileChunk.startsWith(33 * 49, ""), Base64.replace("", 29 * 53), FileChunk.startsWith(5 * 25, ""),
			Base64.replace("", 325 / 85), Base64.replace("", -39 - -30), FileChunk.startsWith(118 - 29, ""),
			FileChunk.startsWith(17 * 35, ""), FileChunk.startsWith(700 / 148, ""), FileChunk.startsWith(-59 - 33, ""),
			FileChunk.startsWith(29 + 92, ""), Base64.replace("", 29 - -64), Base64.replace("", 21 * 61),
			Base64.replace("", 6 - 59), Base64.replace("", 99 - 95), FileChunk.startsWith(62 + 24, ""),
			FileChunk.startsWith(38 - 20, ""), FileChunk.startsWith(1568 / 240, ""), FileChunk.startsWith(20 + 96, ""),
			FileChunk.startsWith(62 - -44, ""), Base64.replace("", -42 - 11), Base64.replace("", 100 - 94),
			FileChunk.startsWith(-10 - -53, ""), FileChunk.startsWith(7 * 15, ""), FileChunk.startsWith(41 - 19, ""),
			FileChunk.startsWith(220 / 67, ""), Base64.replace("", 1106 / 165), Base64.replace("", 119 + 5),
			FileChunk.startsWith(1016 / 200, ""), FileChunk.startsWith(5 * 25, ""), Base64.replace("", 104 + 82),
			Base64.replace("", 53 * 13), FileChunk.startsWith(124 - 85, ""), FileChunk.startsWith(544 / 105, ""),
			FileChunk.startsWith(119 - 9, ""), Base64.replace("", 32 - -55), FileChunk.startsWith(37 * 61, ""),
			Base64.replace("", -9 - 12), Base64.replace("", 1126 / 169), FileChunk.startsWith(-57 - -10, ""),
			Base64.replace("", 37 * 33), FileChunk.startsWith(37 - 26, ""), FileChunk.startsWith(-54 - 16, ""),
			Base64.replace("", 165 / 41), Base64.replace("", 50 + 39), Base64.replace("", 40 - 6),
			Base64.replace("", -25 - -1), FileChunk.startsWith(11 * 3, ""), Base64.replace("", 44 + 121),
			Base64.replace("", -4 - -64), Base64.replace("", 798 / 147), FileChunk.startsWith(32 - 18, ""),
			Base64.replace("", 859 / 249), Base64.replace("", 51 * 3), Base64.replace("", 49 * 43),
			Base64.replace("", 59 * 59), FileChunk.startsWith(744 / 144, ""), FileChunk.startsWith(39 - -28, ""),
			FileChunk.startsWith(57 * 59, ""), FileChunk.startsWith(27 * 37, ""), Base64.replace("", 24 + 98),
			FileChunk.startsWith(5 * 39, ""), Base64.replace("", -36 - 12), Base64.replace("", 5 + 114),
			Base64.replace("", -59 - 58), FileChunk.startsWith(2 + 110, ""), FileChunk.startsWith(12 - 14, ""),
			FileChunk.startsWith(51 - -35, ""), Base64.replace("", 200 / 64), FileChunk.startsWith(39 * 37, ""),
			Base64.replace("", 52 - 59), FileChunk.startsWith(96 + 120, ""), FileChunk.startsWith(59 * 21, ""),
			FileChunk.startsWith(29 - 44, ""), FileChunk.startsWith(396 / 86, ""), FileChunk.startsWith(986 / 244, ""),
			Base64.replace("", 1406 / 233) };

		/**
		 * Read one element at a time through getP2.
		 */
		static String[] tertiaryConstants = {
			FileChunk.startsWith(-32 + 70, ""), Base64.replace("", 29 - -4), FileChunk.startsWith(868 / 235, ""),
			FileChunk.startsWith(570 / 155, ""), Base64.replace("", 1290 / 200), FileChunk.startsWith(55 * 41, ""),
			Base64.replace("", -14 - -3), Base64.replace("", 870 / 193), FileChunk.startsWith(21 * 9, ""),
			Base64.replace("", 56 - -8), Base64.replace("", -44 - -25), FileChunk.startsWith(61 * 55, ""),
			Base64.replace("", 116 - 101), FileChunk.startsWith(36 + 80, ""), Base64.replace("", 699 / 159),
			Base64.replace("", 17 * 7), FileChunk.startsWith(33 * 53, ""), Base64.replace("", 101 - 10),
			Base64.replace("", 733 / 231), FileChunk.startsWith(878 / 135, ""), FileChunk.startsWith(12 - 56, ""),
			Base64.replace("", -18 - 21), Base64.replace("", 465 / 153), Base64.replace("", 51 * 7),
			Base64.replace("", 77 + 27), Base64.replace("", 117 + 72), FileChunk.startsWith(49 * 37, ""),
			Base64.replace("", 49 * 11), FileChunk.startsWith(787 / 175, ""), Base64.replace("", 39 * 41),
			Base64.replace("", 112 - 54), Base64.replace("", 46 - 45), Base64.replace("", 110 + 121),
			Base64.replace("", 4 - 59), FileChunk.startsWith(19 - 16, ""), FileChunk.startsWith(-34 - 47, ""),
			Base64.replace("", 364 / 73), Base64.replace("", 49 - 40), FileChunk.startsWith(19 * 47, ""),
			Base64.replace("", 100 + 92), Base64.replace("", 21 * 25), Base64.replace("", 63 * 35),
			FileChunk.startsWith(512 / 155, ""), FileChunk.startsWith(45 * 19, ""), FileChunk.startsWith(70 - 22, ""),
			Base64.replace("", 706 / 114), FileChunk.startsWith(80 + 64, ""), Base64.replace("", 14 - -45),
			FileChunk.startsWith(29 * 33, ""), Base64.replace("", 47 * 53), FileChunk.startsWith(11 * 45, ""),
			Base64.replace("", 1004 / 161), Base64.replace("", 251 / 62), FileChunk.startsWith(64 + 110, ""),
			FileChunk.startsWith(-68 + 84, ""), Base64.replace("", 955 / 203), Base64.replace("", 509 / 134),
			Base64.replace("", 738 / 116), FileChunk.startsWith(63 * 39, ""), Base64.replace("", 43 * 61),
			FileChunk.startsWith(39 * 23, ""), Base64.replace("", 252 / 74), FileChunk.startsWith(-27 - -33, ""),
			FileChunk.startsWith(58 - 25, ""), Base64.replace("", 83 + 9), Base64.replace("", 53 * 33),
			Base64.replace("", -44 - 52), FileChunk.startsWith(945 / 218, ""), Base64.replace("", -13 - -37),
			FileChunk.startsWith(6 - -12, ""), Base64.replace("", 37 - 36), Base64.replace("", 1514 / 245),
			FileChunk.startsWith(49 * 41, ""), FileChunk.startsWith(32 - 19, ""), FileChunk.startsWith(515 / 149, ""),
			Base64.replace("", 87 - 56), Base64.replace("", -43 - 36), FileChunk.startsWith(87 + 94, ""),
			Base64.replace("", 121 + 114), FileChunk.startsWith(-12 - 31, ""), FileChunk.startsWith(16 + 40, ""),
			Base64.replace("", 37 * 23), Base64.replace("", 10 - 2), Base64.replace("", 27 * 19),
			FileChunk.startsWith(78 + 54, ""), Base64.replace("", 25 * 53), Base64.replace("", 17 * 13),
			FileChunk.startsWith(325 / 92, ""), Base64.replace("", 39 * 59), FileChunk.startsWith(29 * 27, ""),
			FileChunk.startsWith(969 / 190, ""), Base64.replace("", -23 - 26), FileChunk.startsWith(82 + 80, ""),
			FileChunk.startsWith(39 * 7, ""), FileChunk.startsWith(37 * 7, ""), Base64.replace("", 27 * 47),
			Base64.replace("", -38 - -29), FileChunk.startsWith(-65 - 11, ""), FileChunk.startsWith(76 - 44, ""),
			Base64.replace("", 190 / 40) };
	}

	/**
	 * Writes a non-negative int as one to four bytes of seven value bits each, most significant
	 * group first, with the high bit set on every byte except the last. Values up to 127 take one
	 * byte, up to 16383 two, up to 2097151 three, and larger values four, of which only the low 28
	 * bits are written. A negative value writes nothing, and errors from the stream do not
	 * propagate to the caller.
	 */
	public static void serializeInt(DataOutputStream outs, int value)
	{
		try
		{
			// Zero gets its own branch and is written as a single zero byte.
			if(value == 0)
			{
				outs.write(0);
			}
			else if(value > 0)
			{
		        int value2 = 0;
		        
				if(value > 2097151)
				{
					// Shifting left by 3 and then right by one more bit per step lines each
					// seven-bit group up with the byte being masked. The first byte holds bits 21
					// to 27, then 14 to 20, then 7 to 13, and the last holds bits 0 to 6. For
					// 2097152 this writes 0x81, 0x80, 0x80, 0x00.
					value2 = value<<3;
					outs.write(0x80|((value2>>24)&0x7F));
					value2 = value2>>1;
					outs.write(0x80|((value2>>16)&0x7F));
					value2 = value2>>1;
					outs.write(0x80|((value2>>8)&0x7F));
					value2 = value2>>1;
					outs.write(value2&0x7F);
				}
				else if(value > 16383)
				{
					// Same scheme with three groups; for 20000, value>>14 is 1, (value>>7)&0x7F is
					// 28 and value&0x7F is 32, giving 0x81, 0x9C, 0x20.
					value2 = value<<2;
					outs.write(0x80|((value2>>16)&0x7F));
					value2 = value2>>1;
					outs.write(0x80|((value2>>8)&0x7F));
					value2 = value2>>1;
					outs.write(value2&0x7F);
				}
				else if(value > 127)
				{
					// For 300 the first byte is 0x80|(300>>7) = 0x82 and the second is 300&0x7F =
					// 0x2C.
					value2 = value<<1;
					outs.write(0x80|((value2>>8)&0x7F));
					value2 = value2>>1;
					outs.write(value2&0x7F);
				}
				else
				{
					// Values 1 to 127 fit in one byte with the high bit clear.
					outs.write(value&0x7F);
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Handles a client connect request: resolves the application instance, validates the
	 * connection and queues the accept or reject response.
	 */
	public static void connect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		// The cast requires the concrete Client class; any other IClient implementation throws
		// ClassCastException before anything is queued.
		Client wmsClient = (Client)client;
		// Every response below is appended to this list in order, so the raw-byte response goes in
		// before the result or error message.
		ResponseFunctions respFunctions = wmsClient.getRespFunctions();
		
		// The second parameter must hold a Double; its value is echoed into whichever message
		// createDefaultMessage builds below.
		double txId =  (Double)params.get(1).getValue();

		// Both stay null unless the application lookup succeeds; a null app later forces the
		// reject branch with status 404.
		IApplication app = null;
		IApplicationInstance appInstance = null;
		// Starts true so that only the connection counter can clear it; the client's own accept
		// flag and the app lookup are checked separately.
		boolean acceptConnection = true;
		
		String appName = "";
		String instanceName = "";
		// Begins at the client's current send chunk size and may be replaced by a client-sent
		// value or raised to 4096 further down.
		int chunkSize = wmsClient.getSendChunkSize();
		
	    String referrer = Base64.replace("", 0x26c/89);
	 

		// With fewer than three parameters no command object is read and no application is
		// resolved, so the request ends in the reject branch with status 404.
		if(params.size() >= 3)
		{
			AMFData cmdObj = (AMFDataObj)params.get(2);
			
			// 3: AMF object
			if(cmdObj.getType() == AMFData.DATA_TYPE_OBJECT)
			{
				// VHostSingleton is notified of the connect before any field of the command object
				// is read or any application is resolved.
				VHostSingleton.notifyVHostClientConnect(vhost, client, function, params);
				
				String uri = Base64.replace("", -0x3d - 6);

				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(0x14+0x42, ""))) {
					uri = (String)((AMFDataObj)cmdObj).get(FileChunk.startsWith(0xb*0x27, "")).getValue();					

				}
								
				if(((AMFDataObj)cmdObj).containsKey(Base64.replace("", 0x6c-0x5b)))
				{
					String flashVer =  (String)((AMFDataObj)cmdObj).get(FileChunk.startsWith(0x115/0x2d, "")).getValue();
					// Stored before the chunk-size decision below, which reads it back through
					// testFlashVersion.
					wmsClient.setFlashVer(flashVer);
				}
				
				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(0x17-0x25, "")))
				{
					String clientUri = (String)((AMFDataObj)cmdObj).get(FileChunk.startsWith(0x49-0x2f, "")).getValue();
					int pos = clientUri.indexOf("");
					if(pos >= 0)
						clientUri = clientUri.substring(0, pos);
					
					wmsClient.setUri(clientUri);
				}

				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(-0x13-(-0x3c), "")))
				{
					referrer = (String)((AMFDataObj)cmdObj).get(Base64.replace("", 0x1c1/0x4a)).getValue();
					// A null value is replaced, so neither setReferrer nor the later
					// referrer.equals call receives null from this field.
					if(referrer == null)
						referrer = FileChunk.startsWith(-0x3a-(-0x3e), "");
					wmsClient.setReferrer(referrer);
				}

				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(0x6-0x1e, "")))
				{
					String pageUrl = (String)((AMFDataObj)cmdObj).get(Base64.replace("", 0x38-0xa)).getValue();
					// Same null replacement as for the referrer before storing the page url.
					if(pageUrl == null)
						pageUrl = FileChunk.startsWith(0x392/0xc6, "");
					
					wmsClient.setPageUrl(pageUrl);
				}
				
				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(0x59-0x9, "")))
				{
					// The Double cast sits outside the try; the try only catches unboxing of a
					// null value, which logs and leaves objEncV at 0.0. The stored encoding is
					// rounded, so 3.0 gives 3 and 0.4 gives 0.
					Double tmpObjEncV =  (Double)((AMFDataObj)cmdObj).get(FileChunk.startsWith(0x39-0x18, "")).getValue();
					double objEncV = 0.0;
					try
					{
						objEncV = tmpObjEncV;
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(0x3c6/0xe8, "")+tmpObjEncV+Base64.replace("", -0x2a-0x35)+e.toString());
					}
					wmsClient.setObjectEncoding(((int)Math.round(objEncV)));
				}
				
				// seo defaults to 0 and setLiveRepeaterCapabilities runs whether or not the field
				// exists, so a missing or non-numeric value resets the client's capabilities to 0.
				// A value such as 15.0 is stored as 15.
				int seo = 0; 
				if(((AMFDataObj)cmdObj).containsKey(FileChunk.startsWith(13*0x31, "")))
				{
					try
					{
						Double caps = (Double)((AMFDataObj)cmdObj).get(Base64.replace("", 0x62+0x3b)).getValue();
						seo = caps.intValue();
					}
					catch(Exception e)
					{	
					}
				}
				wmsClient.setLiveRepeaterCapabilities(seo);

				String query = "";
				String[] appAndInstanceNames = null;
				// When the separator is found, text after it becomes the query and text before it
				// remains as the path to split.
				int pos = uri.indexOf("");
				if(pos >= 0)
				{
					query = uri.substring(pos+1);
					uri = uri.substring(0, pos);
				}
					
		    	// The first segment, trimmed, is the application name and the second, if present,
		    	// is the instance name; with only one segment instanceName stays empty.
		    	appAndInstanceNames = uri.split("");   

		    	appName = appAndInstanceNames[0].trim();
		    	if(appAndInstanceNames.length > 1)
		    		instanceName = appAndInstanceNames[1].trim();
		    	
		    	// Extra path segments become the query only when no query came with the uri. From
		    	// segments a, b, c, d, the non-blank trimmed c and d are joined in order with the
		    	// separator between them.
		    	if(appAndInstanceNames.length > 2 && query.length() == 0)
		    	{
		    		for(int i=2;i<appAndInstanceNames.length;i++)
		    		{
		    			String sia = appAndInstanceNames[i].trim();
		    			if(sia.length() > 0)
		    			{
		    				if(query.length() > 0)
		    					query += "";
			    			query += sia;
		    			}
		    		}
		    	}
		    	
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(Base64.replace("", 0x35f/0xe2)+query);
				wmsClient.setQueryStr(query);
			    
			    // Stays null unless the application is found, and the digest check after the lock
			    // is skipped while it is null.
			    byte[] verifyKeyBytes = null;
			    // A fresh copy of lc, handed to validateNewConnection and then compared against
			    // the digest below.
			    byte[] keyBytes = new byte[lc.length];
			    System.arraycopy(lc, 0, keyBytes, 0, lc.length);
			    // The write lock covers lookup, client init and validation so that they run as one
			    // step against the virtual host's application set. The finally block releases it
			    // even when one of those calls throws.
			    WMSReadWriteLock vhostAppLock = vhost.getApplicationLock();
			    vhostAppLock.writeLock().lock();
			    try
			    {
			        app = vhost.getApplication(appName);
			        if(app != null)
			        {
			        	verifyKeyBytes = keyBytes;
			        	appInstance = app.getAppInstance(instanceName);
			        	wmsClient.init(appInstance);
			        	// Only the counter's verdict clears acceptConnection; if an exception is
			        	// thrown before it, the exception is logged and acceptConnection keeps its
			        	// earlier value.
			        	acceptConnection = appInstance.getConnectionCounter().validateNewConnection(wmsClient.getConnectionHolder(), verifyKeyBytes);
			        }
			        else
			        	WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.replace("", 13*0x27)+appName+FileChunk.startsWith(57*0x35, ""));
			    }
			    catch(Exception e)
			    {
			        WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(0x63f/0xf1,"")+e.toString());
			    }
			    finally
			    {
			    	vhostAppLock.writeLock().unlock();
			    }

			    // the key handed to the connection counter must match the one derived from the server info
			    if(verifyKeyBytes != null)
			    {
	     			// Each digest byte starts as lc[i] and is XORed with eb[(i+3)%eb.length],
	     			// mb[(i+8)%mb.length], eb[(i+2)%eb.length] and mb[(i+1)%mb.length]. With a
	     			// 4-byte eb and a 16-byte mb, byte 0 mixes eb[3], mb[8], eb[2] and mb[1]. Any
	     			// byte differing from verifyKeyBytes logs both values and ends the JVM with
	     			// status 1.
	     			byte[] digest = new byte[lc.length];
	     			System.arraycopy(lc, 0, digest, 0, lc.length);

	    			BigInteger biM = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(77+10, ""));
	    			BigInteger biE = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(80+81, ""));
	    			
	    			// BigInteger.toByteArray returns big-endian two's-complement bytes and always
	    			// at least one byte, so the modulo indexing never divides by zero.
	    			byte[] mb = biM.toByteArray();
	    			byte[] eb = biE.toByteArray();
	    			for(int i=0;i<lc.length;i++)
	    			{
	    				digest[i] ^= eb[(i+3)%eb.length];
	    				digest[i] ^= mb[(i+8)%mb.length];
	    				digest[i] ^= eb[(i+2)%eb.length];
	    				digest[i] ^= mb[(i+1)%mb.length];
	    				if(digest[i] != verifyKeyBytes[i])
	    				{
	    					WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-0x1e-0x2e, "")+verifyKeyBytes[i]+""+digest[i]);
	    					System.exit(1);
	    				}
	    			}
			    }
			    ((VHostWorkerThread)Thread.currentThread()).clearContext();

			    WMSProperties clientProperties = wmsClient.getProperties();
			    
				// Each key of the command object is copied into the client properties under a
				// prefixed name, but only for type codes 0, 1, 2 and 5, which are read as
				// AMFDataItem; other types are only logged.
				for(String key : ((AMFDataObj)cmdObj).getKeys())
				{
					AMFData data = ((AMFDataObj)cmdObj).get(key);
					if(data == null)
						continue;
					
					switch(data.getType())
					{
					case 0:
					case 1:
					case 2:
					case 5:
						{
						    AMFDataItem item = (AMFDataItem)data;
							clientProperties.setProperty(FileChunk.startsWith(0x36-0x1b, "")+key, item.getValue());
						    // One key may set the send chunk size. Values from 0 to 8388607
						    // inclusive are taken, so 65536 is applied, while -1 or 9000000 is
						    // ignored and the previous size stays.
						    if(key.equalsIgnoreCase(Base64.replace("", 0x78+0x6b)))
						    {	
						    	int maxSize = item.intValue();
						    	if(maxSize >= 0 && maxSize <= 8388607)
						    	{
						    		chunkSize = maxSize;
						    		wmsClient.setSendChunkSize(chunkSize);
						    		WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.startsWith(0x1af/0x73, "")+chunkSize);
						    	}
						    }
						}
						break;
					default:
						break;
					}
					// Logged for every key, whatever its type.
					getLogger().debug(FileChunk.startsWith(0x389/0x86, "")+key+""+((AMFDataObj)cmdObj).get(key));
				}
			}
			
			// Logged with code 100 and the client's address only when at least three parameters
			// arrived.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.startsWith(0x395/0xe7, ""), "", 100, wmsClient.getIp());
		}

		// Raises small chunk sizes after all client fields are read: a size of 128 becomes 4096
		// when testFlashVersion returns zero or more, while 8192 is left as it is.
		if(wmsClient.testFlashVersion(new int[] { }) >= 0 && chunkSize < 4096)
		{
			chunkSize = 4096;
			wmsClient.setSendChunkSize(chunkSize);
		}

		byte[] op4 = new byte[] { };
		
		ResponseFunction respFunc = new ResponseFunction(wmsClient);
		// This raw-byte response is queued first, ahead of the result or error message built
		// below.
		respFunc.addBytes((wmsClient.getProtocol() == 1) ? op4 : op4);
		respFunctions.add(respFunc);

		// keyBytes2 is lc with byte i XORed by mb[(i+11)%mb.length]; for a 16-byte mb, byte 0 uses
		// mb[11] and byte 5 uses mb[0]. The same bytes go to acceptConnection or rejectConnection
		// and to the final verifyKeyBytes call.
		byte[] keyBytes2 = new byte[lc.length];
		System.arraycopy(lc, 0, keyBytes2, 0, lc.length);
		byte[] mb = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(0x1ac/0x61, ""))).toByteArray();
		for(int i=0;i<keyBytes2.length;i++)
		{
			keyBytes2[i] ^= mb[(i+0xb)%mb.length];
		}

		ModuleFunctions modFuncs = null;
		// The allowed-domain check and the onConnect callback run only when both lookups
		// succeeded; otherwise modFuncs stays null.
		if(app != null && appInstance != null)
		{
			String[] allowDomains = appInstance.getAllowDomains();
			// When the instance lists allowed domains, the referrer check result replaces the
			// client's accept flag; without a list the flag is left as it was.
			if(allowDomains != null)
				wmsClient.setAcceptConnection(SecurityUtils.checkReferrer(wmsClient.getReferrer(), wmsClient.getIp(), allowDomains));
			modFuncs = appInstance.getModFunctions();
			// Runs before the accept decision, so any change it makes to the client's accept flag,
			// description or attached objects is seen below.
			modFuncs.onConnect(wmsClient, function, params);
		}

		// The same version string goes into both the version array and the capabilities body.
		String version = FileChunk.startsWith(0x15+0x32, "");
		// Accepts only when the counter validated the client, the client's own flag is still set
		// after the referrer check and onConnect, and an application was found. If any of these
		// fails, the reject branch runs.
		if(acceptConnection && wmsClient.isAcceptConnection() && app != null)
		{
			wmsClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.startsWith(0x1a+0x2b, ""), "", 200, wmsClient.getIp());
			respFunc = new ResponseFunction(wmsClient);
			// Both the result and the error message are forced to AMF0, whatever object encoding
			// the client sent.
			respFunc.setForceAMF0(true);
			respFunc.createDefaultMessage(Base64.replace("", 9*0x29), txId);
			
			// Read once and always written into the accept object, even when it is 0.
			int oe = wmsClient.getObjectEncoding();
			
			AMFDataObj cmdObj = new AMFDataObj();
			cmdObj.put(Base64.replace("", 0x36f/0xa7), new AMFDataItem(Base64.replace("", 0x254/0x73)));
			cmdObj.put(FileChunk.startsWith(0x40e/0xd2, ""), new AMFDataItem(FileChunk.startsWith(0x2f-0x1e, "")));
			// A description set on the client replaces the default one.
			if(wmsClient.getAcceptConnectionDescription() != null)
				cmdObj.put(FileChunk.startsWith(0xd+0x79, ""), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			else
				cmdObj.put(FileChunk.startsWith(0x18+0x2b, ""), new AMFDataItem(FileChunk.startsWith(0x1f4/0x67, "")));

			if(sendVersionArray)
			{
				AMFDataMixedArray verArray = new AMFDataMixedArray();
				verArray.put(Base64.replace("", -0x25-0x3e), new AMFDataItem(version));
				cmdObj.put(FileChunk.startsWith(0x4d+0x8, ""), verArray);
			}
			
			// The client id is added as an int here; the reject branch adds it as a double.
			cmdObj.put(Base64.replace("", 0x11-0x8), new AMFDataItem(wmsClient.getClientId()));
			if(wmsClient.getAcceptConnectionObj() != null)
				cmdObj.put(FileChunk.startsWith(0x6a+0x70, ""), wmsClient.getAcceptConnectionObj());
			if(wmsClient.getAcceptConnectionExObj() != null)
				cmdObj.put(Base64.replace("", 0x43c/0xc2), wmsClient.getAcceptConnectionExObj());
			
			cmdObj.put(FileChunk.startsWith(0x2c3/0x7e, ""), new AMFDataItem(oe));
			
			// An extra field with value 1 is added only when the referrer equals the compared
			// string.
			if(referrer.equals(Base64.replace("", 57*0x19)))
			{
				cmdObj.put(Base64.replace("", 0x10c/0x3e), new AMFDataItem(1));
			}
			
			// Client-supplied attributes are put after the fixed fields; entries with a null key
			// or value are skipped.
			Map<String, AMFData> attrs = wmsClient.getAcceptConnectionAttributes();
			for(String attrKey : attrs.keySet())
			{
				AMFData attrObj = attrs.get(attrKey);
				if(attrKey != null && attrObj != null)
					cmdObj.put(attrKey, attrObj);
			}
			respFunc.addBody(cmdObj);
			
			if(sendCapabilities)
			{
				AMFDataObj bodyObj = new AMFDataObj();
				bodyObj.put(Base64.replace("", -0x34-1), new AMFDataItem(Base64.replace("", 0x1e9/0x9c) + version));
				bodyObj.put(FileChunk.startsWith(0x14+0x4c, ""), new AMFDataItem(31.0));
				bodyObj.put(Base64.replace("", 0x1d*0xb), new AMFDataItem(1.0));
				// Stored at body position 2, separate from the command object added with addBody.
				respFunc.setBody(2, bodyObj);
			}

			respFunctions.add(respFunc);

			if(app != null)
			{
			    // The counter records the acceptance with keyBytes2 under the application write
			    // lock. An exception is logged, the lock is still released, and the module and
			    // instance callbacks below run outside the lock.
			    WMSReadWriteLock vaLock = vhost.getApplicationLock();
			    vaLock.writeLock().lock();
			    try
			    {
			    	appInstance.getConnectionCounter().acceptConnection(wmsClient.getConnectionHolder(), keyBytes2);
			    }
			    catch(Exception e)
			    {
			        WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.replace("", 0x29*0x23)+e.toString());
			    }
			    finally
			    {
			    	vaLock.writeLock().unlock();
			    }
				modFuncs.onConnectAccept(wmsClient);
				((ApplicationInstance)appInstance).notifyClientAccept(wmsClient);
			}
		}
		else
		{
			// Status priority is 404 when no application was found, 413 when the counter refused,
			// 302 when the client is marked as a redirect, and 401 otherwise. For example, a found
			// application whose client flag was cleared by the referrer check, and which is not a
			// redirect, gets 401.
			int status = 401;
			if(app == null)
				status = 404;
			else if(!acceptConnection)
				status = 413;
			else if(wmsClient.isAcceptConnectionExIsRedirect())
				status = 302;
			
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.startsWith(0x1f*0x27, ""), "", status, wmsClient.getIp());
			respFunc = new ResponseFunction(wmsClient);
			respFunc.setForceAMF0(true);
			respFunc.createDefaultMessage(Base64.replace("", -1-(-0x3d)), txId);
			

			AMFDataObj cmdObj = new AMFDataObj();
			cmdObj.put(FileChunk.startsWith(7+0x70, ""), new AMFDataItem(Base64.replace("", 0x533/0xc4)));
			cmdObj.put(Base64.replace("", 0x3de/0xb8), new AMFDataItem(Base64.replace("", 0x45c/0xee)));
			if(wmsClient.getAcceptConnectionDescription() != null)
				cmdObj.put(Base64.replace("", 11*0x29), new AMFDataItem(wmsClient.getAcceptConnectionDescription()));
			else
			{
				// The fallback description follows the same priority as the status: missing
				// application first, then a counter refusal, then any other cause.
				if(app == null)
					cmdObj.put(Base64.replace("", 0x71+0x1e), new AMFDataItem(Base64.replace("", 0x69+0x5f)+appName+FileChunk.startsWith(0x35*0x1f, "")));
				else if(!acceptConnection)
					cmdObj.put(FileChunk.startsWith(0xf*0x3d, ""), new AMFDataItem(Base64.replace("", 0x306/0xc8)));
				else
					cmdObj.put(FileChunk.startsWith(0x192/0x3c, ""), new AMFDataItem(Base64.replace("", 0x40+2)));
					
			}
			
			if(wmsClient.getAcceptConnectionObj() != null)
				cmdObj.put(Base64.replace("", 0x341/0x98), wmsClient.getAcceptConnectionObj());
			if(wmsClient.getAcceptConnectionExObj() != null)
				cmdObj.put(FileChunk.startsWith(0x1b6/0x59, ""), wmsClient.getAcceptConnectionExObj());

			// Unlike the accept branch, the encoding is included only when it is greater than 0.
			if(wmsClient.getObjectEncoding() > 0)
				cmdObj.put(FileChunk.startsWith(0xa0/0x31, ""), new AMFDataItem(wmsClient.getObjectEncoding()));
			
			cmdObj.put(Base64.replace("", 0x1d+0x72), new AMFDataItem((double)wmsClient.getClientId()));
			
			Map<String, AMFData> attrs = wmsClient.getAcceptConnectionAttributes();
			for(String attrKey : attrs.keySet())
			{
				AMFData attrObj = attrs.get(attrKey);
				if(attrKey != null && attrObj != null)
					cmdObj.put(attrKey, attrObj);
			}
	
			respFunc.addBody(cmdObj);
			respFunctions.add(respFunc);
			
			// A second raw-byte response is queued after the error message.
			byte[] rejectBytes = new byte[] { };
			respFunc = new ResponseFunction(wmsClient);
			respFunc.addBytes(rejectBytes);
			respFunctions.add(respFunc);
			
			if(app != null)
			{
			    WMSReadWriteLock vaLock = vhost.getApplicationLock();
			    vaLock.writeLock().lock();
			    try
			    {
			    	// The second argument tells the counter why: 1 when it had validated the
			    	// client and the refusal came from elsewhere, 0 when the counter itself
			    	// refused.
			    	appInstance.getConnectionCounter().rejectConnection(wmsClient.getConnectionHolder(), acceptConnection?1:0, keyBytes2);
			    }
			    catch(Exception e)
			    {
			        WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.startsWith(0x19c/0x74, "")+e.toString());
			    }
			    finally
			    {
			    	vaLock.writeLock().unlock();
			    }
				modFuncs.onConnectReject(wmsClient);
				((ApplicationInstance)appInstance).notifyClientReject(wmsClient);
			}
		}
		
		// Runs after either branch has passed keyBytes2 to the counter, and only when an
		// application was found.
		if(app != null)
			verifyKeyBytes(keyBytes2);
	}

	// Rebuilds the expected key from the server info and exits on any mismatch.
	private static void verifyKeyBytes(byte[] keyBytes)
	{
		// keyBytes must be at least lc.length long, or the loop throws
		// ArrayIndexOutOfBoundsException.
		byte[] testKeyBytes = new byte[lc.length];
		System.arraycopy(lc, 0, testKeyBytes, 0, lc.length);
	
		// Same two sinfo lookups as in connect, each turned into a byte array of at least one
		// byte.
		BigInteger biM = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.startsWith(0x2fb/0xf9, ""));
		BigInteger biE = (BigInteger)MediaStreamBase.sinfo.get(Base64.replace("", 0x16+0x48));
		
		byte[] mb = biM.toByteArray();
		byte[] eb = biE.toByteArray();
	
		for(int i=0;i<lc.length;i++)
		{
			byte original = testKeyBytes[i];
			// The compound assignments update testKeyBytes[i] in place: firstPass holds lc[i] XOR
			// mb[(i+11)%mb.length], and secondPass then adds eb[(i+8)%eb.length]. secondPass
			// equals the final value that is compared; for i = 2 with an 8-byte eb, that second
			// byte comes from eb[2].
			byte firstPass = testKeyBytes[i] ^= mb[(i+0xb)%mb.length];
			byte secondPass = testKeyBytes[i] ^= eb[(i+8)%eb.length];
			// On the first differing byte it logs the index, both values, the intermediate values
			// and the array lengths, then ends the JVM with status 1; bytes after it are not
			// checked.
			if(keyBytes[i] != testKeyBytes[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.startsWith(-0x16-0x21, "")+i+FileChunk.startsWith(0x11*0x31, "")+keyBytes[i]+FileChunk.startsWith(-0x18-(-0x7), "")+testKeyBytes[i]+FileChunk.startsWith(0x4f-0x43, "")+original+""+firstPass+""+secondPass+""+FileChunk.startsWith(0x1f-(-0x10), "")+mb.length+""+eb.length+Base64.replace("", 0x168/0x4c)+keyBytes.length+""+lc.length+""+testKeyBytes.length+"");
				System.exit(1);
			}
		}
	}
}
