package com.evlelia.port.launcher;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * A zip archive read in place through positional reads, so the channel's position never matters.
 * Stored and deflated entries are readable, zip64 included; anything else is refused with a Failure.
 */
final class Zip implements Closeable {
    private static final int END = 0x06054b50;
    private static final int END64 = 0x06064b50;
    private static final int LOCATOR64 = 0x07064b50;
    private static final int CENTRAL = 0x02014b50;
    private static final int LOCAL = 0x04034b50;
    /** The end record is 22 bytes and may be followed by a comment of up to 65535 bytes. */
    private static final int END_SEARCH = 22 + 0xffff;

    /** One entry of the central directory. */
    static final class Entry {
        final String name;
        final int method;
        final int flags;
        final long compressedSize;
        final long size;
        /** The unsigned CRC-32, comparable with CRC32.getValue(). */
        final long crc;
        final long header;

        Entry(String name, int method, int flags, long compressedSize, long size, long crc, long header) {
            this.name = name;
            this.method = method;
            this.flags = flags;
            this.compressedSize = compressedSize;
            this.size = size;
            this.crc = crc;
            this.header = header;
        }

        boolean directory() {
            return name.endsWith("/");
        }

        /** Stored entries can be read in place from the archive. */
        boolean stored() {
            return method == 0;
        }
    }

    private final FileChannel channel;
    private final long length;
    /** Entries in central directory order. */
    final List<Entry> entries;
    /** CRC-32 of the central directory, which names every entry with its size and CRC. */
    final long directoryCrc;

    Zip(FileChannel channel) throws IOException {
        this.channel = channel;
        length = channel.size();
        int tail = (int) Math.min(length, END_SEARCH);
        ByteBuffer end = read(length - tail, tail);
        int at = -1;
        for (int position = tail - 22; position >= 0; position--) {
            // A comment may contain the signature, so its length has to reach the end of the file exactly.
            if (end.getInt(position) == END && position + 22 + (end.getShort(position + 20) & 0xffff) == tail) {
                at = position;
                break;
            }
        }
        if (at < 0) {
            throw new Failure(4, "no zip directory");
        }
        long count = end.getShort(at + 10) & 0xffff;
        long directorySize = end.getInt(at + 12) & 0xffffffffL;
        long directoryOffset = end.getInt(at + 16) & 0xffffffffL;
        // Disk numbers are 0 in a single-file archive, or saturated when zip64 holds them.
        int disk = end.getShort(at + 4) & 0xffff;
        int directoryDisk = end.getShort(at + 6) & 0xffff;
        if (disk != 0 && disk != 0xffff || directoryDisk != 0 && directoryDisk != 0xffff) {
            throw new Failure(4, "split archive");
        }
        long endOffset = length - tail + at;
        ByteBuffer locator = endOffset >= 20 ? read(endOffset - 20, 20) : null;
        if (locator != null && locator.getInt(0) == LOCATOR64) {
            long end64Offset = locator.getLong(8);
            if (end64Offset < 0 || end64Offset + 56 > endOffset) {
                throw new Failure(4, "bad zip64 directory");
            }
            ByteBuffer end64 = read(end64Offset, 56);
            if (end64.getInt(0) != END64) {
                throw new Failure(4, "bad zip64 directory");
            }
            if (end64.getInt(16) != 0 || end64.getInt(20) != 0) {
                throw new Failure(4, "split archive");
            }
            count = end64.getLong(32);
            directorySize = end64.getLong(40);
            directoryOffset = end64.getLong(48);
        }
        if (directorySize < 0 || directoryOffset < 0 || directorySize > Integer.MAX_VALUE
            || directoryOffset + directorySize > length) {
            throw new Failure(4, "bad zip directory");
        }
        ByteBuffer directory = read(directoryOffset, (int) directorySize);
        CRC32 crc = new CRC32();
        crc.update(directory.duplicate());
        directoryCrc = crc.getValue();
        List<Entry> list = new ArrayList<>();
        int position = 0;
        for (long index = 0; index < count; index++) {
            if (position + 46 > directorySize || directory.getInt(position) != CENTRAL) {
                throw new Failure(4, "bad zip directory");
            }
            int flags = directory.getShort(position + 8) & 0xffff;
            int method = directory.getShort(position + 10) & 0xffff;
            long entryCrc = directory.getInt(position + 16) & 0xffffffffL;
            long compressedSize = directory.getInt(position + 20) & 0xffffffffL;
            long size = directory.getInt(position + 24) & 0xffffffffL;
            int nameLength = directory.getShort(position + 28) & 0xffff;
            int extraLength = directory.getShort(position + 30) & 0xffff;
            int commentLength = directory.getShort(position + 32) & 0xffff;
            long header = directory.getInt(position + 42) & 0xffffffffL;
            int next = position + 46 + nameLength + extraLength + commentLength;
            if (next > directorySize) {
                throw new Failure(4, "bad zip directory");
            }
            byte[] name = new byte[nameLength];
            directory.position(position + 46);
            directory.get(name);
            // Zip64 values follow in this order, each present only where the plain field is saturated.
            int extra = position + 46 + nameLength;
            int extraEnd = extra + extraLength;
            while (extra + 4 <= extraEnd) {
                int id = directory.getShort(extra) & 0xffff;
                int dataLength = directory.getShort(extra + 2) & 0xffff;
                int field = extra + 4;
                if (id == 0x0001) {
                    if (size == 0xffffffffL && field + 8 <= extraEnd) {
                        size = directory.getLong(field);
                        field += 8;
                    }
                    if (compressedSize == 0xffffffffL && field + 8 <= extraEnd) {
                        compressedSize = directory.getLong(field);
                        field += 8;
                    }
                    if (header == 0xffffffffL && field + 8 <= extraEnd) {
                        header = directory.getLong(field);
                    }
                }
                extra += 4 + dataLength;
            }
            list.add(new Entry(new String(name, StandardCharsets.UTF_8), method, flags, compressedSize, size,
                entryCrc, header));
            position = next;
        }
        entries = Collections.unmodifiableList(list);
    }

