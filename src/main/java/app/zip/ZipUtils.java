package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Computes a checksum over a zip file's central directory. The directory is located through the
 * end-of-central-directory record.
 */
final class ZipUtils {

    /**
     * Holder for cross method state information.
     */
    static class EocdInfo {
        long size;
        long offset;
    }

    /**
     * Computes the CRC of size bytes starting at offset, reading at most 16384 bytes at a time. A
     * size of zero gives the CRC of no data. If the file ends first, the result covers only the
     * bytes that were present.
     */
    static long computeCrc32(RandomAccessFile raf, EocdInfo eocdInfo) throws IOException {
        CRC32 crc = new CRC32();
        long remaining = eocdInfo.size;
        raf.seek(eocdInfo.offset);

        int readChunk = (int) Math.min(16384L, remaining);
        byte[] b = new byte[16384];

        int n = raf.read(b, 0, readChunk);
        while (n != -1) {
            crc.update(b, 0, n);
            remaining -= n;

            if (remaining == 0) {
                break;
            }

            n = raf.read(b, 0, (int) Math.min(16384L, remaining));
        }

        return crc.getValue();
    }

    /**
     * Reads End of Central Directory Header
     *
     * @param raf The Random Access file to read from
     * @return struct containing the results of reading the EOCD header
     * @throws IOException When there is an error reading
     * @throws ZipException When the file is not an actual zip file to begin with
     */
    static EocdInfo readEocd(RandomAccessFile raf) throws IOException, ZipException {
        // 22 bytes is the smallest possible end record, one with no trailing comment.
        if (raf.length() - 22 < 0) {
            throw new ZipException("File too short to be a zip file: " + raf.length());
        }

        // Zip fields are little-endian while readInt is big-endian, so the signature is compared
        // byte-reversed.
        final int ENDHEADERMARKER = Integer.reverseBytes(0x06054b50);

        long i = raf.length() - 22;
        // A comment can follow the record, so the scan looks at most 65536 positions back and
        // never before the start of the file.
        long firstRecord = Math.max(i - 0x10000, 0);

        // scan backwards looking for the EOCD marker
        for (; i >= firstRecord; i--) {
            raf.seek(i);

            if (raf.readInt() == ENDHEADERMARKER) {
                break;
            }
        }

        if (i < firstRecord) {
            throw new ZipException("End Of Central Directory signature not found");
        }

        // skip the disk numbers and the entry counts of the record
        raf.skipBytes(2);
        raf.skipBytes(2);
        raf.skipBytes(2);
        raf.skipBytes(2);

        EocdInfo info = new EocdInfo();

        // Masked so these 32-bit fields stay unsigned. For example, a stored 0xFFFFFFFF becomes
        // 4294967295, not -1.
        info.size = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;
        info.offset = Integer.reverseBytes(raf.readInt()) & 0xFFFFFFFFL;

        return info;
    }

    /**
     * The file is closed on every path, including when no end record is found.
     */
    static long crc32ForFile(File file) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            EocdInfo eocdInfo = readEocd(raf);

            return computeCrc32(raf, eocdInfo);
        } finally {
            raf.close();
        }
    }
}
