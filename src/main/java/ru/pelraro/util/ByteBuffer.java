/*
 * Implements a growable byte buffer over one array: writes append at a write marker, reads consume
 * from a read marker, and the bytes between the two markers are the readable content. Before a
 * write, checkSizeBeforWrite either moves the unread bytes to index 0 or copies them into a larger
 * array from ByteArrayCache, so an array obtained earlier through getByteBufferData can go stale.
 * On top of this sit big- and little-endian integer codecs and several string layouts:
 * length-prefixed with a 4-byte little-endian count, raw, zero-terminated, UTF-8 chosen by a
 * byte-pattern heuristic, and string lists. It also writes ICQ-style TLV and BART records and
 * reads ICQ timestamps. The check* methods peek at an offset past the read marker without moving
 * it; the read* methods consume.
 */
package ru.pelraro.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import ru.pelraro.Log;

@Log.LogConfig(logTag = "ByteBuffer", logLevel = Log.Level.I)
public class ByteBuffer {

	private static final boolean D = false;
	private static final boolean E = false;
	private static final String TAG = "ByteBuffer";
	private final static Log LOG = Log.getLog(ByteBuffer.class);
	/**
	 * Default capacity requested by the no-arg constructor, reset and clear.
	 */
	private final static int BYTE_BUFFER_MIN_SIZE = 32;
	
	/**
	 * Index where the next write lands. Readable bytes are those in [mReadMarker, mWriteMarker),
	 * so 0 <= mReadMarker <= mWriteMarker <= array length must hold.
	 */
	private int mWriteMarker;
	/**
	 * Index of the next byte to read. It only moves forward, except when checkSizeBeforWrite
	 * rebases it or reset and clear set it to 0.
	 */
	private int mReadMarker;
	private byte[] mByteBufferData;

	/**
	 * Both markers start at 0 by default, so a new buffer has nothing to read.
	 */
	public ByteBuffer(){
		mByteBufferData = ByteArrayCache.getByteArray(BYTE_BUFFER_MIN_SIZE);
	}

	public ByteBuffer(int minSize) {
		mByteBufferData = ByteArrayCache.getByteArray(minSize);
	}


	/**
	 * Copies only the unread bytes of copyFrom into the start of a new array, so the copy reads
	 * from 0 and its write marker equals that count; copyFrom's markers are not moved. The +1
	 * keeps the requested size at least 1 when the source is empty.
	 */
	public ByteBuffer(ByteBuffer copyFrom) {
		mByteBufferData =
				ByteArrayCache.getByteArray(copyFrom
						.getBytesCountAvailableToRead() + 1);
		System.arraycopy(copyFrom.mByteBufferData, copyFrom.mReadMarker,
				mByteBufferData, 0, copyFrom.getBytesCountAvailableToRead());
		mWriteMarker = copyFrom.getBytesCountAvailableToRead();
		mReadMarker = 0;
	}

	/**
	 * объект не используется.
	 */
	public synchronized void recycle() {
		// The array now belongs to the cache and the field is null, so any later call that touches
		// the array fails with NullPointerException.
		ByteArrayCache.recycleByteArray(mByteBufferData);
		mByteBufferData = null;
	}

	/**
	 * Returns the live backing array, not a copy. Only the bytes between getReadMarker and
	 * getWriteMarker are meaningful, and a later write may swap in another array.
	 */
	public byte[] getByteBufferData() {
		return mByteBufferData;
	}

	public int getReadMarker() {
		return mReadMarker;
	}

	/**
	 * Adopts the caller's array as is. The caller must pass read <= write <= byteArray.length,
	 * since nothing here checks it.
	 */
	public void setByteBuffer(byte[] byteArray, int read, int write) {
		mByteBufferData = byteArray;
		mWriteMarker = write;
		mReadMarker = read;
	}

