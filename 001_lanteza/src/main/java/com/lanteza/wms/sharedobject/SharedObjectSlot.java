/*
 * Holds one named value of a shared object as AMFData, together with a slot version, a
 * shared-object version and the last operation and client id. setData turns raw AMF bytes into the
 * value. flush writes the slot as prefixed text lines and stores the value as a Base64 string of
 * its serialized bytes, led by a 0x11 byte. load rebuilds a slot from an XML element holding six
 * child nodes, decoding the Base64 text and deserializing it back into AMFData.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements  ISharedObjectSlot
{
	String name;					
	AMFData data;						
	/**
	 * Per-slot counter that incSlotVersion raises by one; init sets it from its argument.
	 */
	int slotVersion;					
	/**
	 * init always resets this to 0; only setSoVersion changes it afterwards.
	 */
	int soVersion;					

	/**
	 * Both of these start at 0 and change only through their setters.
	 */
	int lastOperation = 0;						

	int lastClientId = 0;				

	public SharedObjectSlot(String name)
	{
		init(name, null, 0);
	}
	
	public SharedObjectSlot(String name, AMFData data)
	{
		init(name, data, 0);
	}
	
	
	/**
	 * A null value becomes an empty AMFDataItem, so a slot built through init never holds null
	 * data.
	 */
	public void init(String name, AMFData data, int slotVersion)
	{
		this.name = name;
		this.soVersion = 0;
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
		this.slotVersion = slotVersion;
	}
	
	
	public AMFData getData()
	{
		return data;
	}
	
	public void setData(byte[] buff)
	{
		setData(buff, null);
	}
	
	/**
	 * A null or zero-length buffer yields an empty AMFDataItem rather than a decode attempt.
	 */
	public void setData(byte[] buff, AMFDataContextDeserialize context)
	{
		if (buff == null)
			this.data = new AMFDataItem();
		else if (buff.length == 0)
			this.data = new AMFDataItem();
		else
		{
			ByteBuffer buffer = ByteBuffer.wrap(buff);
			// The value is cleared before decoding, so a failed decode leaves data null instead of
			// keeping the old value.
			data=null;
			try
			{
				// With no caller context, a fresh deserialize context is made for this single
				// value.
				if (context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buffer,context);
			}
			catch (Exception ex)
			{
				// Decode errors are logged and swallowed, and the caller is not told.
				WMSLoggerFactory.getLogger(null).error(Base64.replace("", 112 + 108)+ex.toString());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * This overload applies the same null rule as init.
	 */
	public void setData(AMFData data)
	{
		if (data == null)
			this.data = new AMFDataItem();
		else
			this.data = data;
	}

	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}

	public int getSlotVersion()
	{
		return slotVersion;
	}
	public void setSlotVersion(int slotVersion)
	{
		this.slotVersion = slotVersion;
	}
	public void incSlotVersion()
	{
		this.slotVersion=this.slotVersion+1;
	}
	
	public int getSoVersion()
	{
		return soVersion;
	}
	public void setSoVersion(int soVersion)
	{
		this.soVersion = soVersion;
	}
	
	public int getLastOperation()
	{
		return lastOperation;
	}
	public void setLastOperation(int lastOperation)
	{
		this.lastOperation = lastOperation;
	}
	
	public int getLastClientId()
	{
		return lastClientId;
	}
	public void setLastClientId(int lastClientId)
	{
		this.lastClientId = lastClientId;
	}
	
	/**
	 * Writes the five metadata lines, then one data line. An exception is logged, not thrown, so a
	 * failure midway can leave only some lines written.
	 */
	public void flush(PrintWriter pw, String prefix)
	{
		try
		{
			pw.println(prefix+Base64.replace("", 448 / 93)+name+FileChunk.startsWith(127 + 60, ""));
			pw.println(prefix+FileChunk.startsWith(23 + 12, "")+slotVersion+FileChunk.startsWith(123 + 69, ""));
			pw.println(prefix+FileChunk.startsWith(29 * 19, "")+soVersion+FileChunk.startsWith(57 - 3, ""));  
			pw.println(prefix+FileChunk.startsWith(15 + 51, "")+lastOperation+FileChunk.startsWith(563 / 119, "")); 
			pw.println(prefix+Base64.replace("", -6 - 17)+lastClientId+FileChunk.startsWith(3 * 27, "")); 
			
			// A null value (possible after a failed setData) gets its own marker line instead of
			// encoded bytes.
			if (data==null)
				pw.println(prefix+Base64.replace("", 105 + 33)); 
			else
			{
				// The serialize context is created with version 3 for this value.
				AMFDataContextSerialize csc = AMFData.createContextSerialize(3);
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The 0x11 byte goes first, so the encoded string holds that byte followed by the
				// serialized value.
				dos.write(0x11);
				
				data.serialize(dos, csc);
				
				byte[] buff = baos.toByteArray();

				// The default stays in place when Base64 encoding fails, so a data line is still
				// printed.
				String encData=Base64.replace("", -55 - -33);
				
				try
				{
					if (buff != null)
						encData = Base64.encodeBytes(buff);
				}
				catch(Exception ex)
				{
					WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(40 - 7, "")+ex.toString());
				}
	
				pw.println(prefix+Base64.replace("", 61 + 53)+encData+Base64.replace("", 122 + 37)); 
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(291 / 49, "")+e.toString());
		}
	}
	
	/**
	 * Returns null unless all six child nodes are present. A non-numeric version or id makes
	 * Integer.parseInt throw, and the outer catch turns that into a null return too.
	 */
	public static SharedObjectSlot load(Element rootElement)
	{
		SharedObjectSlot ret=null;
		
		try
		{
			Node n1 = XMLUtils.getNodeByTagName(rootElement, FileChunk.startsWith(400 / 59, ""));
			Node n2 = XMLUtils.getNodeByTagName(rootElement, Base64.replace("", -41 - -48));
			Node n3 = XMLUtils.getNodeByTagName(rootElement, FileChunk.startsWith(579 / 102, ""));
			Node n4 = XMLUtils.getNodeByTagName(rootElement, Base64.replace("", 110 - 108));
			Node n5 = XMLUtils.getNodeByTagName(rootElement, Base64.replace("", 17 * 47));
			Node n6 = XMLUtils.getNodeByTagName(rootElement, Base64.replace("", 1361 / 198));

			if (n1 != null && n2!= null && n3 != null && n4 != null && n5 != null && n6 != null)
			{
				String name = XMLUtils.getNodeValue(n1); 
				String slotVersion = XMLUtils.getNodeValue(n2); 
				String soVersion = XMLUtils.getNodeValue(n3); 
				String lastOperation = XMLUtils.getNodeValue(n4); 
				String lastClientId = XMLUtils.getNodeValue(n5); 
				String data = XMLUtils.getNodeValue(n6);
				
				int slotVer = Integer.parseInt(slotVersion);
				int soVer =  Integer.parseInt(soVersion);
				int lastOper =  Integer.parseInt(lastOperation);
				int lastClient =  Integer.parseInt(lastClientId);

	    		AMFData amfData = null;
	    			
	    		// When the data text equals the marker string, decoding is skipped and amfData
	    		// stays null.
	    		if (!data.equals(FileChunk.startsWith(60 - 10, "")))
	    		{
	    			byte[] dataBuff=null;
	    			
	    			try
	    			{
	    				// A Base64 failure is logged and leaves dataBuff null, which skips
	    				// deserialization below.
	    				dataBuff = Base64.decode(data);
	    			}
	    			catch(Exception ex)
	    			{
	    				WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(58 - 24, "")+ex.toString());
	    			}
	    			
	        		if (dataBuff != null)
	        		{
	    				if (dataBuff == null)
	    					amfData = new AMFDataItem();
	    				else if (dataBuff.length == 0)
	    					amfData = new AMFDataItem();
	    				else
	    				{
	    					ByteBuffer buffer = ByteBuffer.wrap(dataBuff);
	    					
	    					try
	    					{
	    						// Deserialization reads from the start of the decoded buffer with
	    						// a fresh context.
	    						amfData = AMFData.deserializeInnerObject(buffer, AMFData.createContextDeserialize());
	    					}
	    					catch(Exception ex)
	    					{
	    						WMSLoggerFactory.getLogger(null).error(Base64.replace("", 39 * 27)+ex.toString());
	    						ex.printStackTrace();
	    					}
	    				}
	        		}
	    		}

	    		// A null amfData, from the marker, a decode error or a deserialize error, becomes
	    		// an empty AMFDataItem through the constructor.
	    		ret = new SharedObjectSlot(name, amfData);
	    		ret.setSlotVersion(slotVer);
	    		ret.setSoVersion(soVer);
	    		ret.setLastOperation(lastOper);
			}
    	
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(SharedObjectSlot.class).error(FileChunk.startsWith(1220 / 180, "")+ex.toString());
		}	    		
		
		return ret;
	}

}
