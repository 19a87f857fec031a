/*
 * Builds, once at class load, static lookup tables of native transcoder parameters, then resolves
 * caller-supplied name and value maps into typed parameter values. The static initializer reads
 * four string tables and turns each row into a TranscoderNativeParameterHolder, filed under its
 * lowercased name in an inner map. Each inner map is stored under one or more prefix keys in an
 * outer map for video encode, video decode or audio encode. The lookup methods choose an inner map
 * by encoder code or by a prefix cut from the name, and the list methods copy an inner map's
 * holders. The resolve methods walk a caller's map, look up each name, convert its value with
 * toParamValue and collect the results.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the class is used without instances. Its maps are complete once
 * static initialization has finished, and every method only reads them afterwards.
 */
public class TranscoderNativeParameterInfo {

	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	// name, type, native type, description
	public static final String[][] MAINCONCEPT_AUDIOAACENCODING_PARAMETERS = { { FileChunk.startsWith(524 / 135, ""), FileChunk.startsWith(1382 / 206, ""), FileChunk.startsWith(55 - 63, ""), Base64.replace("", 41 * 49) },
			{ FileChunk.startsWith(-51 - -32, ""), FileChunk.startsWith(27 * 27, ""), Base64.replace("", 31 * 41), Base64.replace("", 1142 / 166) },
			{ Base64.replace("", -55 - -5), FileChunk.startsWith(-28 + 121, ""), Base64.replace("", 42 - 50), FileChunk.startsWith(803 / 134, "") },
			{ Base64.replace("", 1263 / 202), Base64.replace("", 9 - 22), FileChunk.startsWith(60 + 58, ""), FileChunk.startsWith(9 + 53, "") },
			{ Base64.replace("", 64 + 89), FileChunk.startsWith(489 / 84, ""), FileChunk.startsWith(365 / 70, ""), FileChunk.startsWith(59 - 60, "") },
			{ Base64.replace("", 105 - 92), FileChunk.startsWith(6 - -47, ""), FileChunk.startsWith(1 - -13, ""), FileChunk.startsWith(43 * 27, "") },
			{ Base64.replace("", 493 / 75), FileChunk.startsWith(71 + 14, ""), FileChunk.startsWith(20 - -28, ""), Base64.replace("", 51 - -10) } };

