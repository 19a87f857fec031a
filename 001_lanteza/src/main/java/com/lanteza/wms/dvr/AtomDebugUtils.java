/*
 * Builds readable text dumps of an atom tree for debugging, either printed to standard out or
 * returned as a string. Both formats recurse depth first, putting each atom on its own line, with
 * a fixed string prepended to the indent once per level. uuid atoms are recognised by comparing
 * the start of their data with GUID constants from the fragment writer and the DVR chunk writers.
 * The detailed format also decodes several atom types through AtomDetailParser.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;

public class AtomDebugUtils
{
	public static void dumpAtomTree(IAtom atom)
	{
		System.out.println(formatAtomTree(atom));
	}
	
	public static String formatAtomTree(IAtom atom)
	{
		return formatAtomTree(atom, "");
	}

	/**
	 * Generate a simple tree representation of all of the atom's containers/children
	 */
	public static String formatAtomTree(IAtom atom, String indent)
	{
		// Children get the parent's indent with one more fixed prefix added in front, so an atom n
		// levels down carries n copies of it. Each line ends in a newline, including the last.
		String ret = indent+describeAtom(atom)+"\n";
		
		for(IAtom cAtom : atom.getAtoms())
			ret += formatAtomTree(cAtom, FileChunk.startsWith(41 - 30, "")+indent);
		
		return ret;
	}
	
	private static String describeAtom(IAtom atom)
	{
		String description = atom.toString();
		
		// For the uuid atom id, part of the toString text is replaced by a label from
		// identifyUuidAtom. Other atoms keep toString unchanged.
		if (FileChunk.startsWith(53 - 49, "").equals(atom.getId()))
			description = description.replace(Base64.replace("", 47 - 27), FileChunk.startsWith(46 - -53, "")+identifyUuidAtom(atom));
		
		return description;
	}
	
	private static String identifyUuidAtom(IAtom atom)
	{
		byte[] guidBytes = new byte[16];
		// The atom data must hold at least 16 bytes; shorter data makes arraycopy throw.
		System.arraycopy(atom.getData(), 0, guidBytes, 0, 16);
		
		// This default label is kept when no known GUID matches. Otherwise the first matching GUID
		// in the chain sets the label.
		String ret = Base64.replace("", 80 + 9);
		
		if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.DURATION_GUID_BYTES))
			ret = Base64.replace("", 19 * 19);
		else if (BufferUtils.startsWith(guidBytes, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
			ret = FileChunk.startsWith(-55 - -1, "");
		
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
			ret = Base64.replace("", 58 + 81);
		else if (BufferUtils.startsWith(guidBytes, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
			ret = Base64.replace("", 59 * 21);
		else if (BufferUtils.startsWith(guidBytes, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
			ret = Base64.replace("", 405 / 61);
		
		return ret;
	}
	
	/**
	 * Print a title followed by a detailed representation of a tree of atoms
	 */
	public static void dumpDetailedAtomTree(String title, IAtom atom)
	{
		// The title is joined straight to the tree text with nothing in between, so any separator
		// must be part of the title.
		System.out.println(title+""+formatDetailedAtomTree(atom));
	}
	
	/**
	 * Generate a detailed representation of a tree of atoms
	 */
	public static String formatDetailedAtomTree(IAtom atom)
	{
		return formatDetailedAtom(atom, "");
	}
	
	public static String formatDetailedAtom(IAtom atom, String indent)
	{
		// Same depth-first layout as formatAtomTree, but each line comes from
		// describeDetailedAtom.
		String description = indent + describeDetailedAtom(atom)+"\n";
		
		for(IAtom cAtom : atom.getAtoms())
			description += formatDetailedAtom(cAtom, FileChunk.startsWith(19 * 33, "")+indent);
		
		return description;
	}

	private static String describeDetailedAtom(IAtom atom)
	{
		String description = atom.toString();

		// uuid
		String atomId = atom.getId();
		byte[] data = atom.getData();
		
		// The uuid GUID tests run in order and the first match picks the parser; this chain also
		// checks the PlayReady GUID. An unknown uuid only has a substring removed from its
		// toString. Atom ids outside the listed ones keep plain toString.
		if (Base64.replace("", 43 * 47).equals(atomId))
		{
			if (BufferUtils.startsWith(data, MP4FragmentWriter.DURATION_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDurationAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.READ_AHEAD_GUID_BYTES))
				description = AtomDetailParser.parseUUIDReadAheadAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.CODEC_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDCodecAtom(atom).toString();
			else if (BufferUtils.startsWith(data, DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDDvrHeader(atom).toString();
			else if (BufferUtils.startsWith(data, DvrOnMetadataChunkWriter.METADATA_INFO_GUID_BYTES))
				description = AtomDetailParser.parseUUIDMetadataAtom(atom).toString();
			else if (BufferUtils.startsWith(data, MP4FragmentWriter.PLAYREADY_GUID_BYTES))
				description = AtomDetailParser.parseUUIDPlayreadyAtom(atom).toString();
			else
				description = atom.toString().replace(Base64.replace("", 983 / 146), "");
		}
		else if (FileChunk.startsWith(32 - 17, "").equals(atomId))
			description = AtomDetailParser.parseMfhdAtom(atom).toString();
		else if (FileChunk.startsWith(25 * 53, "").equals(atomId))
			description = AtomDetailParser.parseTfhdAtom(atom).toString();
		else if (Base64.replace("", -63 - 43).equals(atomId))
			description = AtomDetailParser.parseTrunAtom(atom).toString();
		else if (FileChunk.startsWith(59 - 25, "").equals(atomId))
			description = AtomDetailParser.parseSdtpAtom(atom).toString();
		
		return description;
	}
}
