/*
 * Exercises record storage and resource reading in ResourceLoader. readRecord fills a caller's
 * buffer from a named record, and writeRecord replaces that record. ByteResource.read returns
 * either the whole resource, a prefix of it, or a slice at an offset, and returns null for a
 * missing name.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceLoaderTest extends GameHarness {
    @BeforeClass
    public static void start() {
        startMidlet("memory");
    }

    @Test
    public void recordsAreReadIntoTheBufferAndRewrittenInPlace() throws Exception {
        byte[] buffer = new byte[4];
        // Before anything is written, the same array comes back with its zeros untouched.
        assertSame(buffer, ResourceLoader.readRecord("test", buffer));
        assertArrayEquals(new byte[4], buffer);

        ResourceLoader.writeRecord("test", new byte[] { 1, 2 });
        // A short write leaves the rest of the buffer zero, and a long write is cut to the
        // buffer's length. Both writes reuse one record, so the store still holds a single record.
        assertArrayEquals(new byte[] { 1, 2, 0, 0 }, ResourceLoader.readRecord("test", new byte[4]));
        ResourceLoader.writeRecord("test", new byte[] { 4, 5, 6, 7, 8 });
        assertArrayEquals(new byte[] { 4, 5, 6, 7 }, ResourceLoader.readRecord("test", new byte[4]));
        assertEquals(1, RecordStore.openRecordStore("test", false).getNumRecords());
    }

    @Test
    public void resourcesAreReadWholeOrByLengthAndOffset() {
        // A length of -1 reads the whole resource, and read with a length and offset of 4 and 2
        // returns bytes 2 to 5.
        byte[] all = ResourceLoader.ByteResource.read("/file.png", -1);
        assertEquals(32, all[0]);
        assertArrayEquals(Arrays.copyOf(all, 5), ResourceLoader.ByteResource.read("/file.png", 5));
        assertArrayEquals(Arrays.copyOfRange(all, 2, 6), ResourceLoader.ByteResource.read("/file.png", 4, 2));
        assertNull(ResourceLoader.ByteResource.read("/missing.png", -1));

        // The splash: a three byte header with the PNG's size, then the PNG.
        byte[] header = ResourceLoader.ByteResource.read("lz", 3);
        byte[] splash = ResourceLoader.ByteResource.read("lz", -1);
        // The first two header bytes are a big-endian size. For example, 0x01 0x00 gives 256, plus
        // the 3 header bytes, for a total of 259.
        assertEquals(((header[0] & 255) << 8) + (header[1] & 255) + 3, splash.length);
        // The PNG signature opens with byte 0x89 and then 'P', so 'P' sits one byte past the
        // 3-byte header.
        assertEquals('P', splash[4]);
    }
}