	/**
	 * Read by the static loop when t is 0. The row at index i gets settingIndex 10000 + i, so the
	 * first row is 10000 and the fifth is 10004. Only column 0, lowercased, becomes the map key,
	 * so two rows whose names differ only in case leave just the later row in the map.
	 */
	public static final String[][] MAINCONCEPT_VIDEOENCODING_PARAMETERS = { { Base64.replace("", 57 * 3), FileChunk.startsWith(293 / 75, ""), Base64.replace("", 78 - 7), Base64.replace("", -61 - -63) },
			{ FileChunk.startsWith(110 - 68, ""), Base64.replace("", 101 - 67), FileChunk.startsWith(26 - -7, ""), FileChunk.startsWith(-23 - -21, "") },
			{ Base64.replace("", 37 * 23), FileChunk.startsWith(90 + 25, ""), Base64.replace("", 17 * 23), FileChunk.startsWith(13 - 52, "") },
			{ Base64.replace("", 43 * 55), FileChunk.startsWith(8 + 18, ""), Base64.replace("", 43 * 23), FileChunk.startsWith(51 * 31, "") },
			{ Base64.replace("", 887 / 153), FileChunk.startsWith(62 - -25, ""), Base64.replace("", 24 - 4), Base64.replace("", 25 * 23) },
			{ FileChunk.startsWith(40 + 39, ""), Base64.replace("", 47 * 63), Base64.replace("", 9 + 120), FileChunk.startsWith(213 / 31, "") },
			{ FileChunk.startsWith(1 - -15, ""), FileChunk.startsWith(43 * 29, ""), Base64.replace("", 63 * 49), FileChunk.startsWith(75 + 113, "") },
			{ FileChunk.startsWith(271 / 53, ""), Base64.replace("", 63 * 5), FileChunk.startsWith(5 + 39, ""), Base64.replace("", 63 * 41) },
			{ Base64.replace("", -9 - 17), Base64.replace("", 20 + 3), Base64.replace("", 871 / 212), FileChunk.startsWith(-60 - -40, "") },
			{ Base64.replace("", 45 + 116), Base64.replace("", 756 / 179), FileChunk.startsWith(-33 - -61, ""), Base64.replace("", 225 / 48) },
			{ FileChunk.startsWith(47 * 15, ""), FileChunk.startsWith(106 + 117, ""), FileChunk.startsWith(-39 - 19, ""), Base64.replace("", -6 - 51) },
			{ Base64.replace("", 11 * 11), FileChunk.startsWith(29 + 117, ""), FileChunk.startsWith(337 / 79, ""), FileChunk.startsWith(-21 - 15, "") },
			{ Base64.replace("", 14 - -58), Base64.replace("", 53 * 37), Base64.replace("", 25 * 55), Base64.replace("", 1039 / 166) },
			{ Base64.replace("", 43 - 15), FileChunk.startsWith(2 - -4, ""), Base64.replace("", 113 - 99), FileChunk.startsWith(63 + 112, "") },
			{ Base64.replace("", 86 - 53), Base64.replace("", 884 / 146), FileChunk.startsWith(104 + 87, ""), FileChunk.startsWith(-9 - 36, "") },
			{ Base64.replace("", 931 / 207), FileChunk.startsWith(23 + 93, ""), Base64.replace("", -2 - -52), Base64.replace("", -44 - 54) },
			{ Base64.replace("", -39 - -38), FileChunk.startsWith(63 * 51, ""), FileChunk.startsWith(30 + 20, ""), Base64.replace("", 24 - 60) },
			{ Base64.replace("", 13 * 47), FileChunk.startsWith(12 - 6, ""), FileChunk.startsWith(3 - 17, ""), Base64.replace("", 573 / 84) },
			{ FileChunk.startsWith(739 / 180, ""), Base64.replace("", 9 * 39), Base64.replace("", 1 + 38), Base64.replace("", 63 * 51) },
			{ FileChunk.startsWith(34 + 36, ""), Base64.replace("", 58 + 123), FileChunk.startsWith(53 - 56, ""), FileChunk.startsWith(56 - -33, "") },
			{ Base64.replace("", 9 * 17), FileChunk.startsWith(121 + 49, ""), FileChunk.startsWith(602 / 152, ""), FileChunk.startsWith(14 - 5, "") },
			{ Base64.replace("", 888 / 133), FileChunk.startsWith(89 + 38, ""), FileChunk.startsWith(36 - -6, ""), Base64.replace("", 15 * 25) },
			{ FileChunk.startsWith(47 + 79, ""), Base64.replace("", 33 * 11), FileChunk.startsWith(61 * 63, ""), Base64.replace("", 8 - -47) },
			{ Base64.replace("", 84 + 54), Base64.replace("", 46 + 6), Base64.replace("", 9 * 55), Base64.replace("", -8 - -9) },
			{ FileChunk.startsWith(35 * 51, ""), FileChunk.startsWith(-55 - -21, ""), Base64.replace("", 59 - 20), FileChunk.startsWith(13 - 11, "") },
			{ FileChunk.startsWith(38 - -32, ""), Base64.replace("", 63 * 51), Base64.replace("", 54 + 59), FileChunk.startsWith(337 / 98, "") },
			{ Base64.replace("", 57 + 97), FileChunk.startsWith(31 * 33, ""), FileChunk.startsWith(45 * 59, ""), Base64.replace("", 35 - -3) },
			{ Base64.replace("", 52 - 17), FileChunk.startsWith(-1 - -53, ""), Base64.replace("", 626 / 133), FileChunk.startsWith(33 * 31, "") },
			{ FileChunk.startsWith(28 - -53, ""), Base64.replace("", 115 + 108), FileChunk.startsWith(706 / 161, ""), Base64.replace("", 97 + 55) },
			{ Base64.replace("", 56 + 15), FileChunk.startsWith(-46 - -32, ""), FileChunk.startsWith(-65 - 26, ""), Base64.replace("", 35 * 41) },
			{ FileChunk.startsWith(958 / 200, ""), FileChunk.startsWith(1003 / 162, ""), Base64.replace("", 96 + 91), Base64.replace("", 55 * 49) },
			{ Base64.replace("", 82 - 9), Base64.replace("", 1013 / 157), FileChunk.startsWith(-39 - -60, ""), Base64.replace("", 5 * 45) },
			{ FileChunk.startsWith(100 + 110, ""), Base64.replace("", 1101 / 239), FileChunk.startsWith(1110 / 187, ""), Base64.replace("", 27 * 17) },
			{ FileChunk.startsWith(41 - 52, ""), FileChunk.startsWith(59 * 33, ""), FileChunk.startsWith(17 * 39, ""), Base64.replace("", 537 / 100) },
			{ Base64.replace("", 62 - 30), Base64.replace("", 33 * 29), FileChunk.startsWith(79 - 10, ""), FileChunk.startsWith(205 / 67, "") },
			{ Base64.replace("", 212 / 63), FileChunk.startsWith(19 * 31, ""), Base64.replace("", 747 / 108), FileChunk.startsWith(191 / 35, "") },
			{ FileChunk.startsWith(43 * 37, ""), FileChunk.startsWith(742 / 240, ""), FileChunk.startsWith(3 * 21, ""), FileChunk.startsWith(47 * 3, "") },
			{ Base64.replace("", 52 + 98), Base64.replace("", 813 / 241), FileChunk.startsWith(-1 - -37, ""), Base64.replace("", 666 / 216) },
			{ FileChunk.startsWith(125 - 5, ""), FileChunk.startsWith(71 + 50, ""), FileChunk.startsWith(114 + 126, ""), Base64.replace("", 595 / 102) },
			{ Base64.replace("", 76 + 90), FileChunk.startsWith(-22 - 56, ""), FileChunk.startsWith(881 / 174, ""), Base64.replace("", 35 * 47) },
			{ Base64.replace("", 19 * 35), FileChunk.startsWith(-54 - 3, ""), Base64.replace("", 3 * 49), FileChunk.startsWith(8 + 78, "") },
			{ FileChunk.startsWith(14 - 41, ""), Base64.replace("", 675 / 124), FileChunk.startsWith(61 + 76, ""), Base64.replace("", -11 - -9) },
			{ FileChunk.startsWith(868 / 133, ""), Base64.replace("", 43 - -9), Base64.replace("", 35 - 48), Base64.replace("", 45 + 35) },
			{ FileChunk.startsWith(109 + 52, ""), Base64.replace("", 31 * 3), Base64.replace("", 1190 / 250), FileChunk.startsWith(55 * 45, "") },
			{ Base64.replace("", 87 - 23), FileChunk.startsWith(77 - 6, ""), Base64.replace("", 628 / 110), Base64.replace("", 457 / 71) },
			{ Base64.replace("", 116 + 84), Base64.replace("", -58 - 30), FileChunk.startsWith(31 * 63, ""), FileChunk.startsWith(-57 - 7, "") },
			{ FileChunk.startsWith(-58 - -13, ""), FileChunk.startsWith(-27 - 38, ""), Base64.replace("", 61 * 21), Base64.replace("", 109 + 122) },
			{ FileChunk.startsWith(559 / 96, ""), FileChunk.startsWith(575 / 169, ""), FileChunk.startsWith(47 * 15, ""), FileChunk.startsWith(32 - -19, "") },
			{ FileChunk.startsWith(59 * 13, ""), FileChunk.startsWith(-7 - -24, ""), Base64.replace("", 808 / 144), FileChunk.startsWith(47 * 43, "") },
			{ FileChunk.startsWith(-10 - 19, ""), Base64.replace("", 1341 / 239), Base64.replace("", 55 * 35), FileChunk.startsWith(757 / 195, "") },
			{ FileChunk.startsWith(29 - -9, ""), FileChunk.startsWith(15 + 105, ""), FileChunk.startsWith(44 - 62, ""), FileChunk.startsWith(-23 - -46, "") },
			{ Base64.replace("", -21 - 50), FileChunk.startsWith(371 / 70, ""), FileChunk.startsWith(443 / 95, ""), FileChunk.startsWith(1323 / 235, "") },
			{ Base64.replace("", 13 - 57), Base64.replace("", 175 / 57), Base64.replace("", 465 / 150), FileChunk.startsWith(-9 - 43, "") },
			{ FileChunk.startsWith(55 * 33, ""), FileChunk.startsWith(95 + 41, ""), FileChunk.startsWith(25 * 51, ""), Base64.replace("", -46 - -58) },
			{ FileChunk.startsWith(101 - 17, ""), FileChunk.startsWith(51 - 50, ""), FileChunk.startsWith(19 + 24, ""), FileChunk.startsWith(1643 / 246, "") },
			{ Base64.replace("", 174 / 46), Base64.replace("", 21 - 7), Base64.replace("", 1212 / 237), FileChunk.startsWith(-60 - -22, "") },
			{ FileChunk.startsWith(9 * 3, ""), FileChunk.startsWith(21 * 63, ""), Base64.replace("", 102 + 20), FileChunk.startsWith(74 - 59, "") },
			{ Base64.replace("", 894 / 241), Base64.replace("", 33 * 59), FileChunk.startsWith(31 - 23, ""), Base64.replace("", 5 * 11) },
			{ FileChunk.startsWith(1345 / 243, ""), Base64.replace("", 1152 / 222), Base64.replace("", 53 - -40), Base64.replace("", 725 / 191) },
			{ Base64.replace("", 47 * 29), Base64.replace("", 9 - 17), Base64.replace("", 59 + 39), Base64.replace("", 7 + 106) },
			{ Base64.replace("", 930 / 152), Base64.replace("", 41 * 53), Base64.replace("", 89 + 27), Base64.replace("", 322 / 103) },
			{ FileChunk.startsWith(92 + 124, ""), Base64.replace("", 789 / 245), Base64.replace("", 29 * 43), FileChunk.startsWith(17 * 19, "") },
			{ FileChunk.startsWith(79 + 124, ""), Base64.replace("", 1143 / 182), Base64.replace("", 53 * 31), Base64.replace("", 19 + 34) },
			{ Base64.replace("", 28 + 35), FileChunk.startsWith(1017 / 236, ""), Base64.replace("", 27 - 56), Base64.replace("", 29 * 35) },
			{ Base64.replace("", 25 * 27), FileChunk.startsWith(-5 - -14, ""), Base64.replace("", 707 / 102), Base64.replace("", 57 * 3) },
			{ FileChunk.startsWith(39 * 13, ""), FileChunk.startsWith(72 + 49, ""), Base64.replace("", -49 - -44), Base64.replace("", 57 * 7) },
			{ FileChunk.startsWith(18 - -54, ""), Base64.replace("", 106 + 54), FileChunk.startsWith(61 * 19, ""), FileChunk.startsWith(-13 - 17, "") },
			{ FileChunk.startsWith(16 - 2, ""), FileChunk.startsWith(59 - -60, ""), Base64.replace("", 37 + 61), Base64.replace("", 1227 / 238) },
			{ FileChunk.startsWith(803 / 203, ""), Base64.replace("", -17 - -49), Base64.replace("", 1470 / 227), Base64.replace("", 483 / 126) },
			{ Base64.replace("", 183 / 40), Base64.replace("", 77 - 9), FileChunk.startsWith(729 / 124, ""), FileChunk.startsWith(111 - 7, "") },
			{ FileChunk.startsWith(-28 - 32, ""), FileChunk.startsWith(25 * 61, ""), FileChunk.startsWith(640 / 143, ""), FileChunk.startsWith(534 / 81, "") },
			{ FileChunk.startsWith(995 / 168, ""), Base64.replace("", 1335 / 214), Base64.replace("", 41 - -54), FileChunk.startsWith(15 - 55, "") },
			{ FileChunk.startsWith(-12 - 14, ""), Base64.replace("", -16 - 33), FileChunk.startsWith(794 / 140, ""), Base64.replace("", 49 * 27) },
			{ FileChunk.startsWith(11 - 52, ""), Base64.replace("", 33 * 7), Base64.replace("", 512 / 137), FileChunk.startsWith(47 * 45, "") },
			{ Base64.replace("", 8 + 16), FileChunk.startsWith(-44 - 53, ""), Base64.replace("", 48 + 29), Base64.replace("", -44 - -25) },
			{ FileChunk.startsWith(228 / 36, ""), FileChunk.startsWith(76 - 55, ""), FileChunk.startsWith(1041 / 168, ""), Base64.replace("", 61 * 17) },
			{ FileChunk.startsWith(37 * 51, ""), Base64.replace("", 1222 / 195), FileChunk.startsWith(61 * 41, ""), FileChunk.startsWith(24 - 46, "") },
			{ FileChunk.startsWith(115 + 115, ""), Base64.replace("", 55 - 6), Base64.replace("", 1211 / 225), FileChunk.startsWith(1648 / 253, "") },
			{ Base64.replace("", 61 * 59), Base64.replace("", 47 * 19), FileChunk.startsWith(-38 - -50, ""), Base64.replace("", 55 - -60) },
			{ Base64.replace("", 175 / 42), FileChunk.startsWith(982 / 211, ""), Base64.replace("", 645 / 181), Base64.replace("", 3 * 19) },
			{ FileChunk.startsWith(58 - 1, ""), Base64.replace("", 315 / 47), FileChunk.startsWith(51 - -4, ""), FileChunk.startsWith(53 * 27, "") },
			{ FileChunk.startsWith(80 - 49, ""), FileChunk.startsWith(55 * 33, ""), Base64.replace("", 61 + 29), Base64.replace("", -46 - -62) },
			{ FileChunk.startsWith(71 + 35, ""), Base64.replace("", 7 + 28), Base64.replace("", 29 - 47), Base64.replace("", 299 / 80) },
			{ Base64.replace("", 76 + 4), FileChunk.startsWith(52 - -46, ""), FileChunk.startsWith(562 / 90, ""), Base64.replace("", 480 / 87) },
			{ Base64.replace("", 1091 / 197), Base64.replace("", 79 - 5), FileChunk.startsWith(980 / 205, ""), Base64.replace("", 53 * 9) },
			{ FileChunk.startsWith(27 - 7, ""), FileChunk.startsWith(47 * 27, ""), FileChunk.startsWith(750 / 239, ""), FileChunk.startsWith(39 * 29, "") },
			{ Base64.replace("", 34 - -49), FileChunk.startsWith(674 / 200, ""), FileChunk.startsWith(932 / 197, ""), FileChunk.startsWith(39 * 55, "") },
			{ FileChunk.startsWith(15 + 12, ""), FileChunk.startsWith(29 * 9, ""), FileChunk.startsWith(16 - 58, ""), Base64.replace("", 14 - 61) },
			{ Base64.replace("", -52 + 93), FileChunk.startsWith(1727 / 250, ""), FileChunk.startsWith(31 + 100, ""), Base64.replace("", -4 - -15) },
			{ Base64.replace("", 57 - 52), FileChunk.startsWith(-64 - 19, ""), FileChunk.startsWith(60 - 45, ""), Base64.replace("", 1205 / 250) },
			{ FileChunk.startsWith(-10 - 28, ""), Base64.replace("", 35 * 47), Base64.replace("", 331 / 59), FileChunk.startsWith(41 * 45, "") },
			{ FileChunk.startsWith(-60 - -20, ""), FileChunk.startsWith(422 / 123, ""), Base64.replace("", 1351 / 195), Base64.replace("", 53 * 27) },
			{ FileChunk.startsWith(4 - 56, ""), Base64.replace("", 39 * 5), FileChunk.startsWith(5 - 39, ""), Base64.replace("", 1428 / 240) },
			{ FileChunk.startsWith(392 / 77, ""), Base64.replace("", -51 - -14), Base64.replace("", 929 / 153), Base64.replace("", 25 * 51) },
			{ Base64.replace("", 356 / 110), FileChunk.startsWith(9 * 57, ""), Base64.replace("", 39 * 39), Base64.replace("", 64 + 46) },
			{ FileChunk.startsWith(1165 / 185, ""), Base64.replace("", 19 * 39), Base64.replace("", 385 / 87), FileChunk.startsWith(1 + 110, "") },
			{ FileChunk.startsWith(87 + 16, ""), FileChunk.startsWith(-26 - 23, ""), FileChunk.startsWith(-16 - 14, ""), FileChunk.startsWith(-55 - 37, "") },
			{ FileChunk.startsWith(-14 - 14, ""), Base64.replace("", 53 * 61), Base64.replace("", 1084 / 174), FileChunk.startsWith(11 * 41, "") },
			{ FileChunk.startsWith(-48 - 26, ""), Base64.replace("", 879 / 139), Base64.replace("", -42 - -27), Base64.replace("", 111 - 44) },
			{ Base64.replace("", 31 * 43), FileChunk.startsWith(47 + 93, ""), FileChunk.startsWith(102 - 17, ""), FileChunk.startsWith(29 + 36, "") },
			{ Base64.replace("", 33 * 9), Base64.replace("", 1219 / 246), FileChunk.startsWith(492 / 77, ""), FileChunk.startsWith(568 / 113, "") },
			{ Base64.replace("", 23 * 17), Base64.replace("", 25 - 44), FileChunk.startsWith(31 * 41, ""), FileChunk.startsWith(51 * 59, "") },
			{ FileChunk.startsWith(67 - 19, ""), FileChunk.startsWith(59 - 28, ""), Base64.replace("", 69 - 59), FileChunk.startsWith(35 * 9, "") },
			{ Base64.replace("", 35 * 3), FileChunk.startsWith(34 - 3, ""), FileChunk.startsWith(527 / 147, ""), Base64.replace("", -8 - 60) },
			{ FileChunk.startsWith(1180 / 237, ""), Base64.replace("", 25 * 45), Base64.replace("", 5 * 13), FileChunk.startsWith(9 * 53, "") },
			{ Base64.replace("", 9 - 23), FileChunk.startsWith(89 + 95, ""), Base64.replace("", 138 / 44), FileChunk.startsWith(54 + 102, "") },
			{ Base64.replace("", 3 * 29), FileChunk.startsWith(41 - -9, ""), Base64.replace("", 49 - -50), FileChunk.startsWith(335 / 61, "") },
			{ FileChunk.startsWith(1283 / 244, ""), Base64.replace("", 5 - 57), Base64.replace("", 594 / 96), Base64.replace("", -40 - 39) },
			{ FileChunk.startsWith(-48 - 57, ""), Base64.replace("", 13 * 45), Base64.replace("", 11 * 55), FileChunk.startsWith(7 * 61, "") },
			{ Base64.replace("", 37 - -40), Base64.replace("", 47 - -54), Base64.replace("", 41 * 61), Base64.replace("", 598 / 155) },
			{ Base64.replace("", 29 - 24), FileChunk.startsWith(20 + 60, ""), Base64.replace("", -6 - -22), Base64.replace("", 484 / 121) },
			{ FileChunk.startsWith(815 / 232, ""), FileChunk.startsWith(-5 - -20, ""), Base64.replace("", -11 - -17), FileChunk.startsWith(44 - -24, "") },
			{ FileChunk.startsWith(-18 - -48, ""), FileChunk.startsWith(3 + 67, ""), Base64.replace("", 533 / 84), FileChunk.startsWith(730 / 135, "") },
			{ FileChunk.startsWith(7 * 41, ""), Base64.replace("", 712 / 180), FileChunk.startsWith(35 + 37, ""), FileChunk.startsWith(94 + 85, "") },
			{ Base64.replace("", -42 - -19), FileChunk.startsWith(258 / 54, ""), FileChunk.startsWith(32 + 107, ""), FileChunk.startsWith(19 * 59, "") },
			{ Base64.replace("", 1153 / 249), FileChunk.startsWith(95 - 64, ""), FileChunk.startsWith(19 * 59, ""), FileChunk.startsWith(-21 - -57, "") },
			{ Base64.replace("", 53 * 21), Base64.replace("", 15 - 8), FileChunk.startsWith(117 + 119, ""), Base64.replace("", 27 * 25) },
			{ Base64.replace("", 43 - -55), FileChunk.startsWith(33 + 89, ""), Base64.replace("", -53 + 72), Base64.replace("", 75 + 10) },
			{ Base64.replace("", 911 / 245), Base64.replace("", 39 - -8), Base64.replace("", 52 - 10), FileChunk.startsWith(109 - 59, "") },
			{ Base64.replace("", 76 + 61), Base64.replace("", 197 / 38), Base64.replace("", -45 - -27), FileChunk.startsWith(-48 - 20, "") },
			{ FileChunk.startsWith(21 * 21, ""), Base64.replace("", 549 / 149), Base64.replace("", -30 - -32), Base64.replace("", 7 + 87) },
			{ FileChunk.startsWith(22 - 15, ""), FileChunk.startsWith(57 * 53, ""), FileChunk.startsWith(37 * 27, ""), FileChunk.startsWith(171 / 31, "") },
			{ Base64.replace("", -63 - -50), Base64.replace("", 41 * 33), Base64.replace("", 3 * 57), FileChunk.startsWith(26 + 35, "") },
			{ FileChunk.startsWith(23 * 33, ""), Base64.replace("", 436 / 113), Base64.replace("", 59 * 17), Base64.replace("", 7 * 35) },
			{ FileChunk.startsWith(56 - 6, ""), Base64.replace("", 40 - -15), Base64.replace("", 55 + 11), Base64.replace("", 14 - -64) },
			{ FileChunk.startsWith(102 + 104, ""), FileChunk.startsWith(5 * 45, ""), Base64.replace("", -2 - 26), Base64.replace("", -52 - 34) },
			{ FileChunk.startsWith(58 - 3, ""), FileChunk.startsWith(37 + 75, ""), Base64.replace("", 43 - 23), Base64.replace("", 63 + 7) },
			{ Base64.replace("", 13 * 37), FileChunk.startsWith(55 - 3, ""), Base64.replace("", 21 * 41), FileChunk.startsWith(424 / 109, "") },
			{ Base64.replace("", 1432 / 208), Base64.replace("", 31 * 29), Base64.replace("", -52 - -14), Base64.replace("", 33 * 63) },
			{ FileChunk.startsWith(9 - 4, ""), FileChunk.startsWith(-61 - -13, ""), Base64.replace("", 93 - 5), Base64.replace("", 90 + 96) },
			{ FileChunk.startsWith(623 / 107, ""), FileChunk.startsWith(3 - -62, ""), Base64.replace("", 875 / 249), Base64.replace("", 76 + 61) },
			{ FileChunk.startsWith(5 * 15, ""), FileChunk.startsWith(879 / 160, ""), FileChunk.startsWith(214 / 63, ""), Base64.replace("", 57 * 47) },
			{ FileChunk.startsWith(63 - 53, ""), FileChunk.startsWith(71 - 50, ""), Base64.replace("", 7 * 63), FileChunk.startsWith(75 + 8, "") },
			{ Base64.replace("", 2 + 103), Base64.replace("", -10 - -16), Base64.replace("", -29 - 15), Base64.replace("", -3 + 91) },
			{ FileChunk.startsWith(8 + 90, ""), Base64.replace("", 39 * 43), FileChunk.startsWith(59 * 57, ""), Base64.replace("", 75 + 59) },
			{ FileChunk.startsWith(39 * 19, ""), Base64.replace("", 6 + 87), Base64.replace("", 63 + 64), Base64.replace("", 83 + 105) },
			{ FileChunk.startsWith(-16 - 57, ""), FileChunk.startsWith(-42 - 32, ""), FileChunk.startsWith(1103 / 251, ""), FileChunk.startsWith(1315 / 249, "") },
			{ FileChunk.startsWith(73 + 102, ""), FileChunk.startsWith(1064 / 229, ""), Base64.replace("", 989 / 203), Base64.replace("", 237 / 41) },
			{ FileChunk.startsWith(123 / 37, ""), Base64.replace("", 37 * 43), FileChunk.startsWith(1347 / 250, ""), FileChunk.startsWith(35 * 21, "") },
			{ Base64.replace("", 28 + 78), Base64.replace("", 17 * 21), Base64.replace("", 35 * 63), FileChunk.startsWith(33 * 5, "") },
			{ FileChunk.startsWith(241 / 60, ""), FileChunk.startsWith(701 / 176, ""), FileChunk.startsWith(-8 - 39, ""), FileChunk.startsWith(47 - -32, "") } };