	/**
	 * Актуализирует размер данных в буфере Следует вызывать перед каждой
	 * операцией записи в буфер
	 * 
	 * @param requeredCapacity
	 */
	final synchronized private void checkSizeBeforWrite(int requeredCapacity) {
		// There are three outcomes. If the tail after the write marker has room, nothing changes.
		// If room appears only once the read bytes are dropped, the buffer is compacted in place.
		// Otherwise a new array sized unread plus required is used. Example with length 32, read
		// 10, write 30: required 8 exceeds the tail of 2 but fits in 2+10, so the 20 unread bytes
		// move to 0..19; required 15 exceeds 12, so a new array of 35 is requested.
		byte[] data = mByteBufferData;
		final int size = data.length;
		final int read = mReadMarker;
		final int write = mWriteMarker;
		// проверим достаточно ли места в буфере для записи
		if (requeredCapacity > size - write) {
			// недостаточно места в конце буфера
			if (requeredCapacity > size - write + read) {
				// если и при переносе данных в начало не хватает места на
				// записываемые данные
				// TODO пока запрашиваем точно нужных размеров массив
				// возможно, есть смысл запрашивать больших размеров
				byte[] newData =
						ByteArrayCache.getByteArray(write - read
								+ requeredCapacity);
				// Only the unread bytes are carried over; bytes before the read marker are
				// dropped.
				System.arraycopy(data, read, newData, 0, write - read);
				// The old array goes back to the cache, so any reference to it held from
				// getByteBufferData must not be used afterwards.
				ByteArrayCache.recycleByteArray(data);
				mByteBufferData = newData;
			} else {
				// если при переносе сдвинутых данных в начало буфера
				// достаточно свободного места под записываемые данные
				final int currentSize = write - read;
				final byte[] tmp = ByteArrayCache.getByteArray(currentSize);
				System.arraycopy(data, read, tmp, 0, currentSize);
				System.arraycopy(tmp, 0, data, 0, currentSize);
				// The temporary array goes back to the cache as soon as the shift is done.
				ByteArrayCache.recycleByteArray(tmp);
			}
			// обновляем водяные метки
			mWriteMarker = write - read;
			// Both branches leave the unread bytes starting at index 0. The write marker therefore
			// becomes the unread count and the read marker becomes 0.
			mReadMarker = 0;
		}
	}

	public synchronized void write(byte[] data, int offset, int length) {
		// The marker may have been rebased here, so mWriteMarker is read only after this call.
		checkSizeBeforWrite(length);
		System.arraycopy(data, offset, mByteBufferData, mWriteMarker, length);
		mWriteMarker += length;
	}

	public synchronized void write(byte[] data) {
		write(data, 0, data.length);
	}

	public synchronized void read(byte[] byteArray, int offset, int length)
			throws IOException {
		// A request larger than what is available throws before anything is copied, so there are
		// no partial reads.
		if (length > mWriteMarker - mReadMarker)
			throw new IOException();

		System.arraycopy(mByteBufferData, mReadMarker, byteArray, offset,
				length);
		mReadMarker += length;
	}

	public synchronized void read(byte[] byteArray) throws IOException {
		read(byteArray, 0, byteArray.length);
	}

	public synchronized int getBytesCountAvailableToRead() {
		return mWriteMarker - mReadMarker;
	}

	/**
	 * Only the low 8 bits of b are stored.
	 */
	public synchronized void writeByte(int b) {
		checkSizeBeforWrite(1);
		mByteBufferData[mWriteMarker++] = (byte) b;
	}

	/**
	 * читает 1 байт и сдвигает read marker
	 * 
	 * @return прочитанный байт
	 */
	public synchronized int readByte() throws IOException {
		// The value is signed, -128..127; a stored 0xFF comes back as -1. Use readUnsignedByte for
		// 0..255.
		if (mReadMarker >= mWriteMarker)
			throw new IOException();
		return mByteBufferData[mReadMarker++];
	}

	/**
	 * Appends bb's unread bytes without consuming them, since bb's read marker stays put. A null
	 * or empty bb writes nothing.
	 */
	synchronized public void writeByteBuffer(ByteBuffer bb) {
		if (bb == null)
			return;
		int size = bb.mWriteMarker - bb.mReadMarker;
		if (size > 0)
			write(bb.mByteBufferData, bb.mReadMarker, size);
	}

	/**
	 * Peeks at a little-endian 32-bit value, the same as checkDWordLE. Bytes 01 02 03 04 give
	 * 0x04030201.
	 */
	public final synchronized int checkUL(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 4 > mWriteMarker)
			throw new IOException();

