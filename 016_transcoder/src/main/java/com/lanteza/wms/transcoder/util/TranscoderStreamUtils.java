/*
 * Maps the transcoder's numeric ids to and from their text forms, converts native BGRA frames to
 * images, and reads transcoding templates. loadTemplate parses the XML and builds one destination
 * per encode through setVideo and setOutput. It registers each destination on the stream, then
 * builds the name groups. All methods are static and keep no state.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderSessionNative;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationBase;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Names and ids of the transcoder's settings, template loading and frame conversion.
 */
public class TranscoderStreamUtils
{
	/**
	 * The index is the fit-mode id; slot 0 is empty, so valid ids start at 1.
	 */
	private static final String[] FITMODES = { null, "letterbox", "fitwidth", "fitheight", "crop", "stretch", "matchsource" };
	/**
	 * The index is the profile id; names sit only at 0, 2 and 5, and the null slots never match.
	 */
	private static final String[] VIDEOPROFILES = { "baseline", null, "main", null, null, "high" };

	public static String frameSizeFitModeToString(int fitMode)
	{
		// Out-of-range ids, including 0, return null.
		return fitMode > 0 && fitMode < FITMODES.length ? FITMODES[fitMode] : null;
	}

	public static int frameSizeFitModeToId(String fitMode)
	{
		// Matching ignores case and hyphens: "Fit-Width" becomes "FitWidth" and matches index 2.
		// Null or unknown names give -1.
		for (int i = 1; fitMode != null && i < FITMODES.length; i++)
			if (FITMODES[i].equalsIgnoreCase(fitMode.replace("-", "")))
				return i;
		return -1;
	}

	/**
	 * The H.264 profile id the engine takes (baseline when unknown).
	 */
	public static long videoProfileToId(String profile)
	{
		// "Main" returns 2 and "HIGH" returns 5. equalsIgnoreCase against a null slot is false, so
		// a name can never return those ids.
		for (int i = 0; profile != null && i < VIDEOPROFILES.length; i++)
			if (profile.equalsIgnoreCase(VIDEOPROFILES[i]))
				return i;
		return TranscoderSessionNative.H264_BASELINE;
	}

	public static String videoEncoderImplementationIdToString(int codec, int implementation)
	{
		// Only the implementation decides the label: codec is not consulted, and unlisted ids fall
		// to "Default".
		switch (implementation)
		{
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC:
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_QUICKSYNC2:
			return "QuickSync";
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA:
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_NVIDIACUDA2:
			return "NVCUDA";
		case TranscoderStream.ENCODING_VIDEO_IMPLEMENTATION_H264_OPENCL:
			return "OpenCL";
		default:
			return "Default";
		}
	}

