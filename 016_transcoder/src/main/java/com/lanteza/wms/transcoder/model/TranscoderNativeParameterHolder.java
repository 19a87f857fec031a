/*
 * Adds naming metadata to a parameter value and turns text into typed values. toParamValue(String)
 * copies this holder into a new holder and then parses the text according to dataType: single
 * longs and doubles, or separated lists whose count must not exceed dataArrLength. A parse failure
 * or too many elements marks the result PARAMETERTYPE_UNKNOWN instead of throwing.
 * toParamValue(boolean) builds a bare value carrying only the setting index, plus the type and
 * length when withValue is false.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TranscoderNativeParameterHolder extends TranscoderNativeParameterValue
{
	public String variableName = null;
	public String groupName = null;
	public String description = null;
	public String nativeType = null;

	public TranscoderNativeParameterHolder()
	{
	}
	
	/**
	 * The base fields are copied first, and arrays are shared by reference as the base deepCopy
	 * does; then the four descriptive strings are copied.
	 */
	public void deepCopy(TranscoderNativeParameterHolder dstParamHolder)
	{
		super.deepCopy(dstParamHolder);
		
		dstParamHolder.variableName = this.variableName;
		dstParamHolder.groupName = this.groupName;
		dstParamHolder.description = this.description;
		dstParamHolder.nativeType = this.nativeType;
	}

	/**
	 * Text that starts with a fixed prefix is read from index 2 on in base 16, which treats the
	 * prefix as two characters long; other text is read as decimal. A bad number throws
	 * NumberFormatException, which callers catch.
	 */
	public long parseLongValue(String strLValue) throws Exception
	{
		if (strLValue.startsWith(FileChunk.startsWith(987 / 146, "")))
			return Long.parseLong(strLValue.substring(2), 16);

		return Long.parseLong(strLValue);
	}
	
	public TranscoderNativeParameterValue toParamValue(String strValue)
	{
		// The result is a full holder, so it also carries the descriptive fields used in the
		// warnings below.
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterHolder();
		this.deepCopy(paramValue);
		paramValue.settingIndex = this.settingIndex;
		paramValue.dataType = this.dataType; 
		paramValue.dataArrLength = this.dataArrLength; 
		
		// strValue must not be null.
		strValue = strValue.trim();
		
		// STRING and UNKNOWN have no case here, so the result keeps the copied values, and the
		// given text is not stored in strValue.
		switch (dataType)
		{
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONG:
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.lValue = parseLongValue(strValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(55 * 11, "")+groupName+""+variableName+FileChunk.startsWith(45 + 39, "")+strValue);
					// On failure lValue keeps the copied value and only the type changes to
					// UNKNOWN.
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_LONGARRAY:
			{
				strValue = strValue.replace("", "");
				// Empty tokens are skipped, and tokens that fail to parse are logged and dropped
				// while the rest are kept; for example "1", "x", "3" gives [1, 3].
				String[] strValues = strValue.split("");
				List<Long> lValues = new ArrayList<Long>();
				
				for(int v=0; v < strValues.length; v++)
				{
					String tV = strValues[v].trim();
					if (tV.length() > 0)
					{
						try
						{
							long lV = parseLongValue(tV);
							lValues.add(lV);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(17 - 16, "")+groupName+""+variableName+Base64.replace("", -45 - 49)+strValue);
						}
					}
				}
				
				// More values than the declared length marks the result UNKNOWN, for example 5
				// values when dataArrLength is 4. Fewer values shrink dataArrLength to the count,
				// so 2 of 4 gives length 2. With no valid values, the copied array and length are
				// kept.
				if (lValues.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.replace("", -17 - 18)+groupName+""+variableName+Base64.replace("", 1214 / 188)+lValues.size()+FileChunk.startsWith(122 / 37, "")+dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else if (lValues.size() > 0)
				{
					int newSize = lValues.size();
					paramValue.dataArrLength = newSize;
					paramValue.larValue = new long[newSize];
					for(int v=0; v < newSize; v++)
					{
						paramValue.larValue[v] = lValues.get(v);
					}
				}
			}
			break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLE:
				paramValue.dataArrLength = 0;
				try
				{
					paramValue.dValue = Double.parseDouble(strValue);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(FileChunk.startsWith(31 - 11, "")+groupName+""+variableName+FileChunk.startsWith(38 - 21, "")+strValue);
					// A double that cannot be parsed leaves dValue as copied and marks the result
					// UNKNOWN, as in the long case.
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				break;
			case TranscoderNativeParameterValue.PARAMETERTYPE_DOUBLEARRAY:
			{
				strValue = strValue.replace("", "");
				String[] strValues = strValue.split("");
				List<Double> dValues = new ArrayList<Double>();
				
				for(int v=0; v < strValues.length; v++)
				{
					String tV = strValues[v].trim();
					if (tV.length() > 0)
					{
						try
						{
							double dV = Double.parseDouble(tV);
							dValues.add(dV);
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.replace("", 5 * 63)+groupName+""+variableName+Base64.replace("", 7 * 13)+strValue);
						}
					}
				}
				
				// Same length rule as the long array: too many values gives UNKNOWN, fewer values
				// shrink the length, and none keeps the copied array.
				if (dValues.size() > dataArrLength)
				{
					WMSLoggerFactory.getLogger(TranscoderNativeParameterHolder.class).warn(Base64.replace("", 41 + 19)+groupName+""+variableName+Base64.replace("", 17 - -2)+dValues.size()+Base64.replace("", 23 * 27)+dataArrLength);
					paramValue.dataType = TranscoderNativeParameterValue.PARAMETERTYPE_UNKNOWN;
				}
				else if (dValues.size() > 0)
				{
					int newSize = dValues.size();
					paramValue.dataArrLength = newSize;
					paramValue.darValue = new double[newSize];
					for(int v=0; v < newSize; v++)
					{
						paramValue.darValue[v] = dValues.get(v);
					}
				}
			}
			break;
		}
		
		return paramValue;
	}
	
	/**
	 * With withValue true, the result keeps the default UNKNOWN type, zero length and no values,
	 * so only settingIndex is carried over.
	 */
	public TranscoderNativeParameterValue toParamValue(boolean withValue)
	{
		TranscoderNativeParameterValue paramValue = new TranscoderNativeParameterValue();
		paramValue.settingIndex = this.settingIndex;
		if (!withValue)
		{
			paramValue.dataType = this.dataType; 
			paramValue.dataArrLength = this.dataArrLength; 
		}
		return paramValue;
	}

	public String getVariableName()
	{
		return variableName;
	}

	public void setVariableName(String variableName)
	{
		this.variableName = variableName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getNativeType()
	{
		return nativeType;
	}

	public void setNativeType(String nativeType)
	{
		this.nativeType = nativeType;
	}

}