		return (data[i++] & 0xff) | ((data[i++] & 0xff) << 8)
				| ((data[i++] & 0xff) << 16) | ((data[i++] & 0xff) << 24);
	}

	/**
	 * Big-endian unsigned 16 bits in 0..65535. Bytes 12 34 give 0x1234.
	 */
	public final synchronized int checkWord(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 2 > mWriteMarker)
			throw new IOException();

		return ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
	}

	/**
	 * Little-endian 16 bits. Bytes 12 34 give 0x3412.
	 */
	public final synchronized int checkWordLE(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 2 > mWriteMarker)
			throw new IOException();

		return (data[i++] & 0xff) | ((data[i++] & 0xff) << 8);
	}

	/**
	 * Big-endian 32 bits. Because the first byte lands in bit 31, values from 0x80000000 up come
	 * out negative.
	 */
	public final synchronized int checkDWord(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 4 > mWriteMarker)
			throw new IOException();

		return ((data[i++] & 0xff) << 24) | ((data[i++] & 0xff) << 16)
				| ((data[i++] & 0xff) << 8) | (data[i++] & 0xff);
	}

	public final synchronized int checkDWordLE(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 4 > mWriteMarker)
			throw new IOException();

		return (data[i++] & 0xff) | ((data[i++] & 0xff) << 8)
				| ((data[i++] & 0xff) << 16) | ((data[i++] & 0xff) << 24);
	}

	/**
	 * Returns 0..255 without moving the read marker.
	 */
	public final synchronized int checkByte(int offset) throws IOException {
		byte[] data = mByteBufferData;
		int i = mReadMarker + offset;
		if (i + 1 > mWriteMarker)
			throw new IOException();

		return (data[i] & 0xff);
	}

	/**
	 * Skipping exactly to the write marker is allowed and leaves nothing to read.
	 */
	public final synchronized void skip(int skip) throws IOException {
		if (mReadMarker + skip > mWriteMarker)
			throw new IOException();

		mReadMarker += skip;
	}

	/**
	 * The check call validates all 4 bytes before the marker moves, so a failure consumes nothing;
	 * the other read* methods below work the same way.
	 */
	public final synchronized int readUL() throws IOException {
		int i = checkUL(0);
		mReadMarker += 4;
		return i;
	}

	public final synchronized int readDWord() throws IOException {
		int i = checkDWord(0);
		mReadMarker += 4;
		return i;
	}

	public final synchronized int readDWordLE() throws IOException {
		int i = checkDWordLE(0);
		mReadMarker += 4;
		return i;
	}

	public final synchronized int readWord() throws IOException {
		int i = checkWord(0);
		mReadMarker += 2;
		return i;
	}

	public final synchronized int readWordLE() throws IOException {
		int i = checkWordLE(0);
		mReadMarker += 2;
		return i;
	}

	/**
	 * Moves length bytes from fromByteBuffer into this buffer and consumes them there. The source
	 * is checked first, so a short source leaves both buffers unchanged.
	 */
	public synchronized void read(ByteBuffer fromByteBuffer, int length)
			throws IOException {
		if (fromByteBuffer.getBytesCountAvailableToRead() < length)
			throw new IOException();
		checkSizeBeforWrite(length);
		// Reads straight into this array at the write marker, which the call above has made room
		// for.
		fromByteBuffer.read(mByteBufferData, mWriteMarker, length);
		mWriteMarker += length;
	}

	/**
	 * Same bytes as writeDWordLE, low byte first, which matches checkUL and readUL.
	 */
	public synchronized void writeUL(int ul) {
		writeDWordLE(ul);
	}

	/**
	 * Stores the low 16 bits high byte first, so 0x1234 becomes 12 34.
	 */
	public synchronized void writeWord(int ul) {
		checkSizeBeforWrite(4);
		byte[] data = mByteBufferData;
		int i = mWriteMarker;
		data[i++] = (byte) (ul >> 8);
		data[i++] = (byte) (ul);

		mWriteMarker += 2;
	}

	/**
	 * Low byte first, so 0x1234 becomes 34 12.
	 */
	public synchronized void writeWordLE(int ul) {
		checkSizeBeforWrite(4);
		byte[] data = mByteBufferData;
		int i = mWriteMarker;
		data[i++] = (byte) (ul);
		data[i++] = (byte) (ul >> 8);
		mWriteMarker += 2;
	}

	/**
	 * 0x01020304 becomes 04 03 02 01.
	 */
	public synchronized void writeDWordLE(int ul) {

		checkSizeBeforWrite(4);
		byte[] data = mByteBufferData;
		int i = mWriteMarker;
		data[i++] = (byte) ul;
		data[i++] = (byte) (ul >> 8);
		data[i++] = (byte) (ul >> 16);
		data[i++] = (byte) (ul >> 24);
		mWriteMarker += 4;
	}

	/**
	 * 0x01020304 becomes 01 02 03 04.
	 */
	public synchronized void writeDWord(int ul) {
		checkSizeBeforWrite(4);
		byte[] data = mByteBufferData;
		int i = mWriteMarker;
		data[i++] = (byte) (ul >> 24);
		data[i++] = (byte) (ul >> 16);
		data[i++] = (byte) (ul >> 8);
		data[i++] = (byte) ul;

		mWriteMarker += 4;
	}

	/**
	 * The low 32 bits come first. The mask stops sign extension, so a low word of -1 adds
	 * 0x00000000FFFFFFFF rather than filling the high half.
	 */
	public synchronized long readLong() throws IOException {
		long result = ((long) readUL() & 0xFFFFFFFFL);
		// If this second read fails, the first 4 bytes have already been consumed.
		result |= ((long) readUL()) << 32;
		return result;
	}
	
	/**
	 * A count of 0 writes nothing.
	 */
	synchronized public void writeZeroes(int count) {
		checkSizeBeforWrite(count);

		byte[] data = mByteBufferData;
		int i = mWriteMarker;
		for (int c = 0; c < count; c++) {
			data[i++] = 0;
		}

		mWriteMarker += count;
	}

	/**
	 * Writes a 4-byte little-endian size and then buf's unread bytes; buf itself is not consumed.
	 */
	synchronized public void writeByteBufferUL(ByteBuffer buf) {
		int sz = buf.getBytesCountAvailableToRead();

		checkSizeBeforWrite(sz + 4);

		writeUL(sz);
		writeByteBuffer(buf);

	}

	/**
	 * Writes a 4-byte little-endian char count, then one byte per char keeping the low 8 bits.
	 * "Hi" becomes 02 00 00 00 48 69. Null and "" both become a bare zero count.
	 */
	synchronized public void writeLpsAscii(String string) {
		if (string != null) {
			final int i = string.length();
			if (i > 0) {
				checkSizeBeforWrite(i + 4);
				writeUL(i);

				// data and off are taken after writeUL, so they see the advanced marker inside the
				// array that the call above reserved room in.
				byte[] data = mByteBufferData;
				int off = mWriteMarker;
				for (int c = 0; c < i; c++) {
					data[off++] = (byte) string.charAt(c);
				}

				mWriteMarker += i;
				return;
			}
		}

		writeUL(0);
	}
	/**
	 * Writes Ascii string without size value prepended
	 * @param string String to write
	 */
	synchronized public void writeStringAscii(String string) {
		// Null or empty input writes nothing at all, unlike writeLpsAscii, which writes a zero
		// count.
		if (string != null) {
			final int i = string.length();
			if (i > 0) {
				checkSizeBeforWrite(i);

				byte[] data = mByteBufferData;
				int off = mWriteMarker;
				for (int c = 0; c < i; c++) {
					data[off++] = (byte) string.charAt(c);
				}

				mWriteMarker += i;
				return;
			}
		}

		
	}

	/**
	 * The prefix counts bytes, 2 per char, and each UTF-16 unit follows low byte first. "A"
	 * becomes 02 00 00 00 41 00.
	 */
	synchronized public void writeLpsUnicode(String string) {
		if (string != null) {
			final int i = string.length();
			if (i > 0) {
				final int len = 2*i;
				checkSizeBeforWrite(len+4);
				writeUL(len);

				byte[] data = mByteBufferData;
				int off = mWriteMarker;
				for (int c = 0; c < i; c++) {
					char ch = string.charAt(c);
					data[off++] = (byte)ch;
					data[off++] = (byte)(ch>>8);
				}

				mWriteMarker += len;
				return;
			}
		}

		writeUL(0);
	}
	
	/**
	 * Writes Ucs2 BE string without size value prepended
	 * @param string String to write
	 */
	synchronized public void writeStringUnicode(String string) {
		// Each char goes out high byte first, so 'A' becomes 00 41.
		if (string != null) {
			final int i = string.length();
			if (i > 0) {
				final int len = i*2;
				checkSizeBeforWrite(len);

				byte[] data = mByteBufferData;
				int off = mWriteMarker;
				// writeWord advances the write marker itself
				for (int c = 0; c < i; c++) {
					writeWord(string.charAt(c));
				}

				return;
			}
		}

	}

	/**
	 * Builds the list in a scratch buffer first so that its byte size is known. The output is a
	 * 4-byte total size, then a 4-byte count, then each string as an LPS. {"a"} gives an inner 01
	 * 00 00 00 01 00 00 00 61, so the method writes 09 00 00 00 followed by those 9 bytes. A null
	 * array gives size 4 and count 0.
	 */
	synchronized public void writeClpsAscii(String clps[]) {
		ByteBuffer bb = new ByteBuffer();
		int clpssize = clps == null ? 0 : clps.length;
		bb.writeUL(clpssize);
		for (int c = 0; c < clpssize; c++) {
			bb.writeLpsAscii(clps[c]);
		}
		writeUL(bb.getBytesCountAvailableToRead());
		writeByteBuffer(bb);
		// The scratch array goes back to the cache once its bytes have been copied.
		bb.recycle();
	}

	synchronized public void writeClpsUnicode(String clps[]) {
		ByteBuffer bb = new ByteBuffer();

		int clpssize = clps == null ? 0 : clps.length;
		bb.writeUL(clpssize);
		for (int c = 0; c < clpssize; c++) {
			bb.writeLpsUnicode(clps[c]);
		}
		writeUL(bb.getBytesCountAvailableToRead());
		writeByteBuffer(bb);
		bb.recycle();
	}

	/**
	 * A total size of 0 or less yields null, not an empty array. Otherwise the total is only
	 * tested for being above zero, and each string is read by its own prefix.
	 */
	synchronized public String[] readClpsAscii() throws IOException {
		String clps[] = null;
		int clpssize = readUL();  // total size in bytes
		if (clpssize > 0) {
			clpssize = readUL(); // number of strings
			// The count is validated before the array is allocated.
			checkLpsCount(clpssize);
			clps = new String[clpssize];
			for (int c = 0; c < clpssize; c++) {
				clps[c] = readLpsAscii();
			}
		}
		return clps;
	}

	/**
	 * Same layout as readClpsAscii, with entries read as byte-length UTF-16 strings.
	 */
	synchronized public String[] readClpsUnicode() throws IOException {
		String clps[] = null;
		
		int clpssize = readUL();  // total size in bytes
		if (clpssize > 0) {
			clpssize = readUL(); // number of strings
			checkLpsCount(clpssize);
			clps = new String[clpssize];
			for (int c = 0; c < clpssize; c++) {
				clps[c] = readLpsUnicode();
			}
		}
		return clps;
	}

	/**
	 * Every length-prefixed string takes at least 4 bytes, so the count
	 * can not exceed the number of 4-byte prefixes left in the buffer.
	 */
	private void checkLpsCount(int count) throws IOException {
		// With 20 bytes left at most 5 strings are accepted, so a count of 6 or -1 throws.
		if (count < 0 || count > getBytesCountAvailableToRead() / 4)
			throw new IOException();
	}

	synchronized public int readUnsignedByte() throws IOException {
		return (readByte() & 0xff);
	}

	/**
	 * Each byte becomes a char in 0..255. A zero or negative prefix yields "" without reading
	 * further.
	 */
	synchronized public String readLpsAscii() throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = readUL(); --i >= 0;) {
			sb.append((char) readUnsignedByte());
		}
		return sb.toString();
	}

	synchronized public String readStringAscii(int stringLength)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = stringLength; --i >= 0;) {
			sb.append((char) readUnsignedByte());
		}
		return sb.toString();
	}

	/**
	 * Reads stringLength-1 chars, then skips one terminator byte without checking that it is zero.
	 * A length of 0 or 1 yields "" but still skips one byte.
	 */
	synchronized public String readStringAsciiWithZ(int stringLength)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = stringLength; --i > 0;) { // just beware of unsized
			// string
			sb.append((char) readUnsignedByte());
		}
		skip(1);
		return sb.toString();
	}

	synchronized public String readLpsAsciiLowCase() throws IOException {
		return readLpsAscii().toLowerCase();
	}

	/**
	 * The prefix counts bytes. With prefix 5 the loop reads pairs at i=3 and i=1 and stops at -1;
	 * the odd trailing byte is then read and dropped, and detfaultValue is returned if it is
	 * non-null. An even prefix such as 4 ends at -2 and returns the text.
	 */
	synchronized public String readLpsUnicodeSafe(String detfaultValue)
			throws IOException {
		StringBuilder sb = new StringBuilder();
		int i = readUL();
		for (; (i -= 2) >= 0;) {
			// readByte sign-extends, but the char cast keeps only 16 bits. Bytes 41 FF therefore
			// give the char 0xFF41.
			sb.append((char) (readUnsignedByte() | (readByte() << 8)));
		}
		if (i == -1) {
			readByte();
			if (detfaultValue != null)
				return detfaultValue;
		}
		
		return sb.toString();
	}

	/**
	 * Same odd-size rule as readLpsUnicodeSafe, but each pair is read high byte first through
	 * readWord.
	 */
	synchronized public String readStringUnicodeSafe(int size,
			String detfaultValue) throws IOException {
		StringBuilder sb = new StringBuilder();
		int i = size;
		for (; (i -= 2) >= 0;) {
			sb.append((char) readWord());
		}
		if (i == -1) {
			readByte();
			if (detfaultValue != null)
				return detfaultValue;
		}
		return sb.toString();
	}

	synchronized public String readLpsUnicode() throws IOException {
		return readLpsUnicodeSafe(null);
	}
	
	/**
     * Reset is a special kind of clear() method. It's purpose is
     * to work as fast as possible to switch buffers. It does it by
     * renewing it's data array.
     */
    synchronized public void reset()
    {
        // A fresh minimum-size array is installed before the old one is recycled, so the contents
        // are dropped without being cleared.
        final byte [] ba = mByteBufferData;
        
        mByteBufferData = ByteArrayCache.getByteArray(BYTE_BUFFER_MIN_SIZE);
        ByteArrayCache.recycleByteArray(ba);

        mWriteMarker = 0;
        mReadMarker = 0;
    }

    /** 
     * Empties byte buffer and returns it into newly created state.
     */
    synchronized public void clear()
    {
        // Unlike reset, this allocates the array directly and does not hand the old one to
        // ByteArrayCache.
        mByteBufferData = new byte[BYTE_BUFFER_MIN_SIZE];
        mWriteMarker = 0;
        mReadMarker = 0;
    }

    synchronized public String readLpsCp1251() throws IOException {
        StringBuffer sb = new StringBuffer();
        // The signed byte from readByte is passed to Util.cp1251ToUnicode.
        for( int i = readUL(); --i>=0;  ){
            sb.append(Util.cp1251ToUnicode(readByte()));
        }
        return sb.toString(); 
    }
    
    /**
     * Same layout as writeLpsAscii, with each char mapped through Util.unicodeToCp1251; the prefix
     * counts chars, which equals bytes.
     */
    synchronized public void writeLpsCp1251(String value) {
        if (value != null) {
            final int i = value.length();
            if (i > 0) {
                checkSizeBeforWrite(i + 4);
                writeUL(i);
                
                byte[] data = mByteBufferData;
                int off = mWriteMarker;
                for (int c = 0; c < i; c++) {
                    data[off++] = Util.unicodeToCp1251(value.charAt(c));
                }
                
                mWriteMarker += i;
                return;
            }
        }
        
        writeUL(0);
    }
    
    public synchronized String toStringUnicode() throws IOException {
        StringBuffer buffer = new StringBuffer();
        // Consumes all remaining bytes as low-byte-first pairs. With an odd count, the final
        // readByte throws IOException.
        while( getBytesCountAvailableToRead() > 0) {
            buffer.append( (char) (readUnsignedByte() | ( readByte() << 8)) );
        }
        
        // After the text is built the array goes back to the cache, so the buffer cannot be used
        // again.
        recycle();
        
        return buffer.toString();
    }
    
    public final String readLPS(int ascii) throws IOException{
        // A nonzero flag reads a Cp1251 LPS; zero reads the byte-length UTF-16 LPS.
        return  ascii != 0 ? readLpsCp1251() : readLpsUnicode();
    }

    public final void writeRTF(String m[]) throws IOException{
        // Serializes exactly m[0] and m[1] as a count of 2 plus two Unicode LPS entries, encodes
        // those bytes with Base64Coder.encodeLines, and writes the text as an ASCII LPS. An m with
        // fewer than 2 elements throws ArrayIndexOutOfBoundsException.
        ByteBuffer mdos = new ByteBuffer();
        mdos.writeUL(2);
        for(int i=0; i < 2; i++)
        mdos.writeLpsUnicode(m[i]);
        byte b[] = new byte[mdos.getBytesCountAvailableToRead()];
        mdos.read(b);
        writeLpsAscii(Base64Coder.encodeLines(b));
    }

    public void writeLong(long value) {
    	// This mirrors readLong: the low half goes first and each half is little-endian, so the 8
    	// bytes are the whole value little-endian.
    	writeUL((int)value);
    	writeUL((int)(value >> 32));
    }
    
    public String encodeBase64() throws IOException {
    	// Encodes the unread bytes without consuming them.
    	String result = Base64Coder.encodeToString(mByteBufferData, mReadMarker, getBytesCountAvailableToRead());
    	return result;
    }

	public void writeIcqTLV(int type, ByteBuffer value) {
		// Type and length are big-endian words, and the length keeps only the low 16 bits of the
		// count. value is not consumed. A null value writes length 0.
		writeWord(type);
		if (value != null) {
			writeWord(value.getBytesCountAvailableToRead());
			writeByteBuffer(value);	
		} else {
			writeWord(0x0000);
		}
	}

	synchronized public String readStringUTF8(int size) throws IOException {
		// DataInputStream.readUTF expects a 2-byte big-endian length in front of the data, so one
		// is built into the first two slots and the data read in after it. The bytes are consumed
		// before decoding, so malformed input throws UTFDataFormatException after they have left
		// the buffer.
		if (size < 0 || size > getBytesCountAvailableToRead())
			throw new IOException();
		byte rawStringData[] = new byte[size + 2];
		read(rawStringData, 2, size);

		// Data is UTF8 encoded so just wrap buffer with UTF-decoding reader to return textual data
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;

		rawStringData[0] = (byte) ((size >> 8) & 0xFF);
		rawStringData[1] = (byte) (size & 0xFF);

		bais = new ByteArrayInputStream(rawStringData);
		dis = new DataInputStream(bais);
		String string = dis.readUTF();
		
		return string;
	}
	
	synchronized final public String readStringPossiblyUTFIfNotCp1251(int size)
	throws IOException
	{
		String string;
		
		// The check looks at the bytes at the read marker without consuming them. Pure ASCII also
		// passes it and so goes through readStringUTF8. An empty result becomes null.
		if(isDataUTF8(mReadMarker, size))
			string = readStringUTF8(size);
		else
			string = readStringCP1251(size);
		
		if ((string == null) || (string.length() <= 0))
			string = null;
		
		return string;
	}
	public synchronized void writeStringAsUcs2beByteArray(String str) {
		// A null str throws NullPointerException; the output has no length prefix.
		int len = str.length();
		for(int i = 0; i < len; ++i) {
			writeWord(str.charAt(i));
		}
	}

	public synchronized void writeStringCP1251(String str) {
		int len = str.length();
		for(int i = 0; i < len; ++i) {
			writeByte(Util.unicodeToCp1251(str.charAt(i)));
		}
	}
	/**
	 * Writes string as UTF-8, skipping the first two bytes returned by Util.utf8Of
	 */
	public synchronized void writeStringUTF(String str){
		if(str != null && str.length() > 0){
			byte[] data= Util.utf8Of(str);
			write(data, 2, data.length-2);
		}
	}

	/**
	 * Integer division drops an odd last byte, which stays unread; size 5 reads 2 chars, or 4
	 * bytes.
	 */
	synchronized final public String ucs2beByteArrayToString(int size) throws IOException {
		StringBuffer str = new StringBuffer();
		size = size/2;
		for (int i = 0; i < size; i++) {
			str.append((char)readWord());
		}
		return str.toString();
	}

	synchronized final public String readStringCP1251(int stringLength) throws IOException {
		StringBuffer str = new StringBuffer();

		for (int i = 0; i < stringLength; i++) {
			str.append(Util.cp1251ToUnicode(readUnsignedByte()));
		}

		return str.toString();
	}
	
	synchronized final public String readStringLEPossiblyUTF() throws IOException {
		String result;
		// The little-endian length is consumed first, so mReadMarker then points at the string
		// bytes that isDataUTF8 inspects.
		int length = this.readWordLE();

		if ( isDataUTF8( mReadMarker, length ) ) {
			result = readStringUTF8( length );
		} else {
			result = readStringCP1251( length );
		}

		if ( ( result == null ) || ( result.length() <= 0 ) ){
			result = null;
		}

		return result;
	}
	
	synchronized final public String readLPSPossiblyUTFIfNotAscii() throws IOException
	{
		String string;
		int size = readUL();
		
		if (isDataUTF8(mReadMarker, size)) {
			string = readStringUTF8(size);
		} else {
			string = readStringAscii(size);
		}
		
		if ((string == null) || string.length() <= 0) {
			string = null;
		}
		
		return string;
	}

	synchronized final public String readLPSPossiblyUTFIfNotCp1251() throws IOException
	{
		String string;
		int size = readUL();
		
		if (isDataUTF8(mReadMarker, size)) {
			string = readStringUTF8(size);
		} else {
			string = readStringCP1251(size);
		}
		
		if ((string == null) || string.length() <= 0) {
			string = null;
		}
		
		return string;
	}
	
	synchronized final public String readStringLEPossiblyUTFWithZ() throws IOException
	{
		String string;
		// The length includes the terminator, so size-1 bytes are decoded and one more is skipped.
		// A length of 0 gives -1: isDataUTF8 is false, readStringCP1251 reads nothing, the result
		// is null, and skip(1) still consumes a byte.
		int size = readWordLE() - 1;
		
		if (isDataUTF8(mReadMarker, size)) {
			string = readStringUTF8(size);
		} else {
			string = readStringCP1251(size);
		}
		
		if ((string == null) || string.length() <= 0) {
			string = null;
		}
		
		skip(1); // '\0'
		
		return string;
	}
	
	synchronized final public String readStringLEPossiblyUTFMinusOne() throws IOException
	{
		String string;
		int size = readWordLE() ;
		
		if (isDataUTF8(mReadMarker, size)) {
			string = readStringUTF8(size);
		} else {
			string = readStringCP1251(size);
		}
		
		if ((string == null) || string.length() <= 0) {
			string = null;
		}
		else{
			// All length bytes were decoded, and the last decoded char is dropped from the result.
			string = string.substring(0, string.length()-1);
		}
		
		return string;
	}
	
	/**
	 * Returns true when every byte with the high bit set begins a lead pattern of a 2- to 6-byte
	 * sequence followed by enough 10xxxxxx bytes. C3 A9 passes, since C3 calls for one
	 * continuation and A9 matches; a lone 80 fails. A size of 0 or less, or a range past the write
	 * marker, returns false.
	 */
	synchronized private boolean isDataUTF8(int offset, int size)
	{
		// 'offset' is absolute offset in internal data array
		// 'size' is number of octets to test

		if (size <= 0 || size > mWriteMarker - offset)
			return false;

		final byte data[] = mByteBufferData;
		int utfSequenceLength = 0;

		for (int off = offset, bytesLeft = size; bytesLeft > 0;) {
			// b is sign-extended, but the masks below test only its low 8 bits.
			final int b = data[off++];
			--bytesLeft;

			if ( (b & 0xE0) == 0xC0 )
				utfSequenceLength = 1;
			else if ( (b & 0xF0) == 0xE0 )
				utfSequenceLength = 2;
			else if ( (b & 0xF8) == 0xF0 )
				utfSequenceLength = 3;
			else if ( (b & 0xFC) == 0xF8 )
				utfSequenceLength = 4;
			else if ( (b & 0xFE) == 0xFC )
				utfSequenceLength = 5;
			else
				utfSequenceLength = 0;

			if (utfSequenceLength != 0) {
				// Found beginning of UTF sequence - check it
				for (--utfSequenceLength; utfSequenceLength >= 0; --utfSequenceLength) {
					if ( (bytesLeft <= 0)
							|| ((data[off++] & 0xC0) != 0x80) )
						return false; // Bad sequence
					--bytesLeft;
				}
				
				// Returns true as soon as a valid sequence ends exactly at the last byte;
				// otherwise the scan goes on.
				if (bytesLeft == 0)
					return true; // Ended data after sequence?
			}
			else if ((b & 0x80) == 0x80)
				return false; // Single byte can't have high bit set
		}
		return true;
	}

	public final synchronized long
	readIcqTimestamp() throws IOException
	{
		// Reads the year as a little-endian word, then month, day, hour and minute as bytes, and
		// turns them into milliseconds from a day count based on 1970. Year 1970, month 1, day 1
		// at 00:00 gives febCount 28 and day_count 0+0+1+0 = 1, with no month loop, so the result
		// is 86400000.
		final int year = readWordLE();
		final int mon = readByte();
		final int day = readByte();
		final int hour = readByte();
		final int min = readByte();
		// In this count, years divisible by 4 other than 2000 give February 29 days.
		final int febCount = (year % 4 == 0) && (year != 2000) ? 29 : 28;
		int day_count = (year - 1970) * 365
		  + (year - 1968) / 4
		  + day
		  + 28 - febCount;
		if (year >= 2000)
		{
			--day_count;
		}
		final byte day_counts[] = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		// Adds every whole month before mon, using febCount for index 1.
		for (int i = 0; i < mon - 1; ++i)
		{
			day_count += (i == 1) ? febCount : day_counts[i];
		}
		return(1000L * (86400L * (long)day_count
		  + 3600L * (long)hour + 60L * (long)min));
	}

	synchronized public int
	getZeroTermnatedStringLength() throws IOException
	{
		int i = 0;
		// Counts the bytes from the read marker up to the first zero without consuming them; if no
		// zero is found, the result is the available count.
		while (i < getBytesCountAvailableToRead() && checkByte(i) != 0)
		{
			++i;
		}
		return(i);
	}

	synchronized public int
	getZeroTermnatedUTFStringLength() throws IOException
	{
		int i = 0;
		// Steps through 2-byte pairs until both bytes of a pair are zero, so the result is an even
		// count of bytes.
		while (i < getBytesCountAvailableToRead()
		  && (checkByte(i) != 0
		    || checkByte(i + 1) != 0))
		{
			i += 2;
		}
		return(i);
	}

	public synchronized void writeIcqBartAsset(int bartId, ByteBuffer data) {
		// Writes the id as a big-endian word, then flag byte 4 and a one-byte length, which keeps
		// only the low 8 bits, followed by the data. Null or empty data writes flag 0 and length
		// 0.
		writeWord(bartId);
		if (data != null && data.getBytesCountAvailableToRead() > 0) {
			writeByte(4); // flags
			writeByte(data.getBytesCountAvailableToRead());// length
			writeByteBuffer(data);
		} else {
			writeByte(0);// flags
			writeByte(0);// length
		}

	}
	
	public synchronized void writeIcqBartAssetStr(String str) {
		// Asset 2 carries a big-endian word with the UTF-8 byte length, the text itself, and a
		// trailing zero word. Null or empty text writes the empty asset.
		if (str != null && str.length() > 0) {
			ByteBuffer strBb = new ByteBuffer();
			strBb.writeStringUTF(str);
			int strLen = strBb.getBytesCountAvailableToRead();
			ByteBuffer bb = new ByteBuffer();
			bb.writeWord(strLen);
			bb.writeByteBuffer(strBb);
			bb.writeWord(0x0000);
			writeIcqBartAsset(0x0002, bb);
		} else {
			writeIcqBartAsset(0x0002, null);
		}

	}

    public final int getWriteMarker() {
        // Together with getByteBufferData and getReadMarker, this gives direct access to the
        // readable range.
        return mWriteMarker;
    }

    /**
     * Write this buffer's readable contents to the log (should be disabled on release build)
     */
	public synchronized void dumpContent() {
        // Formats each unread byte as two hex digits and a space, with the builder pre-sized at 3
        // chars per byte, and logs the result through LOG.d without consuming anything.
        int sz = getBytesCountAvailableToRead();
        StringBuilder buf = new StringBuilder(sz * 3);
        for (int i = 0; i < sz; ++i) {
            buf.append(String.format("%02X ", mByteBufferData[mReadMarker + i]));
        }
        LOG.d(buf.toString());
    }
}