	/**
	 * The four characters of a fourcc, low byte first.
	 */
	public static String fourccToString(int fourcc)
	{
		// Each byte becomes one char: 0x44434241 gives "ABCD".
		return new String(new char[] { (char)(fourcc & 0xFF), (char)((fourcc >> 8) & 0xFF), (char)((fourcc >> 16) & 0xFF), (char)((fourcc >> 24) & 0xFF) });
	}

	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame frame)
	{
		// Null or invalid frames give null rather than an empty image.
		if (frame == null || !frame.isValid())
			return null;
		BufferedImage image = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		byte[] b = frame.bytes;
		for (int y = 0; y < frame.getHeight(); y++)
		{
			for (int x = 0; x < frame.getWidth(); x++)
			{
				int i = (y * frame.getWidth() + x) * 4;
				// Bytes run blue, green, red, alpha, so offset +2 is red and +1 is green. Alpha is
				// dropped because the image is TYPE_INT_RGB.
				image.setRGB(x, y, ((b[i + 2] & 0xFF) << 16) | ((b[i + 1] & 0xFF) << 8) | (b[i] & 0xFF));
			}
		}
		return image;
	}

	public static boolean doesTemplateExist(String templateURL)
	{
		try
		{
			// Existence means the URL opens; any failure, including a malformed URL, gives false.
			InputStream in = new URL(templateURL).openStream();
			in.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Reads a template: each Encode element of the root is a destination (Name, StreamName, Enable) with Video and Audio
	 * (Codec, Implementation, Bitrate) and passes data through. A codec of -1 passes through, -2 disables. Video also
	 * takes FrameSize (Width, Height, FitMode), Profile and KeyFrameInterval (Interval, FollowSource). Each StreamNameGroup
	 * element of the root is a name group (Name) whose Member elements name its destinations.
	 */
	public static boolean loadTemplate(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream, String templateURL)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are turned off, so the parser does not pull
			// in outside files that a template names.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = dbf.newDocumentBuilder().parse(templateURL);
			// getElementsByTagName searches all descendants, so Encode elements count at any
			// depth, not only directly under the root.
			NodeList encodes = doc.getDocumentElement().getElementsByTagName("Encode");
			for (int i = 0; i < encodes.getLength(); i++)
			{
				Element encode = (Element)encodes.item(i);
				TranscoderStreamDestination destination = new TranscoderStreamDestination();
				destination.setName(childText(encode, "Name"));
				destination.setStreamName(childText(encode, "StreamName"));
				// Only the text "false" disables; a missing Enable element leaves the destination
				// on.
				destination.setEnable(!"false".equalsIgnoreCase(childText(encode, "Enable")));
				Element video = child(encode, "Video");
				if (video != null)
					setVideo(destination.addVideo(), video);
				Element audio = child(encode, "Audio");
				if (audio != null)
					setOutput(destination.addAudio(), audio);
				// Every destination gets a data output, whatever the template says.
				destination.addData();
				// Destinations are registered one at a time. An exception in a later Encode leaves
				// the earlier ones on the stream while the method returns false.
				transcoderStream.putDestination(destination.getName(), destination);
			}
			NodeList groups = doc.getDocumentElement().getElementsByTagName("StreamNameGroup");
			for (int i = 0; i < groups.getLength(); i++)
			{
				Element group = (Element)groups.item(i);
				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(childText(group, "Name"));
				transcoderStream.getNameGroups().addNameGroup(nameGroup);
				NodeList members = group.getElementsByTagName("Member");
				for (int j = 0; j < members.getLength(); j++)
				{
					TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
					member.setName(members.item(j).getTextContent().trim());
					nameGroup.addMember(member);
				}
			}
			return true;
		}
		catch (Exception e)
		{
			// Any parse or number error is logged with the template URL and reported as false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error("TranscoderStreamUtils.loadTemplate[" + templateURL + "]: " + e.toString());
			return false;
		}
	}

	private static void setVideo(TranscoderStreamDestinationVideo video, Element elem)
	{
		// Codec, implementation and bitrate are set first, as for audio.
		setOutput(video, elem);
		Element frameSize = child(elem, "FrameSize");
		if (frameSize != null)
		{
			// When FrameSize is present, Width and Height are required. A missing one reaches
			// parseInt as null, and that number error aborts the whole template.
			video.setFrameSizeWidth(Integer.parseInt(childText(frameSize, "Width")));
			video.setFrameSizeHeight(Integer.parseInt(childText(frameSize, "Height")));
			// An unrecognized FitMode stores -1.
			if (child(frameSize, "FitMode") != null)
				video.setFrameSizeFitMode(frameSizeFitModeToId(childText(frameSize, "FitMode")));
		}
		if (child(elem, "Profile") != null)
			video.setProfile(childText(elem, "Profile"));
		Element keyFrameInterval = child(elem, "KeyFrameInterval");
		if (keyFrameInterval != null)
		{
			// Interval is required inside KeyFrameInterval; FollowSource is true only for the text
			// "true".
			video.setKeyFrameIntervalInterval(Integer.parseInt(childText(keyFrameInterval, "Interval")));
			video.setKeyFrameIntervalFollowSource("true".equalsIgnoreCase(childText(keyFrameInterval, "FollowSource")));
		}
	}

	private static void setOutput(TranscoderStreamDestinationBase output, Element elem)
	{
		output.init(output.getDestination());
		String codec = childText(elem, "Codec");
		// Absent elements leave the defaults: pass-through codec, default implementation and no
		// bitrate.
		if (codec != null)
			output.setCodec(Integer.parseInt(codec.trim()));
		String implementation = childText(elem, "Implementation");
		if (implementation != null)
			output.setImplementation(Integer.parseInt(implementation.trim()));
		String bitrate = childText(elem, "Bitrate");
		// The text goes through setBitrateStr, which keeps it and parses it only when it is
		// numeric.
		if (bitrate != null)
			output.setBitrateStr(bitrate);
	}

	private static Element child(Element parent, String name)
	{
		// Only direct children whose name matches exactly, case included, are considered; the
		// first match wins.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && node.getNodeName().equals(name))
				return (Element)node;
		return null;
	}

	private static String childText(Element parent, String name)
	{
		Element elem = child(parent, name);
		// The text is trimmed, and a missing child gives null, which callers treat as absent.
		return elem == null ? null : elem.getTextContent().trim();
	}
}
