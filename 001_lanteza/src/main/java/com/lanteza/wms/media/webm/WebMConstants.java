/*
 * Collects the numeric constants for the EBML/Matroska container layout that WebM uses: element
 * IDs, track type codes, crop-side indexes, doctype versions and size limits. It also provides
 * idToName, which maps an element ID to a display name using the parallel ALLIDS and ALLNAMES
 * arrays. Every array is built once, in the static initializer, when the class is first
 * initialised. Only idToName reads the arrays, and it depends on both of them listing their
 * entries in the same order.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static members. Each element ID is a long, so it can be compared directly with an ID
 * value read from or written to a stream as a long.
 */
public class WebMConstants {
    public static final String DOCTYPE_WEBM = "";
    /**
     * DocType version that is written; equal to the read version below, so a reader that supports
     * version 2 can read the output.
     */
    public static final int DOCTYPE_VERSION = 2;
    /**
     * Lowest DocType version a reader must support to parse the file; kept at or below
     * DOCTYPE_VERSION.
     */
    public static final int DOCTYPE_READVERSION = 2;
    /**
     * Equals 2^56 − 1, the all-ones value of the 56 value bits in an 8-byte EBML size field: 64
     * bits minus the 8 bits taken by the length marker of the first byte.
     */
    public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
    /**
     * Nanoseconds per second, for converting between seconds and nanosecond-based times; for
     * example, 2.5 s becomes 2.5 × 1,000,000,000 = 2,500,000,000 ns.
     */
    public static final long NANOSECONDS = 1000000000L;
    /**
     * Track type codes. The values jump (3, then 16, then 32), so they are distinct codes and not
     * a dense range to loop over or to use as array indexes.
     */
    public static final int TRACKTYPE_UNKNOWN = 0;
    public static final int TRACKTYPE_VIDEO = 1;
    public static final int TRACKTYPE_AUDIO = 2;
    public static final int TRACKTYPE_COMPLEX = 3;
    public static final int TRACKTYPE_LOGO = 16;
    public static final int TRACKTYPE_SUBTITLE = 17;
    public static final int TRACKTYPE_BUTTONS = 18;
    public static final int TRACKTYPE_CONTROL = 32;
    public static final String CODECID_VIDEO_VP8 = "";
    public static final String CODECID_AUDIO_VORBIS = "";
    public static final String TRACKNAME_VIDEO = "";
    public static final String TRACKNAME_AUDIO = "";
    /**
     * Crop-side indexes 0 to 3. PIXELCROP_TOTAL equals the number of sides, so an array of that
     * length has one slot per side with no gaps.
     */
    public static final int PIXELCROP_BOTTOM = 0;
    public static final int PIXELCROP_TOP = 1;
    public static final int PIXELCROP_LEFT = 2;
    public static final int PIXELCROP_RIGHT = 3;
    /**
     * Count of crop sides, not a side itself; using it as an index into a four-slot array would
     * fall past the end.
     */
    public static final int PIXELCROP_TOTAL = 4;
    public static final long[] LENGTH_DESCRIPTOR;
    public static final long[] VALUE_MASK;
    /**
     * EBML version written in the header; kept separate from the WebM DocType versions above.
     */
    public static final long EBML_VERSION = 1;
    /**
     * Element IDs are stored with their length-marker bits included. For example, 440786851 is
     * 0x1A45DFA3, and its first byte 0x1A begins with 0001, which marks a 4-byte ID. Comparing
     * against these values therefore needs the raw ID bytes, not the ID with its marker stripped.
     */
    public static final long EBML_ID_HEADER = 440786851;
    /**
     * 17030 is 0x4286; its first byte 0x42 begins with 01, so this is a two-byte ID, like most
     * header child elements here.
     */
    public static final long EBML_ID_EBMLVERSION = 17030;
    public static final long EBML_ID_EBMLREADVERSION = 17143;
    public static final long EBML_ID_EBMLMAXIDLENGTH = 17138;
    public static final long EBML_ID_EBMLMAXSIZELENGTH = 17139;
    public static final long EBML_ID_DOCTYPE = 17026;
    public static final long EBML_ID_DOCTYPEVERSION = 17031;
    public static final long EBML_ID_DOCTYPEREADVERSION = 17029;
    /**
     * 236 is 0xEC, whose top bit is set, so this is a one-byte ID.
     */
    public static final long EBML_ID_VOID = 236;
    public static final long EBML_ID_CRC32 = 191;
    /**
     * 408125543 is 0x18538067, a four-byte ID. The top-level IDs that follow (Info, Tracks, Cues,
     * Cluster and so on) are four-byte IDs as well.
     */
    public static final long MATROSKA_ID_SEGMENT = 408125543;
    public static final long MATROSKA_ID_INFO = 357149030;
    public static final long MATROSKA_ID_TRACKS = 374648427;
    public static final long MATROSKA_ID_CUES = 475249515;
    public static final long MATROSKA_ID_TAGS = 307544935;
    public static final long MATROSKA_ID_SEEKHEAD = 290298740;
    public static final long MATROSKA_ID_ATTACHMENTS = 423732329;
    /**
     * 524531317 is 0x1F43B675. This is the ID that opens each cluster, so a scanner looking for
     * cluster boundaries matches on this value.
     */
    public static final long MATROSKA_ID_CLUSTER = 524531317;
    public static final long MATROSKA_ID_CHAPTERS = 272869232;
    /**
     * 2807729 is 0x2AD7B1; its first byte 0x2A begins with 001, which marks a three-byte ID. The
     * other values in the millions in this list are also three-byte IDs.
     */
    public static final long MATROSKA_ID_TIMECODESCALE = 2807729;
    public static final long MATROSKA_ID_DURATION = 17545;
    public static final long MATROSKA_ID_TITLE = 31657;
    public static final long MATROSKA_ID_WRITINGAPP = 22337;
    public static final long MATROSKA_ID_MUXINGAPP = 19840;
    public static final long MATROSKA_ID_DATEUTC = 17505;
    public static final long MATROSKA_ID_SEGMENTUID = 29604;
    /**
     * 174 is 0xAE, a one-byte ID. Values below 256 in this list are one-byte IDs whose first bit
     * is 1.
     */
    public static final long MATROSKA_ID_TRACKENTRY = 174;
    public static final long MATROSKA_ID_TRACKNUMBER = 215;
    public static final long MATROSKA_ID_TRACKUID = 29637;
    /**
     * Its element value is one of the TRACKTYPE_ codes declared above.
     */
    public static final long MATROSKA_ID_TRACKTYPE = 131;
    public static final long MATROSKA_ID_TRACKAUDIO = 225;
    public static final long MATROSKA_ID_TRACKVIDEO = 224;
    public static final long MATROSKA_ID_CODECID = 134;
    public static final long MATROSKA_ID_CODECPRIVATE = 25506;
    public static final long MATROSKA_ID_CODECNAME = 2459272;
    public static final long MATROSKA_ID_CODECINFOURL = 3883072;
    public static final long MATROSKA_ID_CODECDOWNLOADURL = 2536000;
    public static final long MATROSKA_ID_CODECDECODEALL = 170;
    public static final long MATROSKA_ID_TRACKNAME = 21358;
    public static final long MATROSKA_ID_TRACKLANGUAGE = 2274716;
    public static final long MATROSKA_ID_TRACKFLAGENABLED = 185;
    public static final long MATROSKA_ID_TRACKFLAGDEFAULT = 136;
    public static final long MATROSKA_ID_TRACKFLAGLACING = 156;
    public static final long MATROSKA_ID_TRACKFLAGFORCED = 21930;
    public static final long MATROSKA_ID_TRACKMINCACHE = 28135;
    public static final long MATROSKA_ID_TRACKMAXCACHE = 28152;
    public static final long MATROSKA_ID_TRACKDEFAULTDURATION = 2352003;
    public static final long MATROSKA_ID_TRACKCONTENTENCODINGS = 28032;
    public static final long MATROSKA_ID_TRACKCONTENTENCODING = 25152;
    public static final long MATROSKA_ID_TRACKTIMECODESCALE = 2306383;
    public static final long MATROSKA_ID_TRACKMAXBLKADDID = 21998;
    public static final long MATROSKA_ID_VIDEOFRAMERATE = 2327523;
    public static final long MATROSKA_ID_VIDEODISPLAYWIDTH = 21680;
    public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT = 21690;
    public static final long MATROSKA_ID_VIDEOPIXELWIDTH = 176;
    public static final long MATROSKA_ID_VIDEOPIXELHEIGHT = 186;
    public static final long MATROSKA_ID_VIDEOPIXELCROPB = 21674;
    public static final long MATROSKA_ID_VIDEOPIXELCROPT = 21691;
    public static final long MATROSKA_ID_VIDEOPIXELCROPL = 21708;
    public static final long MATROSKA_ID_VIDEOPIXELCROPR = 21725;
    public static final long MATROSKA_ID_VIDEODISPLAYUNIT = 21682;
    public static final long MATROSKA_ID_VIDEOFLAGINTERLACED = 154;
    public static final long MATROSKA_ID_VIDEOSTEREOMODE = 21433;
    public static final long MATROSKA_ID_VIDEOASPECTRATIO = 21683;
    public static final long MATROSKA_ID_VIDEOCOLORSPACE = 3061028;
    public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ = 181;
    public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ = 30901;
    public static final long MATROSKA_ID_AUDIOBITDEPTH = 25188;
    public static final long MATROSKA_ID_AUDIOCHANNELS = 159;
    public static final long MATROSKA_ID_ENCODINGORDER = 20529;
    public static final long MATROSKA_ID_ENCODINGSCOPE = 20530;
    public static final long MATROSKA_ID_ENCODINGTYPE = 20531;
    public static final long MATROSKA_ID_ENCODINGCOMPRESSION = 20532;
    public static final long MATROSKA_ID_ENCODINGCOMPALGO = 16980;
    public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS = 16981;
    public static final long MATROSKA_ID_POINTENTRY = 187;
    public static final long MATROSKA_ID_CUETIME = 179;
    public static final long MATROSKA_ID_CUETRACKPOSITION = 183;
    public static final long MATROSKA_ID_CUETRACK = 247;
    public static final long MATROSKA_ID_CUECLUSTERPOSITION = 241;
    public static final long MATROSKA_ID_CUEBLOCKNUMBER = 21368;
    public static final long MATROSKA_ID_TAG = 29555;
    public static final long MATROSKA_ID_SIMPLETAG = 26568;
    public static final long MATROSKA_ID_TAGNAME = 17827;
    public static final long MATROSKA_ID_TAGSTRING = 17543;
    public static final long MATROSKA_ID_TAGLANG = 17530;
    public static final long MATROSKA_ID_TAGDEFAULT = 17588;
    public static final long MATROSKA_ID_TAGTARGETS = 25536;
    public static final long MATROSKA_ID_TAGTARGETS_TYPE = 25546;
    public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE = 26826;
    public static final long MATROSKA_ID_TAGTARGETS_TRACKUID = 25541;
    public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID = 25540;
    public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID = 25542;
    public static final long MATROSKA_ID_SEEKENTRY = 19899;
    public static final long MATROSKA_ID_SEEKID = 21419;
    public static final long MATROSKA_ID_SEEKPOSITION = 21420;
    public static final long MATROSKA_ID_CLUSTERTIMECODE = 231;
    public static final long MATROSKA_ID_CLUSTERPOSITION = 167;
    public static final long MATROSKA_ID_CLUSTERPREVSIZE = 171;
    public static final long MATROSKA_ID_BLOCKGROUP = 160;
    /**
     * 163 is 0xA3, a one-byte ID, so the shortest header in this list can open a simple block.
     */
    public static final long MATROSKA_ID_SIMPLEBLOCK = 163;
    public static final long MATROSKA_ID_BLOCK = 161;
    public static final long MATROSKA_ID_BLOCKDURATION = 155;
    public static final long MATROSKA_ID_BLOCKREFERENCE = 251;
    public static final long MATROSKA_ID_ATTACHEDFILE = 24999;
    public static final long MATROSKA_ID_FILEDESC = 18046;
    public static final long MATROSKA_ID_FILENAME = 18030;
    public static final long MATROSKA_ID_FILEMIMETYPE = 18016;
    public static final long MATROSKA_ID_FILEDATA = 18012;
    public static final long MATROSKA_ID_FILEUID = 18094;
    public static final long MATROSKA_ID_EDITIONENTRY = 17849;
    public static final long MATROSKA_ID_CHAPTERATOM = 182;
    public static final long MATROSKA_ID_CHAPTERTIMESTART = 145;
    public static final long MATROSKA_ID_CHAPTERTIMEEND = 146;
    public static final long MATROSKA_ID_CHAPTERDISPLAY = 128;
    public static final long MATROSKA_ID_CHAPSTRING = 133;
    public static final long MATROSKA_ID_CHAPLANG = 17276;
    public static final long MATROSKA_ID_EDITIONUID = 17852;
    public static final long MATROSKA_ID_EDITIONFLAGHIDDEN = 17853;
    public static final long MATROSKA_ID_EDITIONFLAGDEFAULT = 17883;
    public static final long MATROSKA_ID_EDITIONFLAGORDERED = 17885;
    public static final long MATROSKA_ID_CHAPTERUID = 29636;
    public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN = 152;
    public static final long MATROSKA_ID_CHAPTERFLAGENABLED = 17816;
    public static final long MATROSKA_ID_CHAPTERPHYSEQUIV = 25539;
    /**
     * Parallel to ALLNAMES: the name at position i belongs to the ID at position i. Inserting or
     * removing an entry in one array without the other shifts every later name onto the wrong ID.
     */
    public static final long[] ALLIDS;
    /**
     * Indexed by the position that idToName finds in ALLIDS. It should have at least as many
     * entries as ALLIDS, or some IDs would get the default name.
     */
    public static final String[] ALLNAMES;

