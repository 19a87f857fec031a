/*
 * Fetches byte ranges and header metadata from an HTTP server over a single raw socket that it
 * opens, reuses and closes itself. head and readDirect write a request into the shared msgBuf,
 * then try up to maxRetries times, reconnecting whenever the socket is closed. Each try hands the
 * bytes to sendRequest, which writes them and reads the reply into a growing buffer, calling
 * parseHeader until the header, and for ranges the whole body, has arrived. Any failure closes the
 * socket, and after maxUsesBeforeReconnect calls the socket is also closed so the next call
 * reconnects. Per-request state lives in fields (reqPath, msgBuf, debugPrefix, debugInfo), so
 * calls on one instance must not overlap.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{

	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;

	/**
	 * Extra room added to the receive buffer beyond the expected body; if a reply is longer,
	 * sendRequest grows the buffer in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";
	/**
	 * Slots of the long[] returned by head; HEADINDEX_SIZE is its length.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;

	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	/**
	 * connect dials proxyHost and proxyPort, while host and port are what gets written into the
	 * request text.
	 */
	protected String proxyHost = null;
	protected int proxyPort = 80;
	protected FastDateFormat dateFormat = null;
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	protected int maxUsesBeforeReconnect = 12;
	/**
	 * Counts head and readDirect calls since the last forced close, whether or not they succeeded.
	 */
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	/**
	 * When non-null, parseHeader appends each header line, prefixed with debugPrefix; readDirect
	 * prints the lines if every attempt fails, then sets this back to null.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	protected boolean requestFullURL = false;
	protected String[] parseDateFormats = null;
	protected int sendBufferSize = SENDBUFFERSIZE;
	protected int receiveBufferSize = RECEIVEBUFFERSIZE;
	protected String userAgent = null;

	/**
	 * The proxy address defaults to the target itself, so without setProxyAddress connect dials
	 * host and port directly.
	 */
	public HTTPByteReader(String host, int port)
	{
		super();
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		dateFormat = FastDateFormat.getInstance(FileChunk.startsWith(81+36,""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		parseDateFormats = new String[1];
		// parseHeader uses this single pattern with DateUtils.parseDate to fill lastModified; a
		// value that does not match leaves it null.
		parseDateFormats[0] = FileChunk.startsWith(7*49,"");
	}
	
	public void setProxyAddress(String proxyHost, int proxyPort)
	{
		this.proxyHost = proxyHost;
		this.proxyPort = proxyPort;
	}

	public void close()
	{
		try
		{
			if(socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}

		socket = null;
	}

	/**
	 * Any setup failure ends in close, leaving socket null, so callers check isOpen instead of
	 * catching. Buffer sizes and timeouts are read here, so setter changes take effect only on the
	 * next connect.
	 */
	public void connect()
	{
		if(socket != null)
			close();

		try
		{
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			// A read that blocks longer than readTimeout milliseconds throws, and sendRequest
			// treats that as a failed attempt.
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost, proxyPort), connectionTimeout);
		}
		catch(Exception e)
		{
			close();
		}

	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return socket != null;
	}
	
	/**
	 * Looks for the first blank line (CR LF CR LF) within the offsetEnd bytes read so far. Because
	 * sendRequest calls this after every read until gotHeader is set, a header split across
	 * several reads is found once its last bytes arrive. If the blank line is at index 96,
	 * headerLength becomes 100.
	 */
	protected void parseHeader(SendResult r, byte[] buffer, int offset, int offsetEnd, boolean do_head)
	{
		try
		{
			//find header crlf
			for(int i=0;i<offsetEnd;i++)
			{
				// The i+3<offsetEnd test keeps the four-byte match inside the bytes actually
				// received.
				if(buffer[offset+i] == '\r' && i+3<offsetEnd && buffer[offset+i]=='\r' && buffer[offset+i+1]=='\n' && buffer[offset+i+2]=='\r' && buffer[offset+i+3]=='\n')
				{
					r.gotHeader = true;
					r.headerLength = i+4;
					
					String head = new String(buffer, offset, (int)r.headerLength);
					
					// Strips any leading CR or LF so that piece 0 after the split is the status
					// line.
					while(true)
					{
						String hc = head.substring(0, 1);
						if(hc.equals("\n") || hc.equals("\r"))
							head = head.substring(1);
						else
							break;
						
						if(head.length() == 0)
							break;
					}
					
					head = head.replace(Base64.replace("",26+82), "\n").replace("\r", "\n");
					// Empty pieces are skipped below, but the index s still counts them.
					String[] headparts = head.split("\n");
					
					for(int s = 0;s < headparts.length;s++)
					{
						if(headparts[s].length() == 0)
							continue;
						
						if(debugInfo != null)
						{
							String s1 = debugPrefix+headparts[s];
							debugInfo.add(s1);
						}
						
						if(s == 0)
						{
							// The status is the second space-separated token, so "HTTP/1.1 206
							// Partial Content" gives 206; an unparsable value keeps the default of
							// 500.
							String[] statusparts = headparts[s].split(" ");
							if(statusparts.length > 1)
								try{r.status = Integer.parseInt(statusparts[1]);}catch(Exception e){}
						}
						else
						{
							int i1 = headparts[s].indexOf("");
							if(i1 >= 0)
							{
								String n = headparts[s].substring(0, i1).trim();
								String v = headparts[s].substring(i1+1).trim();

								if(n.equalsIgnoreCase(FileChunk.startsWith(112+96,"")))
								{
									try
									{
										// If this fails, contentLength stays 0, and readDirect
										// then rejects the reply unless size is 0.
										r.contentLength = Long.parseLong(v);
									}
									catch (Exception eContentLength)
									{
									}
								}
								else if(n.equalsIgnoreCase(FileChunk.startsWith(974/187,"")))
								{
									try
									{
										r.lastModified = DateUtils.parseDate(v,parseDateFormats);
									}
									catch (Exception eDate)
									{
									}
								}
								else if(n.equalsIgnoreCase(FileChunk.startsWith(31+12,"")))
								{
									// An optional prefix is removed, then the value is split
									// twice, and the first two numbers become the range start and
									// stop; contentRangeFound is set only when both parse.
									v = v.trim();
									if(v.startsWith(Base64.replace("",11-8)))
										v = v.substring(FileChunk.startsWith(-12- -3,"").length());
									String[] vparts = v.split(FileChunk.startsWith(37+110,""));
									vparts = vparts[0].split(FileChunk.startsWith(13*11,""));
									
									try
									{
										r.contentRangeStart = Long.parseLong(vparts[0]);
										r.contentRangeStop = Long.parseLong(vparts[1]);
										r.contentRangeFound = true;
									}
									catch (Exception ex)
									{
									}
								}
							}
						}
					}
					// Stops at the first blank line so that body bytes are never read as header
					// lines.
					break;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(-80+114,"")+getConextPath()+FileChunk.startsWith(132/33,"")+e.toString());
		}
	}
	
	public HTTPByteReaderResult read(String reqPath, long offset, int size)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, size);
	}
	
	protected String getRequestPath(String path, String host, int port)
	{
		// With requestFullURL set, the request line carries host and port in front of the path
		// instead of the bare path.
		if(requestFullURL)
			path = Base64.replace("",69+31)+host+""+port+(path.startsWith("")?path:""+path);
		return path;
	}

	/**
	 * Builds a host, port and path string that is used only in log messages.
	 */
	protected String getConextPath()
	{
		String path = "";
		if(reqPath != null)
			path = reqPath;
		return Base64.replace("",28+125)+host+""+port+(path.startsWith("")?path:""+path);
	}
	
	protected void getHeadCommand(String path)
	{
		// Clears msgBuf first, so the buffer always holds just the latest request; the user-agent
		// line is added only when one is set.
		msgBuf.setLength(0);
		msgBuf.append(Base64.replace("",37*29)+getRequestPath(path, host, port)+FileChunk.startsWith(98-9,"")+FileChunk.startsWith(33-63,""));
		msgBuf.append(FileChunk.startsWith(52-13,"")+host+""+port+Base64.replace("",523/84));
		if(userAgent != null)
			msgBuf.append(FileChunk.startsWith(26- -51,"")+userAgent+Base64.replace("",17-13));
		msgBuf.append(Base64.replace("",54-37));
		msgBuf.append(FileChunk.startsWith(12+79,""));
		msgBuf.append(Base64.replace("",103-89));
	}
	
	/**
	 * Returns null when every retry fails; otherwise a long[HEADINDEX_SIZE] with the status,
	 * content length, and last-modified time in milliseconds (0 when absent).
	 */
	public long[] head(String path)
	{
		long[] results = null;
		
		this.reqPath = path;
		
		getHeadCommand(path);
		byte[] buffer = msgBuf.toString().getBytes();
		
		for(int i=0;i<maxRetries;i++)
		{
			if(!isOpen())
				reconnect();
			
			if(isOpen())
			{
				// With do_head true, sendRequest stops as soon as the header is parsed and does
				// not wait for a body.
				SendResult r = sendRequest(buffer, true);

				if(r != null)
				{
					results = new long[HEADINDEX_SIZE];
					results[HEADINDEX_STATUS] = r.status;
					results[HEADINDEX_CONTENTLENGTH] = r.contentLength;
					results[HEADINDEX_LASTMODIFIED] = r.lastModified != null?r.lastModified.getTime():0;
					break;
				}
			}
		}	
	
		uses++;
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return results;
	}
	
	protected void getGetCommand(String path, long offset, int size)
	{
		long startPos = offset;
		// The end position is inclusive: offset 1000 and size 500 request bytes 1000 to 1499.
		long endPos = startPos+size-1;
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.startsWith(30+3,"")+getRequestPath(path, host, port)+Base64.replace("",25- -64)+Base64.replace("",57*27));
		msgBuf.append(Base64.replace("",811/170)+host+""+port+Base64.replace("",883/139));
		if(userAgent != null)
			msgBuf.append(FileChunk.startsWith(17*53,"")+userAgent+Base64.replace("",14+104));
		msgBuf.append(Base64.replace("",-27- -48)+startPos+""+endPos+FileChunk.startsWith(597/152,""));
		msgBuf.append(FileChunk.startsWith(53- -30,""));
		msgBuf.append(Base64.replace("",37*31));
		msgBuf.append(Base64.replace("",51*11));
	}
	
	/**
	 * Accepts a reply only if its status is 2xx and its content length equals size exactly. When
	 * the reply carries a range, its start and stop must also equal the requested ones; otherwise
	 * the next attempt is made. The returned buffer holds header plus body, with the body starting
	 * at headerLength, and may be longer than headerLength+contentLength.
	 */
	public HTTPByteReaderResult readDirect(String path, long offset, int size)
	{
		HTTPByteReaderResult result = null;
		this.reqPath = path;
		
		long startPos = offset;
		long endPos = startPos+size-1;
		
		getGetCommand(path, offset, size);
		byte[] buffer = msgBuf.toString().getBytes();
		
		for(int i=0;i<maxRetries;i++)
		{
			// Tags any debug lines with the attempt number, so a dump shows which try produced
			// them.
			debugPrefix = Base64.replace("",88-30)+i+Base64.replace("",404/70);
			if(!isOpen())
				reconnect();

			if(isOpen())
			{
				SendResult r = sendRequest(buffer, size, false);

				// A mismatch skips to the next try without closing, so the same connection is
				// reused when it is still open.
				if(	r == null || r.buffer==null || r.status < 200 || r.status >= 300 || r.contentLength != size )
					continue;

				if(r.contentRangeFound)
				{
					if(r.contentRangeStart != startPos)
					{
						WMSLoggerFactory.getLogger(logClass).debug(Base64.replace("",1343/251)+r.contentRangeStart+""+startPos);
						continue;
					}
					
					if(r.contentRangeStop != endPos)
					{
						WMSLoggerFactory.getLogger(logClass).debug(Base64.replace("",477/112)+r.contentRangeStop+""+endPos);
						continue;
					}
				}
				
				result = new HTTPByteReaderResult();
				result.buffer = r.buffer;
				result.contentLength = r.contentLength;
				result.headerLength = r.headerLength;
				break;
			}
		}

		if(result == null)
			dumpDebug();

		debugInfo = null;

		uses++;
		if(uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return result;
	}

	protected void dumpDebug()
	{
		if(debugInfo == null)
			return;

		Iterator<String> it = debugInfo.iterator();
		while(it.hasNext())
		{
			String s = it.next();
			System.out.println(s);
		}
	}
	
	/**
	 * status starts at 500 so that a reply without a readable status line fails readDirect's 2xx
	 * check.
	 */
	protected class SendResult
	{	
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;

		public SendResult()
		{
		}

		/**
		 * Total bytes expected from the reply; with no content-length header this equals
		 * headerLength, so a GET stops right after the header.
		 */
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	public SendResult sendRequest(byte[] buffer, boolean do_head)
	{
		return sendRequest(buffer, 0, do_head);
	}
	
	/**
	 * Returns null when there is no socket, the streams cannot be obtained, the stream ends early,
	 * or any read or write throws; every null path ends with the socket closed. The buffer starts
	 * at contentlength+4096 bytes, so a size of 1000 gives 5096.
	 */
	public SendResult sendRequest(byte[] buffer, int contentlength, boolean do_head)
	{
		int n = 0;
		InputStream ins = null;
		OutputStream os = null;
		
		if(socket == null)
			return null;
			
		try
		{
			os = socket.getOutputStream();
			ins = socket.getInputStream();
		}
		catch(Exception e)
		{
			return null;
		}
		
		if(os == null || ins == null)
			return null;
		
		SendResult r = new SendResult();
		r.buffer = new byte[contentlength+MAXHEADERSIZE];
		
		try
		{
			os.write(buffer);

			while(true)
			{
				int b0off = n;
				int b0size = r.buffer.length-n;
				// When the buffer is full it is copied into one 1024 bytes larger before the next
				// read.
				if(b0size <= 0)
				{
					byte[] newbuffer = new byte[r.buffer.length+BUFFERINCSIZE];
					System.arraycopy(r.buffer, 0, newbuffer, 0, r.buffer.length);
					r.buffer = newbuffer;
					b0off = n;
					b0size = r.buffer.length-n;
				}

				int read = ins.read(r.buffer,b0off,b0size);

				// End of stream before the reply is complete counts as a failure, because the
				// server has closed the connection.
				if(read == -1)
				{
					r = null;
					break;
				}

				n += read;

				if(!r.gotHeader)
					parseHeader(r, r.buffer, 0, n, do_head);

				// A HEAD request ends once the header is parsed; a GET ends once header and body
				// bytes together reach size().
				if(r.gotHeader && (n >= r.size() || do_head))
					break;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.startsWith(113+80,"")+getConextPath()+FileChunk.startsWith(94-11,"")+e.toString());
			r = null;
		}

		if(r == null)
		{
			close();
		}	
		else if(!r.keepAlive)
		{
			close();
		}
		
		return r;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A call increments uses before comparing, so a value of 12 closes the socket after every
	 * twelfth head or readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}