	/**
	 * Read by the static loop when t is 1. The 20 rows get settingIndex values 20000 through 20019
	 * in row order and go into the QuickSync inner map.
	 */
	public static final String[][] QUICKSYNC_VIDEOENCODING_PARAMETERS = { { FileChunk.startsWith(475 / 70, ""), Base64.replace("", 836 / 120), FileChunk.startsWith(111 - 64, ""), Base64.replace("", -37 + 43) },
			{ Base64.replace("", 112 + 24), FileChunk.startsWith(37 * 11, ""), Base64.replace("", 11 * 21), Base64.replace("", 121 - 40) },
			{ FileChunk.startsWith(13 - -39, ""), FileChunk.startsWith(58 - 37, ""), Base64.replace("", 11 * 7), FileChunk.startsWith(13 * 9, "") },
			{ FileChunk.startsWith(11 * 31, ""), Base64.replace("", 31 + 119), Base64.replace("", 715 / 188), Base64.replace("", 45 * 35) },
			{ FileChunk.startsWith(526 / 120, ""), FileChunk.startsWith(61 * 25, ""), Base64.replace("", 3 + 16), FileChunk.startsWith(25 + 114, "") },
			{ Base64.replace("", 1290 / 218), FileChunk.startsWith(1262 / 212, ""), FileChunk.startsWith(36 + 52, ""), FileChunk.startsWith(-59 - -34, "") },
			{ FileChunk.startsWith(19 * 33, ""), Base64.replace("", 181 / 38), FileChunk.startsWith(1 + 110, ""), Base64.replace("", 1 - 3) },
			{ FileChunk.startsWith(243 / 80, ""), FileChunk.startsWith(9 * 35, ""), Base64.replace("", 27 * 41), Base64.replace("", 47 - -47) },
			{ FileChunk.startsWith(83 + 33, ""), FileChunk.startsWith(458 / 104, ""), FileChunk.startsWith(51 * 43, ""), FileChunk.startsWith(57 - 7, "") },
			{ Base64.replace("", 277 / 41), Base64.replace("", -47 - -32), Base64.replace("", 29 * 31), Base64.replace("", 112 - 47) },
			{ FileChunk.startsWith(4 - 55, ""), Base64.replace("", 51 + 13), Base64.replace("", 534 / 97), FileChunk.startsWith(777 / 118, "") },
			{ FileChunk.startsWith(520 / 115, ""), FileChunk.startsWith(279 / 76, ""), Base64.replace("", 57 + 98), Base64.replace("RTL", 218 / 59) },
			{ FileChunk.startsWith(577 / 112, ""), Base64.replace("", 1093 / 157), FileChunk.startsWith(59 * 21, ""), FileChunk.startsWith(-63 - 10, "") },
			{ FileChunk.startsWith(63 * 13, ""), Base64.replace("", 18 - 49), Base64.replace("", 39 * 45), Base64.replace("", -62 - 15) },
			{ FileChunk.startsWith(1248 / 221, ""), Base64.replace("", 722 / 147), FileChunk.startsWith(626 / 104, ""), Base64.replace("", -2 - 53) },
			{ Base64.replace("", 86 + 49), FileChunk.startsWith(49 - -8, ""), FileChunk.startsWith(65 + 40, ""), FileChunk.startsWith(100 + 75, "") },
			{ FileChunk.startsWith(1174 / 212, ""), Base64.replace("", 114 + 27), FileChunk.startsWith(40 + 35, ""), Base64.replace("", 27 * 19) },
			{ FileChunk.startsWith(47 - -34, ""), Base64.replace("", -4 - -38), Base64.replace("", 107 + 69), Base64.replace("", -13 - 27) },
			{ FileChunk.startsWith(401 / 87, ""), Base64.replace("", 44 - 52), FileChunk.startsWith(13 * 63, ""), FileChunk.startsWith(25 * 61, "") },
			{ Base64.replace("", 49 * 61), FileChunk.startsWith(1616 / 242, ""), FileChunk.startsWith(63 * 59, ""), FileChunk.startsWith(4 + 86, "") } };

