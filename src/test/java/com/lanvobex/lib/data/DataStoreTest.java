/*
 * Checks the record store through its notes database, which the app sets up at start. A record
 * written with putRecord reads back by a field's value, setting the same name up again closes the
 * old store, and fields the store does not declare are refused. Each test runs in a fresh
 * Robolectric application, so the store starts empty and one put gives exactly one record.
 */
package com.lanvobex.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataStoreTest {

    /** The notes store as App sets it up. */
    private DataStore notes() {
        return DataStore.getDB("notesDB");
    }

    @Test
    public void recordIsStoredAndReadBack() {
        DataStore store = notes();
        DataRecord record = store.createRecord();
        record.put("title", "Shopping");
        record.put("filename", "/notes/a.3gp");
        record.put("time", 1234L);
        store.putRecord(record, true);

        // getRecord finds the record by one field's value; the time put as a long comes back
        // through getLong.
        DataRecord read = store.getRecord("title", "Shopping");
        assertEquals("/notes/a.3gp", read.get("filename"));
        assertEquals(1234L, read.getLong("time"));
        assertEquals(1, store.getRecords().size());
    }

    @Test
    public void storeSetUpAgainClosesTheOldOne() {
        DataStore old = notes();
        // Sets the same name up again with version 3, the three declared fields and their column
        // types. The old handle then throws IllegalStateException on use, and the new store starts
        // empty.
        DataStore.initDB(RuntimeEnvironment.getApplication(), "notesDB", 3,
                new String[]{"filename", "title", "time"}, new String[]{"TEXT", "TEXT", "NUMERIC"}, null);
        try {
            old.getRecords();
            fail("the replaced store's database is still open");
        } catch (IllegalStateException expected) {
        }
        assertEquals(0, notes().getRecords().size());
    }

    @Test
    public void undeclaredFieldIsRefused() {
        DataRecord record = notes().createRecord();
        try {
            record.put("colour", "red");
            fail("a field the store does not declare was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
