/*
 * Models a recorded note (id, title, file path, time, view type) and offers wrap-around next and
 * previous lookups in a list. Both lookups treat index 1 and index size - 2 as the ends of the
 * range they move through.
 */
package com.lanvobex.jabraconnect.data;

import com.lanvobex.jabraconnect.utils.AppLog;

import java.util.ArrayList;

public class AudioNote {

    public static final String CLASS_NAME = "AudioNote";

    public static final int TYPE_DATA = 0;
    public static final int TYPE_DUMMY = 1;

    public int id;
    public String title;
    public String filePath;
    public long time;

    public int viewType;

    public AudioNote() {
        title = "";
        filePath = "";
    }

    /**
     * Matches with equals, which this class does not override, so the same object must be passed
     * in. With 5 entries, the note at index 3 gives 3 + 2 == 5 and wraps to index 1, while index 2
     * gives index 3. Returns null if the note is absent.
     */
    public static AudioNote getNextAudioNote(AudioNote audionote, ArrayList<AudioNote> audioNotes) {
        for (int i = 0; i < audioNotes.size(); i++) {
            if (audioNotes.get(i).equals(audionote)) {
                if (i + 2 == audioNotes.size()) {
                    AppLog.msg(CLASS_NAME, "returning note", audionote.title);
                    return audioNotes.get(1);
                } else {
                    AppLog.msg(CLASS_NAME, "returning note", audionote.title);
                    return audioNotes.get(i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Mirror of the next lookup. With 5 entries, index 1 wraps to index 3 (size - 2), and any
     * other match steps back one.
     */
    public static AudioNote getPreviousAudioNote(AudioNote audionote, ArrayList<AudioNote> audioNotes) {
        for (int i = 0; i < audioNotes.size(); i++) {
            if (audioNotes.get(i).equals(audionote)) {
                if (i == 1) {
                    AppLog.msg(CLASS_NAME, "returning note", audionote.title);
                    return audioNotes.get(audioNotes.size() - 2);
                } else {
                    AppLog.msg(CLASS_NAME, "returning note", audionote.title);
                    return audioNotes.get(i - 1);
                }
            }
        }
        return null;
    }

}
