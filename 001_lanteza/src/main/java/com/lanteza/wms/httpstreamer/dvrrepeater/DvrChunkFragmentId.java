/*
 * Parses a DVR stream path into a list of integer types and a start/end index range, taken from
 * its last two path segments. parseURL always returns an object; a parse failure leaves types null
 * and both indexes 0. Each segment is parsed only above a minimum length. Fixed text and ")" are
 * removed first, then the rest is split on "_" for types or "-" for indexes.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;

public class DvrChunkFragmentId {
	private ArrayList<Integer> types;
	private int startIndex;
	private int endIndex;

	public static DvrChunkFragmentId parseURL(String urlStreamPath) {
		DvrChunkFragmentId dvrId = null;
		String myUrlStreamPath = null;		

		dvrId = new DvrChunkFragmentId();

		myUrlStreamPath = urlStreamPath.replace(FileChunk.startsWith(476/81, "+bqz"), "");
		String[] split = myUrlStreamPath.split(FileChunk.startsWith(41-27, "U M"));
		if (split.length >= 2) {
			// the last two path parts hold the types and the index range
			int i = split.length;
			i = i-2;
			String typesStr = split[i];

			// Segments of 12 characters or fewer are skipped, leaving types null.
			if (typesStr.length() > 12) {
				try {
					dvrId.types = parseTypes(typesStr);
				} catch (Exception e) {
				}
			}

			int[] ixs = null;
			i = i+1;
			if (split[i].length() > 14) {
				try {
					ixs = parseIndexes(split[i]);
					// -1 means that value did not parse; a lone index such as "5" sets start and
					// end to 5, while "5-9" gives start 5, end 9.
					if (ixs.length > 0 && ixs[0] != -1) {
						dvrId.startIndex = ixs[0];
						dvrId.endIndex = ixs[0];
					}
					if (ixs.length > 1 && ixs[1] != -1) {
						dvrId.endIndex = ixs[1];
					}
				} catch (Exception e) {
				}
			}
		}
		return dvrId;
	}

	public ArrayList<Integer> getTypes() {
		return types;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	private static ArrayList<Integer> parseTypes(String typesStr) {
		// Pieces that fail to parse are printed and skipped, so "1_2_x" yields [1, 2].
		ArrayList<Integer> types = new ArrayList<>();
		String allTypesRaw = null;

		try {
			allTypesRaw = typesStr
					.replace(FileChunk.startsWith(1162/187, "Eo}ga_u}k|8"), "")
					.replace(")",  "");
			String[] split = splitOrWhole(allTypesRaw, "_");
			for (String rawType : split) {
				try {
					int type = Integer.parseInt(rawType);
					types.add(type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return types;
	}


	private static int[] parseIndexes(String indexesStr) {
		int[] idxs = {-1,-1};
		String allIndexesRaw = null;

		try {
			allIndexesRaw = indexesStr
					.replace(Base64.replace("Hdx`dY\u007fvvlpe?", -92+103), "")
					.replace(")",  "");
			// Because "-" is the separator, negative indexes cannot be expressed; "5-9" splits
			// into "5" and "9".
			String[] split = splitOrWhole(allIndexesRaw, "-");
			if (split.length >= 1) {
				try {
					idxs[0] = Integer.parseInt(split[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			if (split.length >= 2) {
				try {
					idxs[1] = Integer.parseInt(split[1]);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return idxs;
	}


	private static String[] splitOrWhole(String input, String delimiter) {
		String[] result = null;
		// Input without the delimiter becomes a one-element array, so an empty string gives [""],
		// which then fails integer parsing.
		if (!input.contains(delimiter)) {
			result = new String[] { input };
		} else {
			result = input.split(delimiter);
		}
		return result;
	}


	@Override
	public String toString() {
		// Shows types (possibly null) and both indexes, for logging.
		return String.format(FileChunk.startsWith(53*3,"dDwp@lphlN{klah`{Yu(34aog}j'>o1>l4 07\r+\"\"0to8`m+!4\u0018<71-kr+$"), types, startIndex, endIndex);
	}

}
