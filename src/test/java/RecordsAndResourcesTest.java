/*
 * Checks the storage and low-level reading helpers: records written through RecordOutputStream,
 * bounded slices of the resource file from ByteStream.create, ByteStream's reading of numbers over
 * a source that yields one byte per call, and MemoryManager's free memory estimate and product
 * matching. The record test sends MIDP RecordStore calls to an in-memory manager by installing a
 * proxy emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class RecordsAndResourcesTest {

    @Test
    public void recordHoldsKeyAndBytesWritten() throws Exception {
        final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
        // Every emulator method other than getRecordStoreManager returns null from the proxy, so
        // only record store access works here.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {MicroEmulator.class},
            (proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? rms : null));
        // Mode 3 and tag "page" become the store name describe(3) and the hashed key that begins
        // the record.
        RecordOutputStream out = RecordOutputStream.create(3, "page");
        out.write(new byte[] {1, 2});
        out.writeShort(0x0304);
        out.writeInt(0x05060708);
        out.close();

        // Passing false opens the store without creating it, so it must already exist.
        RecordStore store = RecordStore.openRecordStore(Engine.describe(3), false);
        assertEquals(1, store.getNumRecords());
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        assertEquals(Engine.computeHash(3, "page"), record.readUTF());
        // Everything after the UTF key is the data in write order: the two raw bytes, then the
        // short and the int, big-endian.
        byte[] rest = new byte[record.available()];
        record.readFully(rest);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, rest);
    }

    @Test
    public void resourceEntriesAreBoundedSlices() throws IOException {
        // Entries 0 and 1 hold 2 and 4 bytes; reading past a slice's end gives -1 rather than
        // bytes of the next entry.
        int[] lengths = {2, 4};
        for (int i = 0; i < lengths.length; i++) {
            ByteStream entry = ByteStream.create(i);
            for (int b = 0; b < lengths[i]; b++) {
                assertEquals(0, entry.readByteBounded());
            }
            assertEquals(-1, entry.readByteBounded());
        }
        ByteStream first = ByteStream.create(0);
        assertEquals(0, first.read());
        assertEquals(0, first.read());
        assertEquals(-1, first.read());
        ByteStream entry = ByteStream.create(2);
        // Once entry 2's first long is read, its bounded reads of long, int and short all give -1.
        assertEquals(0L, entry.readLong());
        assertEquals(-1L, entry.readLong());
        assertEquals(-1, entry.readInt());
        assertEquals(-1, entry.readShortBounded());
        entry = ByteStream.create(1);
        // clampSkip skips no more than the slice has left: 3 of entry 1's 4 bytes, then only 1
        // though 5 were asked.
        assertEquals(3, entry.clampSkip(3));
        assertEquals(1, entry.clampSkip(5));
        assertEquals(-1, entry.readByteBounded());
    }

    @Test
    public void varintReader() throws IOException {
        byte[] bytes = {(byte) 0x81, 0, (byte) 0x82, (byte) 0x80, 1, (byte) 0x83, (byte) 0xff, 0x7f,
                        (byte) 0x84, 0, 0, 5, 9, 8};
        // The source hands out one byte a call, as a network stream may.
        ByteStream in = new ByteStream(new ByteArrayInputStream(bytes) {
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        }, 0);
        // Values take different numbers of bytes, and the source gives one byte per read, so the
        // reader has to gather them across calls.
        assertEquals(128, in.readInt());
        assertEquals(32769, in.readInt());
        assertEquals(-1, in.readShort());
        assertEquals(512, in.readChar());
        assertFalse(in.readBoolean());
        assertTrue(in.readBoolean());
        byte[] two = new byte[2];
        in.readFully(two);
        assertArrayEquals(new byte[] {9, 8}, two);
        // After the last two bytes the source is empty, and readByte throws EOFException rather
        // than returning -1.
        try {
            in.readByte();
            fail();
        } catch (EOFException expected) {
        }
    }

    @Test
    public void memoryEstimateAndProducts() {
        // The first estimate sets freeBytes itself; once allocated is true, estimateFreeMemory
        // keeps the value it finds, here 1000.
        MemoryManager.estimateFreeMemory();
        assertEquals(4 + 385 * 8192, Engine.freeBytes);
        MemoryManager.allocated = true;
        Engine.freeBytes = 1000;
        MemoryManager.estimateFreeMemory();
        // Reset so that later tests see the unallocated state.
        MemoryManager.allocated = false;
        assertEquals(1000, Engine.freeBytes);

        // A version counts after a slash or a hyphen; after a space it does not, and neither does
        // a different version.
        assertTrue(MemoryManager.containsProduct("Mozilla/5.0 (Foo/2.1)", "Foo", "2.1"));
        assertTrue(MemoryManager.containsProduct("Foo-2.1 Bar", "Foo", "2.1"));
        assertFalse(MemoryManager.containsProduct("Foo 2.1, Foo/2.2", "Foo", "2.1"));
    }
}
