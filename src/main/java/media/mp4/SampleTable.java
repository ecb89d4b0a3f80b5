/*
 * Holds one track's per-sample offsets, sizes, timestamps and flags as parallel arrays, and finds
 * the samples with flag bit 0 set near a given time.
 */
package media.mp4;

import util.Assertions;
import util.Util;

final class SampleTable
{
  public final Track track;
  public final long[] offsets;
  public final int[] sizes;
  public final int maximumSize;
  public final long[] timestamps;
  public final int[] flags;
  public final long durationUs;
  public final int sampleCount;

  public SampleTable(Track track, long[] offsets, int[] sizes, int maximumSize, long[] timestamps, int[] flags, long durationUs)
  {
    Assertions.checkArgument(sizes.length == timestamps.length);
    Assertions.checkArgument(offsets.length == timestamps.length);
    Assertions.checkArgument(flags.length == timestamps.length);
    this.track = track;
    this.offsets = offsets;
    this.sizes = sizes;
    this.maximumSize = maximumSize;
    this.timestamps = timestamps;
    // The caller's flags array is stored as is, and the last-sample bit below is ORed into it.
    this.flags = flags;
    this.durationUs = durationUs;
    this.sampleCount = offsets.length;
    // flag the last sample
    if (flags.length > 0)
      flags[(flags.length - 1)] |= 536870912;
  }

  public int findPreviousSyncSample(long timeUs)
  {
    int index = Util.binarySearchFloor(timestamps, timeUs, true, false);
    // The walk starts at the index binarySearchFloor returns and steps back to a sample with bit 0
    // set. If it lands on 2 and only sample 0 has the bit, 2 and 1 are passed over and 0 is
    // returned; -1 means none.
    while (index >= 0)
    {
      if ((flags[index] & 0x1) != 0)
        return index;
      index--;
    }
    return -1;
  }

  public int findNextSyncSample(long timeUs)
  {
    int index = Util.binarySearchCeil(timestamps, timeUs, true, false);
    // Walks forward from the index binarySearchCeil returns; -1 means no sample from there on has
    // bit 0 set.
    while (index < timestamps.length)
    {
      if ((flags[index] & 0x1) != 0)
        return index;
      index++;
    }
    return -1;
  }
}
