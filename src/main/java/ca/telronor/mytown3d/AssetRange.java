/*
 * Turns an HTTP Range header value into an inclusive byte window over an asset of known length,
 * and wraps an already opened stream so that it yields only that window. parse returns null for
 * any header it cannot serve, and the activity answers that with a 416. stream skips from wherever
 * the source stream is now, so it expects a freshly opened stream.
 */
package ca.telronor.mytown3d;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Parses HTTP byte ranges once the full asset length is known. */
final class AssetRange {
    /**
     * first and last are inclusive offsets, so a window from 0 to 0 holds one byte.
     */
    final long first;
    final long last;

    private AssetRange(long first, long last) {
        this.first = first;
        this.last = last;
    }

    /**
     * Example with length 1000: "bytes=500-" gives 500 to 999, "bytes=-200" gives 800 to 999, and
     * "bytes=0-1999" is clipped to 0 to 999. A header with several ranges splits into more than
     * two parts and returns null. So do "bytes=-" and an offset too large for a long, because each
     * of them throws NumberFormatException.
     */
    static AssetRange parse(String value, long length) {
        if (value == null || !value.startsWith("bytes=") || length <= 0L) return null;
        String[] parts = value.substring(6).split("-", -1);
        if (parts.length != 2 || !parts[0].matches("[0-9]*") || !parts[1].matches("[0-9]*")) return null;
        try {
            long first;
            long last;
            if (parts[0].isEmpty()) {
                long suffix = Long.parseLong(parts[1]);
                if (suffix <= 0L) return null;
                first = Math.max(0L, length - suffix);
                last = length - 1L;
            } else {
                first = Long.parseLong(parts[0]);
                last = parts[1].isEmpty() ? length - 1L : Math.min(length - 1L, Long.parseLong(parts[1]));
            }
            if (first >= length || first > last) return null;
            return new AssetRange(first, last);
        } catch (NumberFormatException failure) {
            return null;
        }
    }

    long size() {
        return last - first + 1L;
    }

    InputStream stream(InputStream source) throws IOException {
        // skip may move by less than it was asked, or by nothing. A single read then tells a stall
        // apart from end of stream.
        for (long skipped = first; skipped > 0L; ) {
            long step = source.skip(skipped);
            if (step == 0L) {
                if (source.read() < 0) throw new IOException("Media is shorter than requested.");
                step = 1L;
            }
            skipped -= step;
        }
        // Each read and skip is capped at the bytes still left, so the body ends exactly at last.
        return new FilterInputStream(source) {
            long left = size();

            @Override public int read() throws IOException {
                if (left == 0L) return -1;
                int next = super.read();
                if (next >= 0) --left;
                return next;
            }

            @Override public int read(byte[] buffer, int offset, int count) throws IOException {
                if (count == 0) return 0;
                if (left == 0L) return -1;
                int read = in.read(buffer, offset, (int) Math.min(count, left));
                if (read > 0) left -= read;
                return read;
            }

            @Override public long skip(long count) throws IOException {
                long skipped = in.skip(Math.min(count, left));
                left -= skipped;
                return skipped;
            }

            @Override public int available() throws IOException {
                return (int) Math.min(in.available(), left);
            }
        };
    }
}
