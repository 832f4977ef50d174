/*
 * Holds constants shared across the app: image file names, a filter name, the key strings of a
 * map-pin store with four pin type values, preference keys with their default states, and timing
 * values. Every member is a compile-time constant, so a change here reaches every class that reads
 * it.
 */
package com.lanvobex.jabraconnect.config;

public class Const {

    public static final String IMAGES_FOLDER = "Pictures";
    public static final String MAP_LOCATE_IMAGE = "locate_image.jpg";

    public static final String JABRA_INTENT_FILTER = "JabraIntentFilter";

    public static final String DB_MAP_PINS = "db_map_pins";

    public static final String DB_MAP_PINS_FIELD_COMMENT = "db_map_pins_field_comment";
    public static final String DB_MAP_PINS_FIELD_IMAGE = "db_map_pins_field_image";
    public static final String DB_MAP_PINS_FIELD_ACCURACY = "db_map_pins_field_accuracy";
    public static final String DB_MAP_PINS_FIELD_DEVICE_NAME = "db_map_pins_field_dev_name";
    /**
     * The LAT and LON keys hold strings that contain neither "lat" nor "lon", so refer to them
     * through these constants rather than by their text.
     */
    public static final String DB_MAP_PINS_FIELD_LAT = "db_map_pins_field_phase_alpha";
    public static final String DB_MAP_PINS_FIELD_LON = "db_map_pins_field_phase_gamma";
    public static final String DB_MAP_PINS_FIELD_TIME = "db_map_pins_field_time";
    public static final String DB_MAP_PINS_FIELD_FIX_TIME = "db_map_pins_field_fix_time";
    public static final String DB_MAP_PINS_FIELD_TYPE = "db_map_pins_field_type";

    /**
     * There are four pin type values: connected and disconnected, each with a separate "noloc"
     * variant.
     */
    public static final String PIN_TYPE_AUTO_CONNECTED = "pin_type_auto_connected";
    public static final String PIN_TYPE_AUTO_CONNECTED_NOLOC = "pin_type_auto_connected_noloc";
    public static final String PIN_TYPE_AUTO_DISCONNECTED = "pin_type_auto_disconnected";
    public static final String PIN_TYPE_AUTO_DISCONNECTED_NOLOC = "pin_type_auto_disconnected_noloc";

    /**
     * 6 * 60 gives 360 minutes, which is six hours.
     */
    public static final int STEALTH_UC_TALKTIME = 6 * 60; // (in minutes)
    public static final long CONNECTION_SLEEP = (5 * 3000); // (in milliseconds) // 15sec
    public static final long PAIRING_PAUSE_CONNECTION = (10 * 6000); // (in milliseconds) // 1 min
    public static final long BT_SEEN_TIMEOUT = (20000); // (in milliseconds) // 20 sec
    public static final long UNBOUND_DELAY = (2000); // (in milliseconds) // 2 sec
    public static final long INTERNAL_DELAY_ACL = (4000); // (in milliseconds) // 4 sec
    public static final long INTERNAL_DELAY_502 = (4000); // (in milliseconds) // 4 sec

    // Haptic feedback vibration length
    public static final int VIBRATE_LENGTH = 50; // milliseconds

    /**
     * Keys for boolean preferences. Each key is paired with a *_DEFAULT_STATE boolean, and both of
     * those defaults are true.
     */
    public static class PrefTags {

        public static final String FIND_MY_JABRA = "find_my_jabra";
        public static final boolean FIND_MY_JABRA_DEFAULT_STATE = true;

        public static final String CALL_LOG = "save_call_location";
        public static final boolean CALL_LOG_DEFAULT_STATE = true;

    }

}
