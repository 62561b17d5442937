/*
 * A LocateAUser that also remembers its RecordStore record id and can be rebuilt from a
 * DataInputStream positioned just after the record's version tag. Each reading constructor decodes
 * one stored layout, V1 to V8. Fields present in that layout are read straight into the superclass
 * arguments, and fields it lacks get fixed defaults. Java evaluates arguments left to right, so
 * argument position is the on-disk field order. Only the number of trailing boolean parameters
 * tells the layouts apart.
 */
package com.dalvivik.locatea.recordstore;

import com.dalvivik.locatea.LocateAUser;

import java.io.DataInputStream;
import java.io.IOException;

public class RecordStoreUser 
extends LocateAUser 
implements RecordStoreId {

    /**
     * -1 means not yet stored, as set by LocateAStore; otherwise the id closeRecordStore
     * overwrites.
     */
    protected int _recordStoreId;
    
    /**
     * Leaves the id at 0, so LocateAStore sets -1 itself after using this.
     */
    public RecordStoreUser() {
    }
    
    // The number of trailing boolean parameters only selects which record version is read.
    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId) throws IOException {
        // V1: three strings and two booleans. The fifth value is a boolean here but an int from V4
        // on, so a different superclass constructor overload is chosen; the eight remaining
        // arguments are defaults.
        super(
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readBoolean(), 
                "", 
                "",
                false,
                false,
                true,
                true,
                false,
                true);
        // Set only after every read succeeded; if a read throws, no object is built.
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus) throws IOException {
        // V2 adds a sixth string after the booleans; the seventh string stays empty.
        super(
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readBoolean(), 
                dis.readUTF(), 
                "",
                false,
                false,
                true,
                true,
                false,
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2) throws IOException {
        // V3 adds the seventh string; everything after it keeps the V1 defaults.
        super(
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readBoolean(), 
                dis.readUTF(),
                dis.readUTF(), 
                false, 
                false, 
                true, 
                true, 
                false,
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2, 
            boolean bogus3) throws IOException {
        // V4 reads an int in the fifth position, the slot V8 writes from getLocationMode, and two
        // booleans follow the strings; the last four stay defaults.
        super(
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readInt(), 
                dis.readUTF(),
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readBoolean(), 
                true, 
                true, 
                false, 
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2, 
            boolean bogus3,
            boolean bogus4) throws IOException {
        // V5 reads a third trailing boolean instead of the first true default.
        super(
                dis.readUTF(), 
                dis.readUTF(),
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readInt(),
                dis.readUTF(), 
                dis.readUTF(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                true,
                false,
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2, 
            boolean bogus3,
            boolean bogus4,
            boolean bogus5) throws IOException {
        // V6 reads a fourth trailing boolean; only the final false and true remain defaults.
        super(
                dis.readUTF(), 
                dis.readUTF(),
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readInt(),
                dis.readUTF(), 
                dis.readUTF(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                false,
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2, 
            boolean bogus3,
            boolean bogus4,
            boolean bogus5,
            boolean bogus6) throws IOException {
        // V7 reads a fifth trailing boolean; the last argument still defaults to true.
        super(
                dis.readUTF(), 
                dis.readUTF(),
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readInt(),
                dis.readUTF(), 
                dis.readUTF(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                true);
        setRecordStoreId(recordStoreId);
    }

    public RecordStoreUser(
            DataInputStream dis,
            int recordStoreId,
            boolean bogus, 
            boolean bogus2, 
            boolean bogus3,
            boolean bogus4,
            boolean bogus5,
            boolean bogus6,
            boolean bogus7) throws IOException {
        // V8 takes every argument from the stream, in the order closeRecordStore writes them; this
        // is the only layout written back.
        super(
                dis.readUTF(), 
                dis.readUTF(),
                dis.readUTF(), 
                dis.readBoolean(), 
                dis.readInt(),
                dis.readUTF(), 
                dis.readUTF(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean(),
                dis.readBoolean());
        setRecordStoreId(recordStoreId);
    }

    public int getRecordStoreId() {
        return _recordStoreId;
    }

    public void setRecordStoreId(int recordStoreId) {
        _recordStoreId = recordStoreId;
    }

}
