/*
 * Opens the MIDP RecordStore named "locatea", scans its records and rebuilds the in-memory user
 * from the versioned layout named by each record's leading int tag. Each tag picks the
 * RecordStoreUser constructor whose number of trailing dummy boolean arguments matches that
 * version. If no record yields a user, a default user marked with record id -1 is created.
 * closeRecordStore writes that user back in the V8 layout and closes the store, so deleteUser only
 * has an effect between initRecordStore and closeRecordStore.
 */
package com.dalvivik.locatea.recordstore;

import com.dalvivik.locatea.LocateAUser;
import com.dalvivik.logger.Logger;
import com.dalvivik.logger.impl.MidpLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Handles LocateA RecordStore and keeps the user config in memory.
 */
public class LocateAStore {

    /** Logger instance: **/
    private static final Logger log = new MidpLogger(LocateAStore.class.getName(), Logger.LOGLEVEL_DEBUG);

    /** Name of the RecordStore: **/
    protected static final String RECORD_STORE_NAME = "locatea";

    /**
     * Tags written as the first int of each record, V1 to V8 being 0 to 7; stored records keep
     * their old tag, so a new layout needs a new value rather than reusing one.
     */
    protected static final int RECORD_TYPE_USER_V1 = 0;
    protected static final int RECORD_TYPE_USER_V2 = 1;
    protected static final int RECORD_TYPE_USER_V3 = 2;
    protected static final int RECORD_TYPE_USER_V4 = 3;
    protected static final int RECORD_TYPE_USER_V5 = 4;
    protected static final int RECORD_TYPE_USER_V6 = 5;
    protected static final int RECORD_TYPE_USER_V7 = 6;
    protected static final int RECORD_TYPE_USER_V8 = 7;

    /**
     * Open store between initRecordStore and a successful closeRecordStore, null otherwise;
     * closeRecordStore and deleteUser check it before touching the store.
     */
    protected RecordStore _recordStore;

    /**
     * Shared user config; initRecordStore leaves it non-null, either decoded from a record or the
     * -1 default.
     */
    protected RecordStoreUser _user;