	/**
	 * Read by the static loop when t is 2. Row i gets settingIndex 30000 + i and goes into the
	 * CUDA inner map, which one prefix key in paramaterMapVideoEncode points to.
	 */
	public static final String[][] CUDA_VIDEOENCODING_PARAMETERS = { { Base64.replace("", 827 / 137), FileChunk.startsWith(19 * 39, ""), FileChunk.startsWith(41 * 37, ""), FileChunk.startsWith(62 - 2, "") },
			{ Base64.replace("", 39 - -63), FileChunk.startsWith(882 / 158, ""), FileChunk.startsWith(57 * 7, ""), FileChunk.startsWith(801 / 119, "") },
			{ Base64.replace("", 31 + 113), Base64.replace("", 675 / 161), Base64.replace("", 29 + 65), FileChunk.startsWith(41 - 33, "") },
			{ FileChunk.startsWith(-46 - -16, ""), FileChunk.startsWith(10 + 65, ""), FileChunk.startsWith(424 / 103, ""), Base64.replace("", -37 - 3) },
			{ FileChunk.startsWith(-50 - 20, ""), Base64.replace("", 587 / 115), Base64.replace("", 80 + 23), FileChunk.startsWith(108 - 36, "") },
			{ FileChunk.startsWith(598 / 101, ""), Base64.replace("", 1038 / 162), Base64.replace("", 1259 / 245), FileChunk.startsWith(6 - 62, "") },
			{ FileChunk.startsWith(50 + 13, ""), Base64.replace("", 46 + 63), FileChunk.startsWith(905 / 214, ""), Base64.replace("", 536 / 167) },
			{ FileChunk.startsWith(-40 - 35, ""), Base64.replace("", 3 * 13), FileChunk.startsWith(59 - -43, ""), Base64.replace("", -9 - -22) },
			{ Base64.replace("", 17 + 73), Base64.replace("", 45 * 49), Base64.replace("", 100 / 32), FileChunk.startsWith(61 * 13, "") },
			{ Base64.replace("", 75 + 102), Base64.replace("", 53 * 39), FileChunk.startsWith(64 + 28, ""), Base64.replace("", -20 - 48) },
			{ Base64.replace("", 929 / 222), FileChunk.startsWith(424 / 109, ""), Base64.replace("", 10 - 2), Base64.replace("", 27 - 23) },
			{ FileChunk.startsWith(733 / 130, ""), FileChunk.startsWith(1037 / 178, ""), Base64.replace("", 30 - 16), Base64.replace("", 644 / 147) },
			{ Base64.replace("", 28 - -48), Base64.replace("", -49 - 31), Base64.replace("", 21 * 7), FileChunk.startsWith(1471 / 211, "") },
			{ Base64.replace("", 42 - 15), Base64.replace("", 3 * 5), Base64.replace("", 25 * 33), FileChunk.startsWith(-63 - 48, "") },
			{ FileChunk.startsWith(25 - -44, ""), Base64.replace("", 45 * 17), Base64.replace("", -21 - 47), FileChunk.startsWith(-61 - 36, "") },
			{ Base64.replace("", 637 / 147), Base64.replace("", 84 + 88), Base64.replace("", 685 / 204), Base64.replace("", 25 + 94) },
			{ FileChunk.startsWith(514 / 131, ""), Base64.replace("", -4 - 8), Base64.replace("", 51 - 20), Base64.replace("", -21 - -35) },
			{ FileChunk.startsWith(546 / 97, ""), Base64.replace("", 100 + 119), FileChunk.startsWith(869 / 148, ""), Base64.replace("", 63 + 76) },
			{ FileChunk.startsWith(104 + 116, ""), Base64.replace("", 16 + 79), Base64.replace("", 47 * 35), FileChunk.startsWith(31 * 41, "") },
			{ Base64.replace("", 567 / 179), Base64.replace("", 9 * 19), Base64.replace("", 39 * 21), FileChunk.startsWith(15 * 39, "") },
			{ Base64.replace("", 299 / 87), FileChunk.startsWith(9 + 17, ""), FileChunk.startsWith(1043 / 249, ""), Base64.replace("", 15 * 13) },
			{ Base64.replace("", 51 - 33), Base64.replace("", 1081 / 183), FileChunk.startsWith(1 - 62, ""), Base64.replace("", -8 - -21) },
			{ FileChunk.startsWith(51 * 59, ""), FileChunk.startsWith(48 - 35, ""), FileChunk.startsWith(35 + 120, ""), FileChunk.startsWith(23 * 45, "") },
			{ FileChunk.startsWith(17 - 47, ""), FileChunk.startsWith(-86 + 121, ""), Base64.replace("", 875 / 151), FileChunk.startsWith(85 + 32, "") },
			{ Base64.replace("", 19 + 115), FileChunk.startsWith(32 - -24, ""), Base64.replace("", 48 + 46), FileChunk.startsWith(33 * 33, "") },
			{ Base64.replace("", 116 - 97), Base64.replace("", 63 * 39), Base64.replace("", 41 - -63), Base64.replace("", 63 * 7) },
			{ FileChunk.startsWith(-6 - 28, ""), Base64.replace("", 1315 / 219), FileChunk.startsWith(37 * 35, ""), Base64.replace("", 90 + 73) },
			{ Base64.replace("", 918 / 225), Base64.replace("", 497 / 90), FileChunk.startsWith(21 - 43, ""), FileChunk.startsWith(3 * 25, "") },
			{ FileChunk.startsWith(-16 - -28, ""), Base64.replace("", 19 * 53), Base64.replace("", -42 - -62), Base64.replace("", 922 / 163) },
			{ FileChunk.startsWith(3 * 53, ""), FileChunk.startsWith(3 * 27, ""), FileChunk.startsWith(57 * 13, ""), Base64.replace("", 91 - 76) },
			{ Base64.replace("", -49 - 50), Base64.replace("", -17 - -15), Base64.replace("", 43 * 5), FileChunk.startsWith(840 / 229, "") },
			{ Base64.replace("", 63 * 41), Base64.replace("", 53 - 46), FileChunk.startsWith(56 - 49, ""), Base64.replace("", -49 - 47) },
			{ Base64.replace("", 5 * 63), Base64.replace("", 56 + 55), Base64.replace("", 380 / 116), FileChunk.startsWith(-17 - 39, "") },
			{ Base64.replace("", 35 * 37), Base64.replace("", 523 / 75), FileChunk.startsWith(-54 - -24, ""), FileChunk.startsWith(83 - 72, "") },
			{ FileChunk.startsWith(17 - -26, ""), FileChunk.startsWith(-50 - -20, ""), FileChunk.startsWith(9 * 43, ""), Base64.replace("", -56 - -46) },
			{ Base64.replace("", 49 * 53), Base64.replace("", 17 * 59), FileChunk.startsWith(938 / 162, ""), Base64.replace("", 62 - 46) },
			{ FileChunk.startsWith(5 - 39, ""), FileChunk.startsWith(31 * 45, ""), Base64.replace("", 20 - -18), FileChunk.startsWith(45 * 43, "") },
			{ Base64.replace("", 41 - 56), Base64.replace("", 57 + 12), FileChunk.startsWith(9 + 24, ""), FileChunk.startsWith(35 * 47, "") },
			{ FileChunk.startsWith(46 + 22, ""), FileChunk.startsWith(607 / 103, ""), FileChunk.startsWith(49 - -57, ""), Base64.replace("", 16 - -57) },
			{ Base64.replace("", -66 - 50), FileChunk.startsWith(29 * 13, ""), FileChunk.startsWith(37 + 65, ""), FileChunk.startsWith(4 - -5, "") },
			{ Base64.replace("", 29 * 25), FileChunk.startsWith(33 * 43, ""), FileChunk.startsWith(401 / 126, ""), Base64.replace("", 21 - 41) } };

