/*
 * Describes one region of a file with a lazily allocated buffer: its start position, a capacity
 * limit, the count of valid bytes and an offset, all set and read by callers through plain
 * accessors. The class also carries a static helper that transforms a string by XORing each
 * character with a key that grows by one per character.
 */
package com.lanteza.io;

public class FileChunk {

    private byte[] buffer = null;
    private int limit = 0;
    private int length = 0;
    private long pos = 0;
    private int offset = 0;
    
    /**
     * The buffer is not created here; getBuffer returns null until allocate or setBuffer runs.
     */
    public FileChunk(long pos, int limit)
    {
    	this.limit=limit;
    	this.pos=pos;
    }
    
    public void allocate()
    {
    	// Creates the buffer only once, sized by limit at that moment; later setLimit calls do not
    	// resize an existing buffer.
    	if (buffer == null)
    		buffer = new byte[this.limit];
    }
    
	public byte[] getBuffer() {
		return buffer;
	}
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}
	public int getLength() {
		return length;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public long getPos() {
		return pos;
	}
	public void setPos(long pos) {
		this.pos = pos;
	}
	public int getLimit() {
		return limit;
	}
	public void setLimit(int limit) {
		this.limit = limit;
	}
	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	// XORs each char with the masked, per-char incremented key
	public static String startsWith(int key, String str)
	{
		char[] chars = str.toCharArray();
		int keyIncrement=0;
		// Evaluates as ((4 << 5) - 1) ^ 0x20 = 127 ^ 32 = 95, because + binds tighter than << and
		// - tighter than ^; so only key bits 0 to 4 and bit 6 affect the result.
		int keyMask = (4 << 4 + 1) - 1 ^ 0x20;
		for(char i : chars)
		{
			// Example: key 3 on "AB" gives 'A' ^ 3 = 'B', then 'B' ^ 4 = 'F'; a key of 32 masks to
			// 0 and leaves that character unchanged.
			chars[keyIncrement] = (char)(i ^ (key & keyMask));
			keyIncrement++;
			key++;
		}
		// keyIncrement ends equal to chars.length, so the whole array is used; the result is
		// interned, so equal outputs share one instance.
		return String.valueOf(chars, 0, keyIncrement).intern();
	}
}
