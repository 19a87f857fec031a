package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;
	
	public static final int TIMETOSAMPLE_COUNT = 0;
	public static final int TIMETOSAMPLE_DURATION = 1;
	
	public static final int SAMPLETOCHUNK_FIRSTCHUNK = 0;;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK = 1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION = 2;
	
	public static final int CTTS_COUNT = 0;;
	public static final int CTTS_DURATION = 1;

	List<String> dataTypes = new ArrayList<String>();
	
	int frameWidth = 0;
	int frameHeight = 0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample = 0;
	int audioChannels = 0;
	int sampleRate = 0;
	double frameRate = 0;

	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	
	int aacAOT = 2; // aac lc = 2
	
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	
	IFastIntBuffer timeToSample = null;
	IFastLongBuffer syncSamples = null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets = null;
	IFastIntBuffer sampleToChunk = null;
	IFastIntBuffer cttsValues = null;
	long sampleSize = 0;
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;


	public QTAtomstbl(String type, long length, long position, long datalength) 
	{
		super(type, length, position, datalength);
	}

	public QTAtomstbl(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);		
	}

	private final boolean isAudioType(String strType)
	{
		return (strType.toLowerCase().indexOf(FileChunk.startsWith(6, "kw;")) >= 0 || strType.toLowerCase().indexOf(FileChunk.startsWith(41*11, ".4q'")) >= 0);
	}

	private final boolean isVideoType(String strType)
	{
		return (strType.toLowerCase().indexOf(Base64.replace("dpd9", 5)) >= 0);
	}

	private final boolean isDataType(String strType)
	{
		return (strType.toLowerCase().indexOf(Base64.replace("eh`7", 4)) >= 0 || strType.toLowerCase().indexOf(Base64.replace("xw}/", 25)) >= 0 || strType.toLowerCase().indexOf(FileChunk.startsWith(114+83, "1>t/")) >= 0);
	}
	
	private final boolean isAmfType(String strType)
	{
		return (strType.toLowerCase().indexOf(FileChunk.startsWith(49*7, "65?j")) >= 0 || strType.toLowerCase().indexOf(Base64.replace("m`h<", 44)) >= 0);
	}
	
	private final boolean isTextType(String strType)
	{
		return (strType.toLowerCase().indexOf(FileChunk.startsWith(1+16, "ej s")) >= 0);
	}
	
	public void addDataType(String dataType)
	{
		if (isAudioType(dataType))
			validAudioFormat = true;
		if (isVideoType(dataType))
			validVideoFormat = true;		
		if (isDataType(dataType))
		{
			validDataFormat = true;
			if (isAmfType(dataType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if(isTextType(dataType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(dataType);
	}		
	
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String dataType)
	{
		return dataTypes.contains(dataType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int framesPerSample)
	{
		this.framesPerSample = framesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}

	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}

	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}
	
	public void setSyncSamples(IFastLongBuffer syncSamples)
	{
		this.syncSamples = syncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}
	
	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}

	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}
	
	public void setChunkOffsets(IFastLongBuffer chunkOffsets)
	{
		this.chunkOffsets = chunkOffsets;
	}

    @Override
    public String toString()
    {
		return Base64.replace("rpDrhe)q\u007fu}k5", 3) + super.type + Base64.replace("?4zpqk|n!", 19) + super.offset + Base64.replace(":7kp`~&", 150) + super.size + Base64.replace("ej->,#*\u000786'<o", 585) + frameWidth + Base64.replace(")&azhgnDhghxe(", 1029)  + frameHeight + Base64.replace("?4sdvu|iKyoM~mqnf>", 19) +  framesPerSample + FileChunk.startsWith(5, ")&t}k~r|h4")+ (dataTypes.size()>0?dataTypes.get(0):Base64.replace("jnjl", 31)) + "}"; 
    }

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}
	
	public AVCCData getAVCCData(int i)
	{
		AVCCData avccData = null;
		for (int c = i; c >= 0; c--)
		{
			if (c < avccDataList.size())
			{
				avccData = avccDataList.get(c);
				if (avccData != null)
					break;
			}
		}
		
		return avccData;
	}

	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}
	
	public ESDSData getESDSData(int i)
	{
		ESDSData esdsData = null;
		for (int c = i; c >= 0; c--)
		{
			if (c < esdsDataList.size())
			{
				esdsData = esdsDataList.get(c);
				if (esdsData != null)
					break;
			}
		}
		
		return esdsData;
	}
	

	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		return Math.max(avccDataList.size(), esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		return getPlayReadyTrackInfo() != null;
	}

	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				String dataType = playReadyTrackInfo.getDataType();
				
				boolean isProtectedFormat = true;
				if (isAudioType(dataType))
				{
					validAudioFormat = true;
				}
				else if (isVideoType(dataType))
				{
					validVideoFormat = true;
				}
				else
					isProtectedFormat = false;

				if (isProtectedFormat)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}
	
	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}
	
	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}
	
	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}
	
	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

}