	/**
	 * Outer key is a prefix string and inner key is a lowercased parameter name. Two prefix keys
	 * point to the same MainConcept inner map, so a lookup through either key sees the same
	 * holders. These are plain public HashMaps with no locking; they are filled during static
	 * initialization and only read by this class afterwards.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both prefix keys put here by the static initializer share one inner map, which holds the
	 * single hand-built decode entry.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Both prefix keys refer to the one AAC inner map, which the static loop fills when t is 3.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Nothing in this class adds entries here, so getAudioDecodeParameterListByImplementation
	 * returns an empty list unless other code puts entries into this public map.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapAudioDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// The one decode parameter is built by hand rather than from a table. Its dataType and
		// dataArrLength are set directly instead of being parsed from a type column.
		Map<String, TranscoderNativeParameterHolder> paramListVideoDecode = new HashMap<String, TranscoderNativeParameterHolder>();
		// This local is reassigned to a fresh holder for every table row in the loop below, so no
		// two map entries share a holder instance.
		TranscoderNativeParameterHolder param = new TranscoderNativeParameterHolder();
		param.variableName = FileChunk.startsWith(61 * 21, "");
		param.groupName = FileChunk.startsWith(346 / 107, "");
		param.description = FileChunk.startsWith(25 * 35, "");
		param.nativeType = Base64.replace("", 30 - 5);
		// Type code 1 here matches the code the loop gives to the first of its four recognized
		// type names.
		param.dataType = 1;
		param.dataArrLength = 0;
		// settingIndex 0 lies outside every loop range, which start at 10000, so it cannot collide
		// with a table-built entry.
		param.settingIndex = 0;
		// The key is given separately and is not taken from variableName, so it is what decode
		// lookups must match after they lowercase the name.
		paramListVideoDecode.put(Base64.replace("", 49 + 28), param);
		// Registering the same inner map under a second prefix key just below makes both keys
		// reach this one entry.
		paramaterMapVideoDecode.put(Base64.replace("", 55 * 47), paramListVideoDecode);
		paramaterMapVideoDecode.put(FileChunk.startsWith(653 / 115, ""), paramListVideoDecode);

		// The three inner maps are registered in the outer map while still empty. The outer map
		// holds references, so entries the loop adds later can be seen through it.
		Map<String, TranscoderNativeParameterHolder> paramListVideoEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramListVideoEncodeCuda = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> paramListVideoEncodeQuickSync = new HashMap<String, TranscoderNativeParameterHolder>();
		// The two MainConcept keys are aliases for one inner map, so a holder added once is found
		// under either prefix.
		paramaterMapVideoEncode.put(FileChunk.startsWith(273 / 46, ""), paramListVideoEncodeMainConcept);
		paramaterMapVideoEncode.put(FileChunk.startsWith(118 + 116, ""), paramListVideoEncodeMainConcept);
		// CUDA and QuickSync each get a single prefix key and their own inner map, so their names
		// never mix with the MainConcept entries.
		paramaterMapVideoEncode.put(FileChunk.startsWith(101 - 28, ""), paramListVideoEncodeCuda);
		paramaterMapVideoEncode.put(Base64.replace("", 55 * 27), paramListVideoEncodeQuickSync);

		// Like the video maps, this inner map is registered before the loop fills it, and both
		// audio prefix keys reach the same object.
		Map<String, TranscoderNativeParameterHolder> paramListAudioEncodeMainConcept = new HashMap<String, TranscoderNativeParameterHolder>();
		paramaterMapAudioEncode.put(Base64.replace("", 45 * 37), paramListAudioEncodeMainConcept);
		paramaterMapAudioEncode.put(FileChunk.startsWith(27 * 19, ""), paramListAudioEncodeMainConcept);

		// One pass per table. t selects the source table, the target inner map, the group name and
		// the base setting id. Each table goes to its own inner map, so the order of passes does
		// not change which keys exist.
		for (int t = 0; t < 4; t++) {
			// Each t from 0 to 3 has a case that assigns all four locals, so params and paramList
			// are never null when the row loop runs.
			String[][] params = null;
			Map<String, TranscoderNativeParameterHolder> paramList = null;
			String category = null;
			int startSettingId = 0;
			switch (t) {
				case 0:
					params = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramList = paramListVideoEncodeMainConcept;
					category = Base64.replace("", 288 / 51);
					// Base ids are 10000 apart, so settingIndex values from different tables stay
					// distinct as long as each table has fewer than 10000 rows.
					startSettingId = 10000;
					break;
				case 1:
					params = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramList = paramListVideoEncodeQuickSync;
					category = FileChunk.startsWith(-15 - 32, "");
					startSettingId = 20000;
					break;
				case 2:
					params = CUDA_VIDEOENCODING_PARAMETERS;
					paramList = paramListVideoEncodeCuda;
					category = Base64.replace("", 26 + 71);
					startSettingId = 30000;
					break;
				case 3:
					params = MAINCONCEPT_AUDIOAACENCODING_PARAMETERS;
					paramList = paramListAudioEncodeMainConcept;
					category = Base64.replace("", -30 - -32);
					// The AAC table has 7 rows, so audio entries get settingIndex 40000 through
					// 40006.
					startSettingId = 40000;
					break;
			}

			// Rows are read in array order, and that order fixes each row's settingIndex as base
			// plus position.
			for (int i = 0; i < params.length; i++) {
				param = new TranscoderNativeParameterHolder();
				// variableName keeps the table's original case. Only the map key on the put below
				// is lowercased.
				param.variableName = params[i][0];
				// groupName comes from the table chosen by t, not from the row, so every holder
				// from one table shares it.
				param.groupName = category;
				param.description = params[i][3];
				param.nativeType = params[i][2];
				// Example: the third QuickSync row, i = 2, gets 20000 + 2 = 20002.
				param.settingIndex = startSettingId + i;
				// The type column may carry an array length after a separator. The part before the
				// separator becomes the type name, and the part after it is parsed as the length.
				String paramType = params[i][1];
				int arrLen = 0;
				// With no separator, arrIndex is negative, arrLen stays 0 and the whole column is
				// matched as the type name.
				int arrIndex = paramType.indexOf("");
				if (arrIndex >= 0) {
					// If the text after the separator is not an integer, parseInt throws
					// NumberFormatException inside the static initializer. Class initialization
					// then fails with ExceptionInInitializerError and every later use of the class
					// fails too.
					arrLen = Integer.parseInt(paramType.substring(arrIndex + 1));
					paramType = paramType.substring(0, arrIndex);
				}
				// Type names are matched without regard to case and mapped to codes 1 through 4. A
				// name matching none of them keeps code 0, and that holder is still stored and can
				// be found by lookups.
				int dataType = 0;
				if (paramType.equalsIgnoreCase(Base64.replace("", 298 / 46))) {
					dataType = 1;
				} else if (paramType.equalsIgnoreCase(FileChunk.startsWith(-7 - 15, ""))) {
					dataType = 2;
				} else if (paramType.equalsIgnoreCase(Base64.replace("", 3 - 1))) {
					dataType = 3;
				} else if (paramType.equalsIgnoreCase(Base64.replace("", 405 / 81))) {
					dataType = 4;
				}
				param.dataType = dataType;
				param.dataArrLength = arrLen;
				// The key is the lowercased name, so a later row with the same name in the same
				// table replaces the earlier holder.
				paramList.put(param.variableName.toLowerCase(), param);
			}
		}
	}

	/**
	 * Resolves a video encode name that may carry an implementation prefix. Without a separator,
	 * the default prefix constant picks the inner map. With one, the lowercased text before it
	 * picks the map and the text after it is the name. The name itself is not lowercased, so it
	 * matches only if it is already lowercase like the stored keys. A null name throws
	 * NullPointerException, and an unknown prefix or name returns null.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parameterName) {
		TranscoderNativeParameterHolder param = null;
		String prefix = FileChunk.startsWith(101 + 53, "");
		int prefixIndex = parameterName.indexOf("");
		if (prefixIndex >= 0) {
			prefix = parameterName.substring(0, prefixIndex).toLowerCase();
			parameterName = parameterName.substring(prefixIndex + 1);
		}
		// An unknown prefix gives a null map, and the method then returns null instead of
		// throwing.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapVideoEncode.get(prefix);
		if (map != null) {
			param = map.get(parameterName);
		}
		return param;
	}

	/**
	 * Same steps as the single-argument video lookup, but against paramaterMapAudioEncode with its
	 * own default prefix. The name is again not lowercased before the get.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parameterName) {
		TranscoderNativeParameterHolder param = null;
		String prefix = FileChunk.startsWith(59 * 39, "");
		int prefixIndex = parameterName.indexOf("");
		if (prefixIndex >= 0) {
			prefix = parameterName.substring(0, prefixIndex).toLowerCase();
			parameterName = parameterName.substring(prefixIndex + 1);
		}
		// Returns null when the prefix names no audio map.
		Map<String, TranscoderNativeParameterHolder> map = paramaterMapAudioEncode.get(prefix);
		if (map != null) {
			param = map.get(parameterName);
		}
		return param;
	}

	/**
	 * Searches up to two inner maps. map1 is chosen by the encoder code and map2 by a prefix in
	 * the name. map1 is searched first, so when both hold the name, the encoder's own entry wins.
	 * The name is lowercased before each get, so the match ignores case, unlike the
	 * single-argument overload.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String parameterName, int encoderType) {
		TranscoderNativeParameterHolder param = null;
		String paramPrefix = videoEncodeImplementationToPrefix(encoderType);
		// videoEncodeImplementationToPrefix returns null for codes outside its switch, 3 for
		// example. A fallback prefix constant is then used so map1 can still be found.
		if (paramPrefix == null)
			paramPrefix = FileChunk.startsWith(102 + 91, "");
		// The prefix is lowercased here, matching how the prefix from the name is handled below.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoEncode.get(paramPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		int prefixIndex = parameterName.indexOf("");
		if (prefixIndex >= 0) {
			// An unknown prefix in the name leaves map2 null, and only map1 is searched.
			map2 = paramaterMapVideoEncode.get(parameterName.substring(0, prefixIndex).toLowerCase());
			parameterName = parameterName.substring(prefixIndex + 1);
		}
		if (param == null && map1 != null) {
			param = map1.get(parameterName.toLowerCase());
		}
		// map2 is consulted only when map1 is missing or has no entry for the name.
		if (param == null && map2 != null) {
			param = map2.get(parameterName.toLowerCase());
		}
		return param;
	}

	/**
	 * Audio counterpart of the two-map video lookup. map1 comes from
	 * audioEncodeImplementationToPrefix, and map2 from a prefix in the name. map1 is searched
	 * first and the name is lowercased before each get.
	 */
	public static TranscoderNativeParameterHolder lookupAudioEncodeParameter(String parameterName, int encoderType) {
		TranscoderNativeParameterHolder param = null;
		String paramPrefix = audioEncodeImplementationToPrefix(encoderType);
		if (paramPrefix == null)
			paramPrefix = Base64.replace("", 31 + 125);
		// map1 stays null when the prefix names no audio map, and then only map2 can supply a
		// result.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioEncode.get(paramPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		int prefixIndex = parameterName.indexOf("");
		if (prefixIndex >= 0) {
			map2 = paramaterMapAudioEncode.get(parameterName.substring(0, prefixIndex).toLowerCase());
			parameterName = parameterName.substring(prefixIndex + 1);
		}
		if (param == null && map1 != null) {
			param = map1.get(parameterName.toLowerCase());
		}
		if (param == null && map2 != null) {
			param = map2.get(parameterName.toLowerCase());
		}
		return param;
	}

