/*
 * Converts a double to a stored string and back: toDatabase computes (x + 2) * 9372 / 10000 + 2
 * and then swaps each NUMS character for the ALPH letter at the same index, and fromDatabase swaps
 * back and inverts the arithmetic.
 */
package com.lanvobex.jabraconnect.utils;

public class PositionConverter {

    public static final String [] NUMS = {"1","2","3","4","5","6","7","8","9","0",".","-"};
    public static final String [] ALPH = {"D", "X","Y","B","A","Z","U","L","F","T","I","C"};

    public static String toDatabase(double localPosition) {
        AppLog.msg("===================");
        AppLog.msg(localPosition);
        localPosition = localPosition + 2;
        localPosition *= 9372;
        localPosition /= 10000;
        localPosition = localPosition + 2;
        AppLog.msg(localPosition);
        String positionS = ""+localPosition;
        // Replacements run one after another; no ALPH letter is a NUMS character, so a later pass
        // never rewrites an earlier result, e.g. "1." becomes "DI".
        for (int i = 0; i < NUMS.length; ++i) {
            positionS = positionS.replace(NUMS[i], ALPH[i]);
        }
        AppLog.msg(positionS);
        return positionS;
    }

    public static double fromDatabase(String storedS) {
        AppLog.msg("===================");
        AppLog.msg(storedS);
        for (int i = 0; i < NUMS.length; ++i) {
            storedS = storedS.replace(ALPH[i], NUMS[i]);
        }
        double stored = Double.parseDouble(storedS);
        AppLog.msg(stored);
        stored = stored - 2;
        stored *= 10000;
        stored /= 9372;
        stored = stored - 2;
        AppLog.msg(stored);
        return stored;
    }
}
