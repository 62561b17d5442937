/*
 * Lets an object carry the id of the RecordStore record it is saved under.
 */
package com.dalvivik.locatea.recordstore;

public interface RecordStoreId {

    public int getRecordStoreId();

    public void setRecordStoreId(int recordStoreId);

}