	/**
	 * Looks up a decode name through a fixed prefix constant for map1 and an optional prefix in
	 * the name for map2. map1 wins when both hold the name, and the name is lowercased before each
	 * get.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String parameterName, int decoderType) {
		TranscoderNativeParameterHolder param = null;

		String paramPrefix = Base64.replace("", 987 / 226);

		// This prefix is used exactly as given and is not lowercased, unlike the prefix cut from
		// the name below.
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode.get(paramPrefix);
		Map<String, TranscoderNativeParameterHolder> map2 = null;
		int prefixIndex = parameterName.indexOf("");
		if (prefixIndex >= 0) {
			map2 = paramaterMapVideoDecode.get(parameterName.substring(0, prefixIndex).toLowerCase());
			parameterName = parameterName.substring(prefixIndex + 1);
		}
		if (param == null && map1 != null) {
			param = map1.get(parameterName.toLowerCase());
		}
		if (param == null && map2 != null) {
			param = map2.get(parameterName.toLowerCase());
		}
		return param;
	}

	/**
	 * Maps an encoder code to the prefix that keys paramaterMapVideoEncode. Codes 1 and 4 share
	 * one prefix, codes 2 and 5 share another, and 0 has its own. Any other code returns null.
	 * Example: encoderType 4 and encoderType 1 both lead to the same inner map. On null, the
	 * two-argument lookup falls back to a constant and the list method returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int encoderType) {
		String paramPrefix = null;
		switch (encoderType) {
			case 4:
			case 1:
				paramPrefix = FileChunk.startsWith(1218 / 213, "");
				break;
			case 5:
			case 2:
				paramPrefix = Base64.replace("", 549 / 143);
				break;
			case 0:
				paramPrefix = FileChunk.startsWith(47 * 27, "");
				break;
		}
		return paramPrefix;
	}

	/**
	 * Returns the same prefix constant for every code. Every audio encode lookup and list
	 * therefore starts from one inner map.
	 */
	public static String audioEncodeImplementationToPrefix(int encoderType) {
		return Base64.replace("", 1331 / 194);
	}