    /**
     * Creates the RecordStore if not already created, and reads in data.
     */
    public void initRecordStore() {
        log.debug("initRecordStore()");
        // Placeholder used only by the log messages; each record's tag overwrites it before the
        // switch.
        int recordStoreType = -1;
        RecordEnumeration e = null;
        try {
            _recordStore = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
            log.info("RecordStore opened. Size avail: [" + _recordStore.getSizeAvailable()
                    + "] bytes. " + "Size: [" + _recordStore.getSize() + "] bytes.");
            // No filter, no comparator and no tracking, so all records come back in unspecified
            // order; if several decode, the last one read becomes _user.
            e = _recordStore.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                int recordId = e.nextRecordId();
                ByteArrayInputStream bis = new ByteArrayInputStream(_recordStore
                        .getRecord(recordId));
                DataInputStream dis = new DataInputStream(bis);
                // The tag read sits outside the inner try, so an IOException here goes to the
                // outer catch and ends the whole scan.
                recordStoreType = dis.readInt();
                // A failed decode of one record is logged and the loop moves on; _user keeps its
                // earlier value because the assignment only happens once a constructor completes.
                try {
                    switch (recordStoreType) {
                    // Each case passes one fewer dummy false than its version number (none for V1,
                    // seven for V8); the values are ignored and only pick the constructor
                    // overload.
                    case RECORD_TYPE_USER_V1:
                        _user = new RecordStoreUser(dis, recordId);
                        log.info("User data read. V1.");
                        break;

                    case RECORD_TYPE_USER_V2:
                        _user = new RecordStoreUser(dis, recordId, false);
                        log.info("User data read. V2.");
                        break;

                    case RECORD_TYPE_USER_V3:
                        _user = new RecordStoreUser(dis, recordId, false, false);
                        log.info("User data read. V3.");
                        break;

                    case RECORD_TYPE_USER_V4:
                        _user = new RecordStoreUser(dis, recordId, false, false, false);
                        log.info("User data read. V4.");
                        break;

                    case RECORD_TYPE_USER_V5:
                        _user = new RecordStoreUser(dis, recordId, false, false, false, false);
                        log.info("User data read. V5.");
                        break;

                    case RECORD_TYPE_USER_V6:
                        _user = new RecordStoreUser(dis, recordId, false, false, false, false, false);
                        log.info("User data read. V6.");
                        break;

                    case RECORD_TYPE_USER_V7:
                        _user = new RecordStoreUser(dis, recordId, false, false, false, false, false, false);
                        log.info("User data read. V7.");
                        break;
                        
                    case RECORD_TYPE_USER_V8:
                        _user = new RecordStoreUser(dis, recordId, false, false, false, false, false, false, false);
                        log.info("User data read. V8.");
                        break;
                        
                    // An unknown tag leaves _user as it was and its bytes unread.
                    default:
                        log.warn("Unknown record type [" + recordStoreType + "].");
                        break;
                    }
                } catch (IOException ioException) {
                    log.error("IOException for record type [" + recordStoreType + "].");
                }
            }
        } catch (Exception ex) {
            log.error("Exception while reading from record store.", ex);
        } finally {
            // e stays null when opening the store failed before enumeration, so destroy is
            // skipped.
            if (e != null) {
                e.destroy();
            }
        }
        // Record id -1 marks a user that has never been stored, which makes closeRecordStore add a
        // new record instead of overwriting one.
        if (_user == null) {
            _user = new RecordStoreUser();
            _user.setRecordStoreId(-1);
        }
    }

    /**
     * Returns the shared instance, so a caller's changes are exactly what closeRecordStore later
     * writes; null before initRecordStore.
     */
    public LocateAUser getLocateAUser() {
        return _user;
    }

    /**
     * Writes config to RecordStore and closes it; initRecordStore opens it again.
     */
    public void closeRecordStore() {
        ByteArrayOutputStream bos = null;
        DataOutputStream dos = null;
        try {
            // Does nothing if the store never opened or is already closed, so a second call writes
            // nothing.
            if (_recordStore != null) {
                bos = new ByteArrayOutputStream();
                dos = new DataOutputStream(bos);
                // Field order must match the V8 reading constructor exactly: three strings, a
                // boolean, an int, two strings, then six booleans.
                dos.writeInt(RECORD_TYPE_USER_V8);
                // Concatenating with "" turns a null value into the text "null", because writeUTF
                // throws on null; such a field reads back as that four-letter text.
                dos.writeUTF("" + _user.getUsername());
                dos.writeUTF("" + _user.getPassword());
                dos.writeUTF("" + _user.getAlert());
                dos.writeBoolean(_user.isFullscreen());
                dos.writeInt(_user.getLocationMode());
                dos.writeUTF("" + _user.getStatusMessage());
                dos.writeUTF("" + _user.getLastBTAddress());
                dos.writeBoolean(_user.displayMinimize());
                dos.writeBoolean(_user.useKeypadShortcuts());
                dos.writeBoolean(_user.guessServiceUrl());
                dos.writeBoolean(_user.reconnect());
                dos.writeBoolean(_user.useSsl());
                dos.writeBoolean(_user.logInOnStartup());
                dos.flush();
                byte[] byteArray = bos.toByteArray();
                // An existing record is overwritten in place; for a new user, the id returned by
                // addRecord is kept so the next close overwrites instead of adding a duplicate.
                if (_user.getRecordStoreId() != -1) {
                    _recordStore.setRecord(_user.getRecordStoreId(), byteArray, 0, byteArray.length);
                } else {
                    _user.setRecordStoreId(_recordStore.addRecord(byteArray, 0, byteArray.length));
                }
                log.debug("User data stored with id [" + _user.getRecordStoreId() + "]");
                // Reached only after a successful write; if writing throws, the store is left open
                // and _recordStore stays set.
                _recordStore.closeRecordStore();
                _recordStore = null;
            }
        }
        catch (Exception e) {
            log.error("Exception while writing to the record store.", e);
        }
        finally {
            if (dos != null) {
                try {
                    dos.close();
                }
                catch (IOException e) {
                    log.error("Exception while closing the record store output stream.", e);
                }
            }
        }
    }

    /**
     * Delete a user from the record store.
     */
    public void deleteUser(LocateAUser user) {
        // Only a RecordStoreUser carries a record id; any other LocateAUser, a closed store or an
        // unsaved user (-1) makes this a no-op, and the user's id is left unchanged.
        if (user instanceof RecordStoreUser) {
            RecordStoreUser rsUser = (RecordStoreUser) user;
            if (_recordStore != null) {
                int recordStoreId = rsUser.getRecordStoreId();
                if (recordStoreId != -1) {
                    try {
                        _recordStore.deleteRecord(recordStoreId);
                        log.info("Deleted user from record store.");
                    }
                    catch (RecordStoreNotOpenException e) {
                        log.error("Got RecordStoreNotOpenException while deleting user with record id [" 
                                + recordStoreId + "].");
                    }
                    catch (InvalidRecordIDException e) {
                        log.error("Got InvalidRecordIDException while deleting user with record id [" 
                                + recordStoreId + "].");
                    }
                    catch (RecordStoreException e) {
                        log.error("Got RecordStoreException while deleting user with record id [" 
                                + recordStoreId + "].");
                    }
                }
            }
        }
    }
}
