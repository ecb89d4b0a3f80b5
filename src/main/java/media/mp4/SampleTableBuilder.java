/*
 * Builds a read table for audio whose samples all have the same size. Each chunk's samples are
 * grouped into units of at most 8192 bytes, with at least one sample per unit. A first pass counts
 * the units to size the arrays, and a second pass fills in each unit's offset, size, timestamp and
 * flag.
 */
package media.mp4;

import util.Util;

final class SampleTableBuilder {
  public static SampleTable buildSampleTable(int sampleSize, long[] chunkOffsets, int[] numSamplesPerChunks, long sampleRate) {

    if (sampleSize <= 0) {
      throw new IllegalArgumentException("Invalid sample size: " + sampleSize);
    }
    // Extra offsets are allowed and ignored; there must be no fewer offsets than chunks.
    if (chunkOffsets.length < numSamplesPerChunks.length) {
      throw new IllegalArgumentException("Chunk offset count does not match chunk count");
    }

    // Example: sampleSize 4 gives 2048 samples per unit, while sampleSize 10000 gives 1.
    int sampleChunks = Math.max(1, 8192 / sampleSize);
    long totalChunkCount = 0;
    for (int samples : numSamplesPerChunks) {
      if (samples > 0) {
        // Example: a chunk of 5000 samples at 2048 per unit needs 3 units; chunks with zero or
        // negative counts add none.
        totalChunkCount += Util.ceilDivide(samples, sampleChunks);
      }
      if (totalChunkCount > Integer.MAX_VALUE) {
        throw new IllegalArgumentException("Too many chunks: " + totalChunkCount);
      }
    }
    int totalChunks   = (int) totalChunkCount;

    long[] offsets = new long[totalChunks];
    int[] sizes = new int[totalChunks];
    long[] timestamps = new long[totalChunks];
    int[] flags = new int[totalChunks];

    int timeOffset    = 0;
    int sampleOffset   = 0;
    int maximumSize    = 0;
    for ( int a = 0; a < numSamplesPerChunks.length; a++ ) {
      int chunkSamples = numSamplesPerChunks[a];
      long chunkOffset = chunkOffsets[a];
      while (chunkSamples > 0) {
        int currentSamples = Math.min(sampleChunks, chunkSamples);
        offsets[sampleOffset] = chunkOffset;
        sizes[sampleOffset] = sampleSize * currentSamples;
        maximumSize = Math.max(maximumSize, sizes[sampleOffset]);
        // Timestamp is the number of samples before this unit times sampleRate. With 2048 samples
        // per unit, the second unit starts at 2048 × sampleRate.
        timestamps[sampleOffset] = timeOffset * sampleRate;
        // Every unit gets flag 1.
        flags[sampleOffset] = 1;
        chunkOffset += sizes[sampleOffset];
        timeOffset += currentSamples;
        chunkSamples -= currentSamples;
        sampleOffset++;
      }
    }
    // The total sample count times sampleRate, which uses the same scale as the timestamps.
    long duration = sampleRate * timeOffset;
    return new SampleTable(offsets, sizes, maximumSize, timestamps, flags, duration);
  }

  /**
   * Parallel arrays indexed by unit. The private constructor means only buildSampleTable creates
   * it, and it stores the arrays it is given.
   */
  public static final class SampleTable {
    public final long[] offsets;
    public final int[] sizes;
    public final int maximumSize;
    public final long[] timestamps;
    public final int[] flags;
    public final long durationUs;

    private SampleTable(long[] offsets, int[] sizes, int maximumSize, long[] timestamps, int[] flags, long durationUs) {
      this.offsets = offsets;
      this.sizes = sizes;
      this.maximumSize = maximumSize;
      this.timestamps = timestamps;
      this.flags = flags;
      this.durationUs = durationUs;
    }
  }
}