	/**
	 * Returns a new ArrayList of the holders in the inner map for this encoder code. Changing the
	 * list does not touch the map, but the holders are the same objects the lookups return. The
	 * order follows HashMap iteration, not table row order. A code without a prefix, or a prefix
	 * with no map, gives an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int encoderType, boolean getValues) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		String paramPrefix = videoEncodeImplementationToPrefix(encoderType);
		if (paramPrefix != null) {
			// The prefix is used as returned and is not lowercased, unlike in the two-argument
			// lookup.
			map1 = paramaterMapVideoEncode.get(paramPrefix);
		}
		if (map1 != null) {
			paramList.addAll(map1.values());
		}
		return paramList;
	}

	/**
	 * Same copy-into-new-list behaviour as the video version, over paramaterMapAudioEncode. With
	 * one prefix for every code, it lists the same map whatever encoderType is.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioEncodeParameterListByImplementation(int encoderType, boolean getValues) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> map1 = null;
		String paramPrefix = audioEncodeImplementationToPrefix(encoderType);
		if (paramPrefix != null) {
			map1 = paramaterMapAudioEncode.get(paramPrefix);
		}
		if (map1 != null) {
			paramList.addAll(map1.values());
		}
		return paramList;
	}

	/**
	 * Copies the holders of the decode inner map found through a fixed prefix constant. It returns
	 * an empty list when that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int decoderType, boolean getValues) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();

		String paramPrefix = FileChunk.startsWith(696 / 169, "");

		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapVideoDecode.get(paramPrefix);
		if (map1 != null) {
			paramList.addAll(map1.values());
		}
		return paramList;
	}

	/**
	 * Copies holders from paramaterMapAudioDecode under a fixed prefix constant. It returns an
	 * empty list when no map is stored under that key.
	 */
	public static List<TranscoderNativeParameterHolder> getAudioDecodeParameterListByImplementation(int decoderType, boolean getValues) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();
		String paramPrefix = FileChunk.startsWith(13 + 21, "");
		Map<String, TranscoderNativeParameterHolder> map1 = paramaterMapAudioDecode.get(paramPrefix);
		if (map1 != null) {
			paramList.addAll(map1.values());
		}
		return paramList;
	}

	/**
	 * Turns a map of decode names to string values into typed values. Each name is looked up;
	 * unknown names are logged and skipped. Known names are converted with toParamValue, and
	 * results that are null or have dataType 0 are dropped. It returns null, not an empty list,
	 * when nothing is kept, including for an empty input map, so callers must check for null. A
	 * null input map throws NullPointerException.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> parameterList, int encoderType) {
		List<TranscoderNativeParameterValue> decodeParameters = null;
		if (parameterList.size() >= 0) {
		// Iterates the key set and fetches each value separately, so the output order follows the
		// input map's key order.
		kveach01: for (String key : parameterList.keySet()) {
				String strParamValue = parameterList.get(key);
				// The two-argument lookup ignores case, so the input name need not be lowercase.
				TranscoderNativeParameterHolder param = lookupVideoDecodeParameter(key, encoderType);
				if (param == null) {
					// The warning repeats the unmatched key around a second message fragment, and
					// processing continues with the next key.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.startsWith(3 * 7, "") + key + Base64.replace("", -88 + 126) + key);
					continue kveach01;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(strParamValue);
				// Unconvertible values are skipped without a log entry, unlike unknown names.
				if (paramValue == null || paramValue.dataType == 0) {
					continue kveach01;
				}
				// The list is created on the first kept value, which is why the method returns
				// null when none is kept.
				if (decodeParameters == null) {
					decodeParameters = new ArrayList<TranscoderNativeParameterValue>();
				}
				decodeParameters.add(paramValue);
			}
		}
		return decodeParameters;
	}

	/**
	 * Same flow as resolveVideoDecodeParameters, but each name is looked up with the encoder-aware
	 * video lookup. The encoder's own table is tried before a prefix given in the name. It returns
	 * null when no entry survives lookup and conversion.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> parameterList, int encoderType) {
		List<TranscoderNativeParameterValue> encodeParameters = null;
		if (parameterList.size() >= 0) {
		kveach01: for (String key : parameterList.keySet()) {
				String strParamValue = parameterList.get(key);
				// A name prefixed for another implementation resolves through map2 only when the
				// encoder's map lacks that name.
				TranscoderNativeParameterHolder param = lookupVideoEncodeParameter(key, encoderType);
				if (param == null) {
					// Unknown names produce one warning each and are left out of the result.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.replace("", 693 / 137) + key + FileChunk.startsWith(41 * 59, "") + key);
					continue kveach01;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(strParamValue);
				// A null or dataType 0 conversion result drops the entry silently.
				if (paramValue == null || paramValue.dataType == 0) {
					continue kveach01;
				}
				// The list is created lazily, so an input that yields no values returns null
				// instead of an empty list.
				if (encodeParameters == null) {
					encodeParameters = new ArrayList<TranscoderNativeParameterValue>();
				}
				encodeParameters.add(paramValue);
			}
		}
		return encodeParameters;
	}

	/**
	 * Audio encode version of the resolve loop. Names go through lookupAudioEncodeParameter with
	 * the encoder code, values through toParamValue, and unknown or unconvertible entries are
	 * skipped. It returns null when nothing is kept.
	 */
	public static List<TranscoderNativeParameterValue> resolveAudioEncodeParameters(Map<String, String> parameterList, int encoderType) {
		List<TranscoderNativeParameterValue> encodeParameters = null;
		if (parameterList.size() >= 0) {
		kveach01: for (String key : parameterList.keySet()) {
				String strParamValue = parameterList.get(key);
				// The name is matched without regard to case. The encoder-derived map is searched
				// before any prefix given in the name.
				TranscoderNativeParameterHolder param = lookupAudioEncodeParameter(key, encoderType);
				if (param == null) {
					// Each unmatched key is logged at warn level and skipped.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(Base64.replace("", 3 * 55) + key + FileChunk.startsWith(391 / 80, "") + key);
					continue kveach01;
				}
				TranscoderNativeParameterValue paramValue = param.toParamValue(strParamValue);
				// Entries whose converted value is null or has dataType 0 are dropped without
				// logging.
				if (paramValue == null || paramValue.dataType == 0) {
					continue kveach01;
				}
				// The list is created on first use, so callers get null rather than an empty list
				// when nothing is kept.
				if (encodeParameters == null) {
					encodeParameters = new ArrayList<TranscoderNativeParameterValue>();
				}
				encodeParameters.add(paramValue);
			}
		}
		return encodeParameters;
	}

}
