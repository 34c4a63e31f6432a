package com.ibm.ensemble.common.powermemory;

import com.ibm.ensemble.datamodel.util.pubint.HSInfo;
import com.ibm.ensemble.datamodel.util.pubint.VSInfo;
import com.ibm.vrps.iface.Environment;
import com.ibm.vrps.iface.PhysicalEntity;
import com.ibm.vrps.iface.ResourceType;

/**
 * Estimates the memory a POWER host spends on a virtual server beyond the server's own memory.
 * Memory amounts are in MB, as the inventory gives them.
 *
 * The hypervisor keeps a page table for each server, of 1/64 of the server's largest memory
 * rounded up to a power of two. A host hands out memory in whole memory blocks, whose size grows
 * with the host's memory; the server's memory and its page table are each rounded up to whole
 * blocks, and what the rounding adds counts as overhead too.
 */
public class PowerOverheadEstimator {

	/** The page table holds one entry group per this many MB of server memory. */
	private static final long PAGE_TABLE_RATIO = 64;

	/** Memory block size (MB) of the smallest hosts; it doubles with each doubling of memory. */
	private static final long SMALLEST_BLOCK = 16;
	/** Host memory (MB) up to which the smallest block size applies. */
	private static final long SMALLEST_BLOCK_HOST_MEMORY = 4 * 1024;
	/** Memory block size (MB) of the largest hosts. */
	private static final long LARGEST_BLOCK = 256;

	private PowerOverheadEstimator() {
	}

	/**
	 * @return the memory overhead of the server on the host, in MB
	 */
	public static long calcVSMemoryOverheadSpace(VSInfo vs, HSInfo hs) {
		long block = memoryBlockSize(hs);
		long memory = vs.getMemoryReservation();
		return roundUp(memory, block) - memory + roundUp(pageTableSize(vs), block);
	}

	/**
	 * For a server not on a host: the largest overhead the server would have on any host of the
	 * environment, or its page table alone when the environment has no host.
	 *
	 * @return the memory overhead of the server, in MB
	 */
	public static long calcVSMemoryOverheadSpace(VSInfo vs, Environment env) {
		long overhead = pageTableSize(vs);
		for (PhysicalEntity nextPe : env.getPhysicalConfiguration().getAllPEs()) {
			if (nextPe instanceof HSInfo) {
				overhead = Math.max(overhead, calcVSMemoryOverheadSpace(vs, (HSInfo) nextPe));
			}
		}
		return overhead;
	}

	/**
	 * @return the size of the server's page table in MB: 1/64 of the larger of its memory and
	 *         virtual memory, rounded up to a power of two; 0 for a server without memory
	 */
	static long pageTableSize(VSInfo vs) {
		long maxMemory = Math.max(vs.getMemoryReservation(), vs.getVirtualMemoryReservation());
		if (maxMemory <= 0) {
			return 0;
		}
		long table = (maxMemory + PAGE_TABLE_RATIO - 1) / PAGE_TABLE_RATIO;
		long powerOfTwo = Long.highestOneBit(table);
		return powerOfTwo == table ? table : powerOfTwo << 1;
	}

	/**
	 * @return the memory block size of the host in MB: 16 for hosts of up to 4 GB, doubled for
	 *         each doubling of the host's memory, at most 256
	 */
	static long memoryBlockSize(HSInfo hs) {
		Long hostMemory = hs.getTotalCapacity().getValue(ResourceType.MEMORY);
		long block = SMALLEST_BLOCK;
		long limit = SMALLEST_BLOCK_HOST_MEMORY;
		while (hostMemory != null && hostMemory.longValue() > limit && block < LARGEST_BLOCK) {
			block <<= 1;
			limit <<= 1;
		}
		return block;
	}

	private static long roundUp(long value, long unit) {
		if (value <= 0) {
			return 0;
		}
		return (value + unit - 1) / unit * unit;
	}
}
