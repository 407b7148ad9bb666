package com.veltevio.sdkf.device;

/**
 * MemoryStats: figures from /proc/meminfo, in bytes; 0 when not known
 *
 */
public final class MemoryStats {
	public long total;
	public long free;
	public long available;
	public long buffers;
	public long cached;
}
