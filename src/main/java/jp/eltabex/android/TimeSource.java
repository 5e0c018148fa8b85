/*
 * Reads the total memory figure from /proc/meminfo and keeps it in a static field. getTotalMemory
 * returns 0 until refreshTotalMemory has run. The read covers at most the first 1024 bytes, scans
 * line by line for one starting with MemTotal, and parses the first run of digits after it as
 * kilobytes. Any failure to open, read or close the file yields 0.
 */
package jp.eltabex.android;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class TimeSource {
    private static long totalMemory;

    public static long getTotalMemory() {
        return TimeSource.totalMemory;
    }

    // Reads the first number on the current line as kilobytes and returns it in bytes.
    private static long parseMemValue(byte[] buffer, int limit) {
        // Stops at a newline or the buffer end and returns 0 if the line holds no digit. For
        // "MemTotal:  2048 kB" it skips the colon and spaces, takes 2048 and returns 2097152.
        while(limit < 1024 && buffer[limit] != 10) {
            if(buffer[limit] >= 48) {
                if(buffer[limit] <= 57) {
                    int numEnd = limit + 1;
                    while(numEnd < 1024 && buffer[numEnd] >= 48) {
                        if(buffer[numEnd] > 57) {
                            break;
                        }

                        ++numEnd;
                    }

                    // The four-argument String constructor with a high byte of 0 maps each byte
                    // directly to one char.
                    return Integer.parseInt(new String(buffer, 0, limit, numEnd - limit)) * 1024L;
                }
            }

            ++limit;
        }

        return 0;
    }

    private static boolean startsWithAt(byte[] buffer, int offset, String target) {
        int targetLength = target.length();
        // Rejects any match whose end would reach index 1024, so the indexing below stays inside
        // the buffer.
        if(offset + targetLength >= 1024) {
            return false;
        }

        for(int i = 0; i < targetLength; ++i) {
            if(buffer[offset + i] != target.charAt(i)) {
                return false;
            }
        }

        return true;
    }

    public static void refreshTotalMemory() {
        TimeSource.totalMemory = TimeSource.readTotalMemory();
    }

    private static long readTotalMemory() {
        byte[] buffer = new byte[1024];
        FileInputStream fileInputStream = null;
        int bytesRead;
        boolean opened;
        try {
            fileInputStream = new FileInputStream("/proc/meminfo");
            bytesRead = fileInputStream.read(buffer);
        }
        catch(FileNotFoundException e) {
            if(fileInputStream != null) {
                try { fileInputStream.close(); } catch(IOException ignore) {}
            }
            return 0;
        }
        catch(IOException e) {
            if(fileInputStream != null) {
                try { fileInputStream.close(); } catch(IOException ignore) {}
            }
            return 0;
        }
        catch(Throwable th) {
            if(fileInputStream != null) {
                try { fileInputStream.close(); } catch(IOException ignore) {}
            }
            throw th;
        }
        try {
            fileInputStream.close();
            opened = true;
        }
        catch(IOException e) {
            opened = false;
        }
        if(!opened) {
            return 0;
        }

        long totalMemMeminfo = 0;
        int i = 0;
        // At end of file, read returns -1, so the loop is skipped and 0 is returned.
        while(i < bytesRead && totalMemMeminfo == 0) {
            if(TimeSource.startsWithAt(buffer, i, "MemTotal")) {
                // Skips the eight characters of MemTotal, so parsing starts at the colon that
                // follows.
                i += 8;
                totalMemMeminfo = TimeSource.parseMemValue(buffer, i);
            }
            // find line end
            while(i < 1024 && buffer[i] != 10) {
                ++i;
            }

            ++i;
        }

        return totalMemMeminfo;
    }
}
