/*
 * Loads images and raw bytes from the MIDlet's resources and keeps saved data in record stores.
 * Each store is used as a single slot at record id 1: writeRecord adds it on the first write and
 * replaces it afterwards, and readRecord copies it into a buffer the caller supplies. Store and
 * byte-resource failures are caught, so callers get back their buffer unchanged or null instead of
 * an exception.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class ResourceLoader {
    static Image loadImage(String name) throws IOException {
        return Image.createImage(name);
    }

    /**
     * Copies the store's record into buffer and returns it. Without a store or a record the
     * buffer stays as it was: all zeros when new.
     */
    static byte[] readRecord(String store, byte[] buffer) {
        try {
            // Opening with false does not create the store, so a store never written throws here
            // and the catch returns the buffer untouched.
            RecordStore records = RecordStore.openRecordStore(store, false);

            try {
                if (records.getNumRecords() > 0) {
                    byte[] data = records.getRecord(1);
                    // Copies the shorter length: a 10-byte record fills bytes 0 to 9 of a 356-byte
                    // buffer and leaves the rest, and a longer record is cut at the buffer's end.
                    System.arraycopy(data, 0, buffer, 0, Math.min(data.length, buffer.length));
                }
            } finally {
                // The finally closes the store even when getRecord throws.
                records.closeRecordStore();
            }
        } catch (Exception ex) {
            ;
        }

        return buffer;
    }

    // Each store holds one record, id 1.
    static void writeRecord(String store, byte[] data) {
        try {
            // Opening with true creates the store on the first save.
            RecordStore records = RecordStore.openRecordStore(store, true);

            try {
                // In a new store addRecord gives id 1, the id that setRecord and readRecord use
                // later.
                if (records.getNumRecords() == 0) {
                    records.addRecord(data, 0, data.length);
                } else {
                    records.setRecord(1, data, 0, data.length);
                }
            } finally {
                records.closeRecordStore();
            }
        } catch (Exception ex) {
            ;
        }
    }

    static final class ByteResource {
        static byte[] read(String name, int length) {
            return read(name, length, 0);
        }

        /**
         * Skips offset bytes, then returns the next length bytes, or all that remain for -1. A
         * missing resource gives null.
         */
        static byte[] read(String name, int length, int offset) {
            try {
                DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(name));

                try {
                    // The offset is skipped before either branch, so it applies to both the fixed
                    // length and the read-to-end case.
                    in.skipBytes(offset);

                    if (length < 0) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] chunk = new byte[512];
                        int count;

                        // read returns -1 at the end of the stream, which ends the loop.
                        while ((count = in.read(chunk)) > 0) {
                            out.write(chunk, 0, count);
                        }

                        return out.toByteArray();
                    }

                    byte[] data = new byte[length];
                    // readFully throws when fewer than length bytes remain, and the catch then
                    // makes the result null.
                    in.readFully(data);
                    return data;
                } finally {
                    in.close();
                }
            } catch (Exception ex) {
                ;
            }

            return null;
        }
    }
}
