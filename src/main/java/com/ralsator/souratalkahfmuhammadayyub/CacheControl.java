package com.ralsator.souratalkahfmuhammadayyub;

/**
 * Type of Audio222390's cacheControl field, which that screen declares and clears but never uses.
 * The cache operations themselves are in AudioCacheControl.
 */
public interface CacheControl {
}