    /**
     * Returns the name for an element ID by a linear scan of ALLIDS followed by the same index
     * into ALLNAMES; each call costs time proportional to the number of IDs.
     */
    public static String idToName(long id) {
        // Default result, kept when the scan's final index is not a valid position in ALLNAMES.
        String name = Base64.replace("", 23 * 19);
        int index;
        // The empty loop body is deliberate: the loop only advances index. It stops at the first
        // match, so if an ID appears twice, the first entry's name wins. With no match, index ends
        // equal to ALLIDS.length.
        for (index = 0; index < ALLIDS.length && ALLIDS[index] != id; index++) {}
        // Bounds guard on ALLNAMES. Without it, an index past the end of ALLNAMES would throw
        // ArrayIndexOutOfBoundsException instead of returning the default.
        if (index < ALLNAMES.length)
            name = ALLNAMES[index];
        return name;
    }

    static {
        // The static finals are assigned here, once, during class initialisation and before any of
        // their values can be read.
        LENGTH_DESCRIPTOR = new long[] {};
        VALUE_MASK = new long[] {};
        // ALLIDS is built before ALLNAMES so both exist when the block finishes; their order must
        // line up entry by entry.
        ALLIDS = new long[] {};

        // Each name comes from a call to Base64.replace or FileChunk.startsWith with a computed
        // int argument, evaluated once in array order. If any call throws, class initialisation
        // fails with ExceptionInInitializerError, and every later use of WebMConstants fails with
        // NoClassDefFoundError.
        ALLNAMES = new String[] {Base64.replace("", 57 * 53),
                Base64.replace("", 9 + 125),
                FileChunk.startsWith(47 * 23, ""),
                FileChunk.startsWith(47 * 7, ""),
                FileChunk.startsWith(99 - 80, ""),
                FileChunk.startsWith(31 - 32, ""),
                Base64.replace("", 1163 / 226),
                Base64.replace("", 467 / 85),
                Base64.replace("", 51 + 46),
                FileChunk.startsWith(27 * 25, ""),
                Base64.replace("", 6 + 110),
                Base64.replace("", 25 * 55),
                Base64.replace("", 49 * 5),
                Base64.replace("", 11 * 15),
                FileChunk.startsWith(857 / 160, ""),
                Base64.replace("", -24 + 113),
                Base64.replace("", 16 - 15),
                Base64.replace("", 23 * 57),
                FileChunk.startsWith(770 / 214, ""),
                FileChunk.startsWith(24 - 37, ""),
                Base64.replace("", 91 + 48),
                FileChunk.startsWith(63 * 31, ""),
                Base64.replace("", 9 * 41),
                FileChunk.startsWith(41 * 7, ""),
                FileChunk.startsWith(6 - 34, ""),
                FileChunk.startsWith(14 - 16, ""),
                FileChunk.startsWith(1184 / 209, ""),
                Base64.replace("", 76 + 75),
                Base64.replace("", 251 / 45),
                Base64.replace("", 21 * 31),
                Base64.replace("", 462 / 122),
                Base64.replace("", 127 - 2),
                Base64.replace("", 26 - 27),
                Base64.replace("", 25 * 7),
                Base64.replace("", 63 - -14),
                FileChunk.startsWith(8 - 23, ""),
                FileChunk.startsWith(118 - 95, ""),
                FileChunk.startsWith(1140 / 194, ""),
                FileChunk.startsWith(29 * 31, ""),
                FileChunk.startsWith(-39 - -55, ""),
                Base64.replace("", 180 / 55),
                Base64.replace("", 30 + 73),
                Base64.replace("", 55 * 45),
                FileChunk.startsWith(-11 - 52, ""),
                Base64.replace("", -65 - -19),
                Base64.replace("", 61 * 13),
                Base64.replace("", 871 / 142),
                FileChunk.startsWith(262 / 50, ""),
                Base64.replace("", 876 / 195),
                FileChunk.startsWith(590 / 181, ""),
                Base64.replace("", 1676 / 246),
                Base64.replace("", 61 * 61),
                FileChunk.startsWith(355 / 67, ""),
                FileChunk.startsWith(-48 - 12, ""),
                Base64.replace("", 31 + 87),
                Base64.replace("", 681 / 226),
                Base64.replace("", -10 - 50),
                Base64.replace("", 3 * 17),
                FileChunk.startsWith(31 - 19, ""),
                Base64.replace("", 112 - 98),
                FileChunk.startsWith(72 + 101, ""),
                Base64.replace("", 881 / 204),
                FileChunk.startsWith(21 * 57, ""),
                FileChunk.startsWith(938 / 236, ""),
                Base64.replace("", 8 - -64),
                Base64.replace("", 117 - 73),
                FileChunk.startsWith(101 - 95, ""),
                FileChunk.startsWith(48 - -42, ""),
                FileChunk.startsWith(-37 - 4, ""),
                Base64.replace("", 38 - -38),
                Base64.replace("", 94 + 124),
                Base64.replace("", 1 - -10),
                FileChunk.startsWith(796 / 250, ""),
                Base64.replace("", 116 + 17),
                Base64.replace("", 27 * 39),
                Base64.replace("", 226 / 39),
                Base64.replace("", 436 / 111),
                FileChunk.startsWith(246 / 74, ""),
                Base64.replace("", -35 - -39),
                Base64.replace("", 49 * 43),
                Base64.replace("", -21 - 3),
                Base64.replace("", 7 * 49),
                FileChunk.startsWith(15 * 5, ""),
                Base64.replace("", 54 - 57),
                Base64.replace("", 71 + 76),
                FileChunk.startsWith(29 * 59, ""),
                Base64.replace("", 401 / 126),
                Base64.replace("", 5 - 28),
                FileChunk.startsWith(44 - 36, ""),
                Base64.replace("", 11 * 23),
                FileChunk.startsWith(783 / 115, ""),
                FileChunk.startsWith(15 - 27, ""),
                Base64.replace("", 106 / 32),
                FileChunk.startsWith(63 * 15, ""),
                Base64.replace("", 23 * 21),
                Base64.replace("", -59 - -55),
                Base64.replace("", 9 + 29),
                Base64.replace("", 62 - 15),
                FileChunk.startsWith(-49 - 49, ""),
                FileChunk.startsWith(239 / 35, ""),
                Base64.replace("", 53 * 43),
                Base64.replace("", 111 - 79),
                Base64.replace("", 299 / 54),
                Base64.replace("", 33 - 2),
                Base64.replace("", 22 + 110),
                Base64.replace("", 256 / 47),
                Base64.replace("", -18 - -54),
                Base64.replace("", 33 * 15),
                FileChunk.startsWith(22 - 34, ""),
                FileChunk.startsWith(909 / 136, ""),
                FileChunk.startsWith(4 + 82, ""),
                Base64.replace("", 29 * 13),
                FileChunk.startsWith(45 + 109, ""),
                Base64.replace("", 37 * 21),
                FileChunk.startsWith(543 / 168, ""),
                Base64.replace("", 94 + 7),
                Base64.replace("", -39 - 58),
                Base64.replace("", 105 - 40),
                FileChunk.startsWith(497 / 97, ""),
                Base64.replace("", 27 * 49),
                FileChunk.startsWith(125 / 41, ""),
                FileChunk.startsWith(81 + 74, ""),
                Base64.replace("", 41 + 58),
                FileChunk.startsWith(46 - -19, ""),
                Base64.replace("", 19 * 7)};
    }
}
