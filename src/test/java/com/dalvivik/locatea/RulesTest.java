/*
 * Checks two pieces of LocateA logic directly, without the screens. The first test feeds reply
 * text to ExternalDataThread.handleResponse and reads the ExternalData objects it produces. The
 * second writes a settings record in the first layout and reads it back through LocateAStore. That
 * test calls Phone.start first, so the emulator and an empty "locatea" record store exist before
 * the record is added.
 */
package com.dalvivik.locatea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivik.locatea.recordstore.LocateAStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules beneath the screens: server replies and old settings records.
 */
public class RulesTest {

    @Test
    public void serverRepliesGiveStatusUpdateRateAndMessages() {
        // Replies reach the test through the callback given to the constructor, one per
        // handleResponse call and in call order.
        List<ExternalData> replies = new ArrayList<>();
        ExternalDataThread thread = new ExternalDataThread(replies::add, false);
        // The thread is never started here, so _running is set directly before handleResponse is
        // called.
        thread._running = true;
        // "update:ok=1,upd=30,msg=1" gives STATUS_OK, rate 30 and a new message. A login with ok=0
        // gives ERROR_USERNAME_PASSWORD. An HTML line and an empty buffer both give
        // ERROR_UNKNOWN_DATA_FORMAT, so all four calls add a reply.
        thread.handleResponse(new StringBuffer("update:ok=1,upd=30,msg=1\n"));
        thread.handleResponse(new StringBuffer("login:ok=0\n"));
        thread.handleResponse(new StringBuffer("<html>\n"));
        thread.handleResponse(new StringBuffer(""));

        assertEquals(ExternalData.STATUS_OK, replies.get(0).getStatus());
        assertEquals(30, replies.get(0).getUpdateRate());
        assertTrue(replies.get(0).isNewMessage());
        assertEquals(ExternalData.ERROR_USERNAME_PASSWORD, replies.get(1).getErrorCode());
        assertFalse(replies.get(1).isNewMessage());
        assertEquals(ExternalData.ERROR_UNKNOWN_DATA_FORMAT, replies.get(2).getErrorCode());
        assertEquals(ExternalData.ERROR_UNKNOWN_DATA_FORMAT, replies.get(3).getErrorCode());
    }

    @Test
    public void oldRecordsKeepTheirJsr179Choice() throws Exception {
        // The JSR 179 flag maps true to LOCATION_MODE_JSR_179 and false to LOCATION_MODE_JSR_82.
        assertEquals(LocateA.LOCATION_MODE_JSR_179, readV1Record(true).getLocationMode());
        assertEquals(LocateA.LOCATION_MODE_JSR_82, readV1Record(false).getLocationMode());
    }

    /** Stores a settings record of the first layout alone and reads it back. */
    static LocateAUser readV1Record(boolean useJsr179) throws Exception {
        // Phone.start empties the store, so the record added below is the only one.
        Phone.start();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream record = new DataOutputStream(bytes);
        // The fields go in the order LocateAStore reads them: an int, username, password, an empty
        // string, a boolean, and the JSR 179 flag last.
        record.writeInt(0);
        record.writeUTF("1234");
        record.writeUTF("5678");
        record.writeUTF("");
        record.writeBoolean(false);
        record.writeBoolean(useJsr179);
        RecordStore store = RecordStore.openRecordStore("locatea", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        LocateAStore locateAStore = new LocateAStore();
        locateAStore.initRecordStore();
        return locateAStore.getLocateAUser();
    }
}
