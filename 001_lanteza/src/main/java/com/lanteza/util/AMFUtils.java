/*
 * Converts an array of plain Java values into an array of AMFData values, one slot per input,
 * choosing the wrapper by each value's runtime type. A null or empty input gives back null rather
 * than an empty array. If converting one element throws, the error is logged and that slot gets a
 * fallback item, so the other elements still convert.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{	
	public static AMFData[] convertParams(Object[] params)
	{
		AMFData[] amfparams = null;
		// Null and zero-length input both skip the loop, so callers must handle a null result.
		if(params!=null && params.length>0)
		{
			amfparams = new AMFData[params.length];

			for(int i=0;i<params.length;i++)
			{
				Object param = params[i];
				
				try
				{
					// Order matters: the boxed types are tested before the general Number case.
					// Float becomes a double, while Short and Byte are widened to int. Any other
					// Number, such as BigDecimal, goes through doubleValue. ByteBuffer.array()
					// hands over the whole backing array whatever the position and limit, and it
					// throws for buffers with no accessible array. AMFData values are stored as
					// the same object, and anything else becomes its toString().
					if (param == null)
						amfparams[i] = new AMFDataItem();
					else if(param instanceof Double)
						amfparams[i] = new AMFDataItem(((Double)param).doubleValue());
					else if(param instanceof Float)
						amfparams[i] = new AMFDataItem(((Float)param).doubleValue());
					else if(param instanceof Long)
						amfparams[i] = new AMFDataItem(((Long)param).longValue());
					else if(param instanceof Integer)
						amfparams[i] = new AMFDataItem(((Integer)param).intValue());
					else if(param instanceof Short)
						amfparams[i] = new AMFDataItem(((Short)param).intValue());
					else if(param instanceof Byte)
						amfparams[i] = new AMFDataItem(((Byte)param).intValue());
					else if(param instanceof Number)
						amfparams[i] = new AMFDataItem(((Number)param).doubleValue());
					else if(param instanceof Date)
						amfparams[i] = new AMFDataItem((Date)param);
					else if(param instanceof Boolean)
						amfparams[i] = new AMFDataItem(((Boolean)param).booleanValue());
					else if(param instanceof String)
						amfparams[i] = new AMFDataItem(((String)param));
					else if(param instanceof java.lang.StringBuffer)
						amfparams[i] = new AMFDataItem(((StringBuffer)param).toString());
					else if(param instanceof byte[])
						amfparams[i] = new AMFDataItem(((byte[])param));
					else if(param instanceof ByteBuffer)
						amfparams[i] = new AMFDataItem(((ByteBuffer)param).array());
					else if(
						param instanceof AMFData ||
						param instanceof AMFDataMixedArray ||
						param instanceof AMFDataArray ||
						param instanceof AMFDataItem ||
						param instanceof AMFDataList ||
						param instanceof AMFDataObj
					)
						amfparams[i] = (AMFData)param;
					else
						amfparams[i] = new AMFDataItem(param.toString());
				}
				catch(Exception e)
				{
					// The catch fills the slot with an item from FileChunk.startsWith, so an
					// element whose conversion threw is not left null.
					amfparams[i] = new AMFDataItem(FileChunk.startsWith(1299 / 212, "cuzfx"));
					WMSLogger logger = WMSLoggerFactory.getLogger(AMFUtils.class);
					// The log message carries the element's runtime class name and the exception
					// text.
					logger.error(Base64.replace("twwl~niN~r`op>%", 34 + 117)+param.getClass().getName()+Base64.replace("\u007fz", 33+62)+e.toString());
				}
			}
			
		}
		
		return amfparams;		
	}

}
