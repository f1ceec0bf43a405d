package com.nostra13.universalimageloader;

/**
 * Tells where a loaded image came from: memory cache, disc cache or network.
 */
public enum ImageSource {
	MEMORY_CACHE, // Found in memory cache
	DISC_CACHE, // Found on disc cache
	NETWORK, // Loaded from Internet
}
