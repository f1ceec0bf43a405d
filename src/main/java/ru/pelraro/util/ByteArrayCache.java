package ru.pelraro.util;

import java.util.Vector;

import ru.pelraro.Log;

@Log.LogConfig(logTag = "ByteArrayCache", logLevel = Log.Level.I)
public abstract class ByteArrayCache {
	private static final boolean D = false;
    
	private static final String TAG = "ByteArrayCache";
    private static final Log LOG = Log.getLog(ByteArrayCache.class);
	
	/**
	 * The smallest normalized byte array size.
	 */
	private final static int BYTE_ARRAY_MIN_SIZE = 32;

	/**
	 * The number of extra bytes added to an oversize byte array.
	 */
	private final static int BYTE_ARRAY_OVERSIZE_INCREMENT = 2048;
	
	/**
	 * The maximum number of bytes of a byte array that will be cached.
	 */
	public final static int BYTE_ARRAY_MAX_SIZE = 16384;
	
	private static final Vector<byte[]> sByteArrayCache = new Vector<byte[]>();
	
	/**
	 * Get an appropriately normalized byte array. If the requested size is
	 * larger than BYTE_ARRAY_MAX_SIZE, a new byte array of the requested size
	 * plus BYTE_ARRAY_OVERSIZE_INCREMENT is allocated; such arrays are never
	 * cached. Otherwise an attempt is made to re-use a previously recycled
	 * byte array of the appropriate normalized size. If one is not available,
	 * a new byte array of a normalized size is allocated and returned.
	 * @param amountRequested the minimal amount of usable bytes requested
	 * @return a byte array at least amountRequested bytes long
	 */
	public static final byte[] getByteArray(int amountRequested) {
		synchronized(sByteArrayCache) {
			byte[] ret;
			if(amountRequested > BYTE_ARRAY_MAX_SIZE) { // requested size too large to cache
				ret = new byte[amountRequested + BYTE_ARRAY_OVERSIZE_INCREMENT];
				return ret;
			}
			// Find an appropriate size for a new calculated byte array
			int byteArraySize = calcNormalizedSize(amountRequested);
			ret = findInCache(byteArraySize);
			if(ret == null) {
				ret = new byte[byteArraySize];
			}
			return ret;
		}
	}
	
	public static final void recycleByteArray(byte[] byteArray) {
		if(byteArray == null) return;
		synchronized (sByteArrayCache) {
			// Do not recycle byte arrays greater than a cacheable size,
			// nor byte arrays of non-normalized size (which could be
			// the result of earlier allowed oversize creation.)
			if((byteArray.length > BYTE_ARRAY_MAX_SIZE)
					||(!isByteArraySizeNormalized(byteArray))) {
				return;
			}
			sByteArrayCache.addElement(byteArray);
		}
	}
	
	/**
	 * Return the size of the smallest normalized byte array that is
	 * equal to or larger than requestedSize.
	 * @param requestedSize
	 * @return
	 */
	private static final int calcNormalizedSize(int requestedSize) {
		// Find an appropriate size for a new calculated byte array
		int normilizedSize;
		for(normilizedSize = BYTE_ARRAY_MIN_SIZE;
				normilizedSize < requestedSize; normilizedSize <<= 1)
				;
		return normilizedSize;
	}
	
	/**
	 * Return <B>true</B> if the length of this byte array
	 * is a normalized size as calculated by calcNormalizedSize(). Only byte arrays
	 * allocated with normalized sizes are stored in the byte array cache.
	 * @param byteArray
	 * @return
	 */
	private static final boolean isByteArraySizeNormalized(byte[] byteArray) {
		final int size = byteArray.length;
		final int normalizeSize = calcNormalizedSize(size);
		return normalizeSize == size;
	}
	
	private static final byte[] findInCache(int normalizedReqSize) {
		byte[] ret = null;
		int i;
		final Vector<byte[]> bvs = sByteArrayCache;
		final int c = bvs.size();
		for(i = c; --i >= 0;) {
			final byte[] bv = bvs.elementAt(i);
			if( bv.length == normalizedReqSize) {
				bvs.removeElement(bv);
				ret = bv;
				break;
			}
		}
		return ret;
	}
}
