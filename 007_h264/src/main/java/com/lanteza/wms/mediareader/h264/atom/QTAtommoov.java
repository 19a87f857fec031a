/*
 * Represents the movie-level atom, holding its tracks and finding them by media kind. Tracks are
 * kept in insertion order in a list and, separately, in a map keyed by id, and different methods
 * fill the two. The kind lookups compare each track's minf type against fixed type arrays, then
 * check the track's stbl atom for a valid audio, video or data format before returning it. The
 * atom also carries the udta child atom and PlayReady media info.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom {
    
    /**
     * Minf type values that mark a track as audio, video or data; the data kind accepts either of
     * two values.
     */
    final static public String[] MINFTYPES_AUDIO = {Base64.replace("", 920 / 166)};
    final static public String[] MINFTYPES_VIDEO = {Base64.replace("/738", 11 * 43)};
    final static public String[] MINFTYPES_DATA = {Base64.replace("", 1183 / 207), FileChunk.startsWith(-5 + 19, "")};
 
    /**
     * Tracks in the order addTrak added them; the kind lookups skip null entries.
     */
    List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
    /**
     * Tracks keyed by id through putTrack; addTrak and removeTrak never touch this map.
     */
    Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	QTAtomudta udtaAtom = null;
	PlayReadyMediaInfo playReadyInfo = null;
	
	
	public QTAtommoov (String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}
	

	public QTAtommoov (QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}
	
	/**
	 * Updates only the id map; the track is not added to the ordered list.
	 */
	public void putTrack(int id, QTAtomtrak trackAtom)
	{
		tracksById.put(new Integer(id), trackAtom);
	}

	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak trackAtom)
	{
		tracks.add(trackAtom);
	}

	/**
	 * Removes from the ordered list only; an index out of range throws.
	 */
	public QTAtomtrak removeTrak(int trackIndex)
	{
		return tracks.remove(trackIndex);
	}
	
	public QTAtomtrak getTrak(int trackIndex)
	{
	    // An index at or beyond the count yields null, while a negative index throws from the
	    // list.
	    if(trackIndex < tracks.size())
	        return tracks.get(trackIndex);
	    return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
    /**
     * Returns the getPos-th matching track, counting from 0. If fewer tracks match, the last match
     * is returned, and null if none match. With tracks of type video, audio, audio, asking for
     * audio with getPos 5 returns the second audio track.
     */
    public QTAtomtrak getTrackByMinf(String[] minfTypes,int getPos)
    {
        // Building a set turns each track's type test into a lookup instead of a scan of the
        // array.
        Set<String> minfTypeSet = new HashSet<String>();
        
        for(int i=0;i<minfTypes.length; i++)
            minfTypeSet.add(minfTypes[i]);
        
        int pos=0;
        
        QTAtomtrak matchTrack = null;
        
        for(QTAtomtrak track : tracks)
        {           
            if(track==null)
                continue;
            
            if(minfTypeSet.contains(track.getMinfType()))
            {
                matchTrack=track;
                if(getPos==pos)
                    break;
                
                pos++;
            }

        }
        
        return matchTrack;            
    }

    /**
     * Counts the non-null tracks whose minf type is in the given array, without checking the stbl
     * format.
     */
    public int getTrackCountByMinf(String[] minfTypes)
    {
        int count = 0;

        Set<String> minfTypeSet = new HashSet<String>();
        
        for(int i=0;i<minfTypes.length; i++)
            minfTypeSet.add(minfTypes[i]);
        
        for(QTAtomtrak track : tracks)
        {           
            if(track==null)
                continue;
            
            if(minfTypeSet.contains(track.getMinfType()))
                count++;
        }
        
        return count;
    }

    public int getVideoTrackCount()
    {
        return getTrackCountByMinf(QTAtommoov.MINFTYPES_VIDEO);
    }

    public int getAudioTrackCount()
    {
        return getTrackCountByMinf(QTAtommoov.MINFTYPES_AUDIO);
    }
    
    public int getDataTrackCount()
    {
        return getTrackCountByMinf(QTAtommoov.MINFTYPES_DATA);
    }
    
    /**
     * Language string of the trackNumber-th audio track, or "" when no track matches or its stbl
     * atom rejects the audio format.
     */
    public String getAudioTrackLanguage(int trackNumber)
    {
        QTAtomtrak trackAtom = getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackNumber);
        try
        {
            QTAtomstbl stbl = null;
            if(trackAtom!=null)
                stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
           
            // With no matching track, stbl stays null and this call throws; the empty catch
            // absorbs it and trackAtom is already null. If an atom in the chain is missing, the
            // catch leaves the matched track unchecked.
            if(!stbl.isValidAudioFormat())
                trackAtom = null;
        }
        catch(Exception e)
        {
            
        }
        
        return trackAtom!=null?trackAtom.getLanguageStr():"";
    }

    /**
     * Same rule as the audio language lookup, with the data types and the data-format check.
     */
    public String getDataTrackLanguage(int trackNumber)
    {
        QTAtomtrak trackAtom = getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackNumber);
        try
        {
            QTAtomstbl stbl = null;
            if(trackAtom!=null)
                stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
           
            if(!stbl.isValidDataFormat())
                trackAtom = null;
        }
        catch(Exception e)
        {
            
        }
        
        return trackAtom!=null?trackAtom.getLanguageStr():"";
    }

    /**
     * Same match-then-validate pattern as the language lookups, returning the track itself, or
     * null when its stbl atom rejects the video format.
     */
    public QTAtomtrak getVideoTrack(int trackNumber)
    {
        QTAtomtrak trackAtom = getTrackByMinf(QTAtommoov.MINFTYPES_VIDEO, trackNumber);
        try
        {
            QTAtomstbl stbl = null;
            if(trackAtom!=null)
                stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
           
            if(!stbl.isValidVideoFormat())
                trackAtom = null;
        }
        catch(Exception e)
        {
            
        }
        
        return trackAtom;           
    }

    /**
     * Audio counterpart of getVideoTrack, validated with the audio-format check.
     */
    public QTAtomtrak getAudioTrack(int trackNumber)
    {
        QTAtomtrak trackAtom = getTrackByMinf(QTAtommoov.MINFTYPES_AUDIO, trackNumber);
        try
        {
            QTAtomstbl stbl = null;
            if(trackAtom!=null)
                stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
           
            if(!stbl.isValidAudioFormat())
                trackAtom = null;
        }
        catch(Exception e)
        {
            
        }
        
        return trackAtom;           
    }

    /**
     * Data counterpart of getVideoTrack, validated with the data-format check.
     */
    public QTAtomtrak getDataTrack(int trackNumber)
    {
        QTAtomtrak trackAtom = getTrackByMinf(QTAtommoov.MINFTYPES_DATA, trackNumber);
        try
        {
            QTAtomstbl stbl = null;
            if(trackAtom!=null)
                stbl = trackAtom.getMdiaAtom().getMinfAtom().getStblAtom();
           
            if(!stbl.isValidDataFormat())
                trackAtom = null;
        }
        catch(Exception e)
        {
            
        }
        
        return trackAtom;           
    }

    public PlayReadyMediaInfo getPlayReadyInfo()
    {
        return playReadyInfo;
    }

    public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
    {
        this.playReadyInfo = playReadyInfo;
    }

}
