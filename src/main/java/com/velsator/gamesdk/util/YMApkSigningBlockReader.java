/*
 * Finds the APK Signing Block that sits just before the zip central directory of the app's own
 * APK. It returns the value of the ID-value pair matching a 32-bit id, decoded as UTF-8 and
 * trimmed. getValue resolves the APK path and serves results from a static map; parse runs only on
 * a cache miss, using findEocd, int32 and readLong to read little-endian fields. CACHE and
 * sCachedApkPath are touched only under the CACHE lock, and the cache is emptied whenever the path
 * differs from the last one seen.
 */
package com.velsator.gamesdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class YMApkSigningBlockReader
{
    /**
     * These 16 bytes must occupy the last 16 bytes before the central directory, or parse gives
     * up.
     */
    private static final byte[] MAGIC = "APK Sig Block 42".getBytes(StandardCharsets.UTF_8);
    /**
     * Misses are stored as empty strings, so a missing id is not re-read from disk until the APK
     * path changes.
     */
    private static final Map<Integer, String> CACHE = new HashMap<>();
    private static String sCachedApkPath;

    private YMApkSigningBlockReader()
    {
    }

    static String getValue(Context context, int id)
    {
        String apkPath = resolveApkPath(context);
        // An unresolvable path returns early without touching or filling the cache.
        if (apkPath.length() == 0)
        {
            return "";
        }
        synchronized (CACHE)
        {
            if (!apkPath.equals(sCachedApkPath))
            {
                CACHE.clear();
                sCachedApkPath = apkPath;
            }
            if (CACHE.containsKey(id))
            {
                String cached = CACHE.get(id);
                return cached != null ? cached : "";
            }
            // Parsing happens while the lock is held, so concurrent callers wait for the file read
            // instead of parsing twice.
            String value = parse(apkPath, id);
            CACHE.put(id, value);
            return value;
        }
    }

    private static String resolveApkPath(Context context)
    {
        try
        {
            if (context == null || context.getApplicationInfo() == null || context.getApplicationInfo().sourceDir == null)
            {
                return "";
            }
            return context.getApplicationInfo().sourceDir;
        }
        catch (Exception ignored)
        {
            return "";
        }
    }

    /**
     * 定位 EOCD 得到中央目录偏移，校验其前方的 APK Signing Block 魔数后，
     * 遍历 ID-value 对，返回与 id 匹配的值。
     */
    private static String parse(String apkPath, int id)
    {
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(apkPath, "r");
            long fileLength = raf.length();
            // An EOCD record is 22 bytes plus a comment of up to 65535 bytes, so 65557 bytes
            // always covers it. Example: a 10 MB APK reads only its last 65557 bytes, while a
            // 40000-byte file is read whole. Anything under 22 bytes can't hold the record.
            long searchWindow = Math.min(fileLength, 65557L);
            if (searchWindow < 22L)
            {
                return "";
            }
            byte[] tail = new byte[(int) searchWindow];
            raf.seek(fileLength - searchWindow);
            raf.readFully(tail);
            int eocdOffsetInTail = findEocd(tail);
            if (eocdOffsetInTail < 0)
            {
                return "";
            }
            // Offset 16 of the EOCD holds the central directory start as an unsigned 32-bit value.
            // Masking keeps offsets at or above 2^31 positive, so 0x80000000 becomes 2147483648
            // rather than a negative int.
            int centralDirOffset = int32(tail, eocdOffsetInTail + 16);
            long centralDirAt = centralDirOffset & 0xFFFFFFFFL;
            // The smallest possible block is 8 + 8 size bytes plus the 16-byte magic, which is 32
            // bytes, so a smaller offset can't have a block in front of it.
            if (centralDirAt < 32L || centralDirAt > fileLength)
            {
                return "";
            }
            byte[] magic = new byte[MAGIC.length];
            raf.seek(centralDirAt - MAGIC.length);
            raf.readFully(magic);
            if (!Arrays.equals(magic, MAGIC))
            {
                return "";
            }
            // The trailing size field is the 8 bytes just before the magic, 24 bytes back. It
            // counts everything after the leading size field, so the block starts blockSize + 8
            // bytes before the central directory. Example: centralDirAt 100000 and blockSize 4096
            // give blockStart 95896.
            raf.seek(centralDirAt - 24L);
            long blockSize = readLong(raf);
            long blockStart = centralDirAt - blockSize - 8;
            // The 24-byte minimum keeps the pair area non-negative, and the 64 MiB cap bounds the
            // array allocated below.
            if (blockStart < 0 || blockSize < 24 || blockSize > (64 * 1024 * 1024))
            {
                return "";
            }
            raf.seek(blockStart);
            // The leading size must repeat the trailing one, which confirms blockStart really is
            // the start of the block.
            if (readLong(raf) != blockSize)
            {
                return "";
            }
            // readLong has left the file pointer just past the leading size. The pair area
            // excludes the trailing size and the magic, so a blockSize of 4096 gives 4072 bytes.
            byte[] data = new byte[(int) (blockSize - 24)];
            raf.readFully(data);
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            // Each pair needs at least an 8-byte length and a 4-byte id, so a shorter remainder
            // ends the search with no match.
            while (buffer.remaining() >= 12)
            {
                long pairLength = buffer.getLong();
                // The length covers the id and the value. One malformed pair aborts the whole
                // lookup, and the bound check also makes the int casts below exact.
                if (pairLength < 4 || pairLength > buffer.remaining())
                {
                    return "";
                }
                int pairId = buffer.getInt();
                int valueLength = (int) pairLength - 4;
                if (pairId == id)
                {
                    byte[] valueBytes = new byte[valueLength];
                    buffer.get(valueBytes);
                    // The first pair with a matching id wins, and any later duplicates are
                    // ignored.
                    return new String(valueBytes, StandardCharsets.UTF_8).trim();
                }
                ((Buffer) buffer).position(buffer.position() + valueLength);
            }
            return "";
        }
        catch (Exception e)
        {
            // Any I/O or format exception is logged at debug level and treated as a missing value,
            // which getValue then caches.
            YMSdkLogger.d("读取 APK Signing Block 失败：" + e.getMessage());
            return "";
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    private static int findEocd(byte[] tail)
    {
        // Scans backwards from the last offset where a 22-byte record fits. A match counts only if
        // its declared comment length reaches exactly to the end of the file, which rejects
        // look-alike bytes inside a comment.
        for (int i = tail.length - 22; i >= 0; i--)
        {
            if (int32(tail, i) == 0x06054b50)
            {
                // The comment length is a 16-bit little-endian field at offset 20 of the record.
                int commentLength = (tail[i + 20] & 0xFF) | ((tail[i + 21] & 0xFF) << 8);
                if (i + 22 + commentLength == tail.length)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Assembles a little-endian 32-bit value. Example: bytes 01 02 03 04 give 0x04030201.
     */
    private static int int32(byte[] bytes, int offset)
    {
        return (bytes[offset] & 0xFF)
                | ((bytes[offset + 1] & 0xFF) << 8)
                | ((bytes[offset + 2] & 0xFF) << 16)
                | ((bytes[offset + 3] & 0xFF) << 24);
    }

    /**
     * Advances the file pointer by 8, which parse relies on when it reads the pair data right
     * after the leading size.
     */
    private static long readLong(RandomAccessFile raf) throws IOException
    {
        byte[] bytes = new byte[8];
        raf.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getLong();
    }
}
