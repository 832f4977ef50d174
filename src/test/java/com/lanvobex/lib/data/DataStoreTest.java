package com.lanvobex.lib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

        DataRecord read = store.getRecord("title", "Shopping");
        assertEquals("/notes/a.3gp", read.get("filename"));
        assertEquals(1234L, read.getLong("time"));
        assertEquals(1, store.getRecords().size());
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
