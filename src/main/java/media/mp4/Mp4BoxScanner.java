/*
 * Peeks at up to the first 4096 bytes of a stream, or further inside a moov box, to judge whether
 * it is an MP4-family file. scanBoxes walks box headers and rejects bad sizes. It checks the
 * brands of an ftyp box with isKnownBoxType, descends into moov by raising its byte limit, and
 * stops at a moof or mvex box. containsKnownBoxes needs a known brand plus a moof or mvex box;
 * containsKnownBoxesForTrack needs a known brand and neither. All reads are peeks.
 */
package media.mp4;

import java.io.IOException;

import extractor.StreamReader;
import util.ParsableByteArray;

final class Mp4BoxScanner
{
  private static final int[] knownBoxTypes = {1769172845, 1769172786, 1769172787, 1769172788, 1769172789, 1769172790, 1769172793, 1635148593, 1752589105, 1751479857, 1635135537, 1836069937, 1836069938, 862401121, 862401122, 862417462, 862417718, 862414134, 862414646, 1295275552, 1295270176, 1714714144, 1801741417, 1295275600, 1903435808, 1297305174, 1684175153, 1769172332, 1885955686};

  /**
   * A brand matches when its upper three bytes equal a fixed value, whatever its low byte. It also
   * matches when it equals one extra value and acceptHeic is set, or when it appears in
   * knownBoxTypes.
   */
  private static boolean isKnownBoxType(int brand, boolean acceptHeic)
  {
    if (brand >>> 8 == 3368816)
      return true;
    if ((brand == 1751476579) && (acceptHeic))
      return true;
    for (int i : knownBoxTypes)
      if (i == brand)
        return true;
    return false;
  }

  public static boolean containsKnownBoxes(StreamReader stream)
          throws IOException
  {
    return scanBoxes(stream, true, false);
  }

  private static boolean scanBoxes(StreamReader reader, boolean matchTopLevel, boolean allowMoov)
          throws IOException
  {
    long sourceLength = reader.getLength();
    int hasLength = (sourceLength < -1L) ? -1 : (sourceLength == -1L) ? 0 : 1;
    // hasLength is 1 for a known length, 0 for an unknown one (-1) and -1 for other negatives. A
    // known length of 4096 or less is the limit; otherwise the limit is 4096. So a 1000-byte
    // stream is searched to 1000, and an unknown or 1 MB one to 4096.
    int limit = (int)((hasLength != 0) && (sourceLength <= 4096L) ? sourceLength : 4096L);
    ParsableByteArray scratch = new ParsableByteArray(64);
    int position = 0;
    boolean seenHierarchy = false;
    boolean seenMoov = false;
    boolean seenMoof = false;
    while (position < limit)
    {
      scratch.reset(8);
      // A stream that ends before a full header stops the scan.
      if (!reader.peekFully(scratch.getData(), 0, 8, true))
        break;
      int headerSize = 8;
      long atomSize = scratch.readUnsignedInt();
      int atomType = scratch.readInt();
      if (atomSize == 1L)
      {
        // 64-bit box size follows the type
        headerSize = 16;
        reader.peekFully(scratch.getData(), 8, 8);
        scratch.setLimit(16);
        atomSize = scratch.readLong();
      }
      else if (atomSize == 0L)
      {
        // box extends to the end of the input
        long endPosition = reader.getLength();
        if (endPosition != -1L)
          atomSize = endPosition - reader.getPosition() + 8;
      }
      // A size smaller than its own header is malformed and rejects the stream.
      if (atomSize < headerSize)
        return false;
      position += headerSize;
      if (atomType == 1836019574)
      {
        // 'moov': search its children as well
        limit += (int)atomSize;
        // moov's body is not skipped, so the next pass reads its first child. With limit 4096 and
        // a 10000-byte moov, the limit becomes 14096, cut back to the stream's length when that is
        // known and smaller.
        if ((hasLength != 0) && (limit > sourceLength))
          limit = (int)sourceLength;
      }
      else
      {
        // 'moof' or 'mvex'
        if ((atomType == 1836019558) || (atomType == 1836475768))
        {
          seenMoov = true;
          seenMoof = true;
          break;
        }
        // position covers only the header so far. A box whose body ends at or past limit stops the
        // scan.
        if (position + atomSize - headerSize < limit)
        {
          int atomDataSize = (int)(atomSize - headerSize);
          position += atomDataSize;
          // 'ftyp': look for a known brand, skipping the minor version
          if (atomType == 1718909296)
          {
            if (atomDataSize < 8)
              return false;
            scratch.reset(atomDataSize);
            reader.peekFully(scratch.getData(), 0, atomDataSize);
            int intCount = atomDataSize / 4;
            // Brands are read four bytes at a time, and index 1 is the skipped minor version. A
            // 16-byte body gives 4 slots: index 0 is checked, 1 is skipped, and 2 and 3 are
            // checked.
            for (int i = 0; i < intCount; i++)
            {
              if (i == 1)
              {
                scratch.skipBytes(4);
              }
              else if (isKnownBoxType(scratch.readInt(), allowMoov))
              {
                seenHierarchy = true;
                break;
              }
            }
            // An ftyp with no known brand rejects the stream at once.
            if (!seenHierarchy)
              return false;
          }
          else if (atomDataSize != 0)
          {
            reader.advancePeekPosition(atomDataSize);
          }
        }
        else
        {
          // the box reaches past the search limit
          break;
        }
      }
    }
    return (seenHierarchy) && (matchTopLevel == seenMoov) && (matchTopLevel == seenMoof);
  }

  public static boolean containsKnownBoxesForTrack(StreamReader stream, boolean skipHeader)
          throws IOException
  {
    return scanBoxes(stream, false, skipHeader);
  }
}