    /** The archive's length in bytes, as it was when opened. */
    long length() {
        return length;
    }

    /** Where an entry's data begins; the local header's own name and extra lengths decide it. */
    long dataOffset(Entry entry) throws IOException {
        if (entry.header + 30 > length) {
            throw new Failure(4, entry.name);
        }
        ByteBuffer local = read(entry.header, 30);
        if (local.getInt(0) != LOCAL) {
            throw new Failure(4, entry.name);
        }
        long offset = entry.header + 30 + (local.getShort(26) & 0xffff) + (local.getShort(28) & 0xffff);
        if (offset + entry.compressedSize > length) {
            throw new Failure(4, entry.name);
        }
        return offset;
    }

    /**
     * Throws unless the entry can be read: encrypted entries, methods other than stored and deflated, and stored
     * entries whose two sizes differ cannot.
     */
    static void readable(Entry entry) throws Failure {
        if ((entry.flags & 1) != 0 || entry.method != 0 && entry.method != 8
            || entry.method == 0 && entry.compressedSize != entry.size) {
            throw new Failure(4, entry.name);
        }
    }

    /** The entry's decompressed bytes. The CRC is left to the caller, which reports the entry by its own name. */
    InputStream open(Entry entry) throws IOException {
        readable(entry);
        InputStream raw = new Slice(dataOffset(entry), entry.compressedSize);
        return entry.stored() ? raw : new Inflated(raw);
    }

    @Override
    public void close() throws IOException {
        // Closing the channel also closes the stream and descriptor it came from.
        channel.close();
    }

    private ByteBuffer read(long position, int size) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer, position + buffer.position()) < 0) {
                throw new Failure(4, "truncated archive");
            }
        }
        buffer.flip();
        return buffer;
    }

    /** A range of the archive read with positional reads. */
    private final class Slice extends InputStream {
        private long position;
        private final long end;

        Slice(long start, long length) {
            position = start;
            end = start + length;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int count) throws IOException {
            if (position >= end) {
                return -1;
            }
            int wanted = (int) Math.min(count, end - position);
            int got = channel.read(ByteBuffer.wrap(buffer, offset, wanted), position);
            if (got < 0) {
                throw new EOFException("truncated archive");
            }
            position += got;
            return got;
        }
    }

    /** Inflates raw deflate data and releases its Inflater on close. */
    private static final class Inflated extends InflaterInputStream {
        private boolean padded;

        Inflated(InputStream in) {
            super(in, new Inflater(true), 65536);
        }

        @Override
        protected void fill() throws IOException {
            len = in.read(buf, 0, buf.length);
            if (len < 0) {
                // Raw inflation may want one byte past the data; a second request means the data is cut short.
                if (padded) {
                    throw new EOFException("truncated entry");
                }
                padded = true;
                buf[0] = 0;
                len = 1;
            }
            inf.setInput(buf, 0, len);
        }

        @Override
        public void close() throws IOException {
            super.close();
            inf.end();
        }
    }
}
