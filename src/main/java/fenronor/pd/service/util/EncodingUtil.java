/*
 * encodeString XORs each byte of the input with 6, passes the bytes to iw.d, trims the result and
 * then applies nine regex replacements in a fixed order. The pattern and replacement strings are
 * rebuilt on each call by unscrambleSegment, whose calls read consecutive slices of scrambledChars
 * that together cover all 35 entries once.
 */
package fenronor.pd.service.util;

import fenronor.pd.internal.iw;

public class EncodingUtil {

    private static char scrambledChars[] = {'\ubf80', '\u1bd7', '\ua086', '\u6d4e', '\u07c9', '%', '\ubb74', '\u76cf',
        '&', '\ufe31', '\u4560', '\u88ae', '\u393c', '\u820d', '\ub118', '\u0a49', '\uc7f3', '/', '\u8661', '\u3d30',
        '\uf08e', ':', '%', '\ubb75', '\u76cd', ';', '\u4914', '\uf244', '\u3fff', '\u1fc0', '\u7e77', '\uc527',
        '\u089a', '\n', '_'};
    
    private static long xorKey = 5469904514579282758L;

    /**
     * Each character is the stored char XORed with the index times xorKey and with the xor
     * argument; the long product may overflow, and the char cast keeps only the low 16 bits.
     */
    private static String unscrambleSegment(int idx, char xor, int len) {
        char[] chars = new char[len];
        for (int i = 0; i < len; i++) {
            chars[i] = (char) (scrambledChars[idx + i] ^
                (long) i * xorKey ^ (long) xor);
        }
        return new String(chars);
    }

    public static String encodeString(String s) {
        String rc = null;

        try {
            // getBytes uses the platform default charset, so non-ASCII input can give different
            // bytes on different devices.
            byte[] sorig = s.getBytes();
            byte[] sencod = new byte[sorig.length];
            for (int i = 0; i < sorig.length; i++) {
                sencod[i] = (byte) ((sorig[i]) ^ 6);
            }

            String encoded = iw.d(sencod);
            rc = (new String(encoded)).trim();
        } catch (Exception ex) {
        }

        // replaceAll treats its first argument as a regular expression, and each step works on the
        // output of the previous one, so reordering the steps changes the result.
        rc = rc.replaceAll(unscrambleSegment(0, '\ubfa0', 1).intern(),
            unscrambleSegment(1, '\u1bf2', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(4, '\u07e5', 1).intern(),
            unscrambleSegment(5, '\0', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(8, '\0', 1).intern(),
            unscrambleSegment(9, '\ufe14', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(12, '\u3960', 2).intern(),
            unscrambleSegment(14, '\ub13d', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(17, '\0', 1).intern(),
            unscrambleSegment(18, '\u8644', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(21, '\0', 1).intern(),
            unscrambleSegment(22, '\0', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(25, '\0', 1).intern(),
            unscrambleSegment(26, '\u4931', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(29, '\u1ffd', 1).intern(),
            unscrambleSegment(30, '\u7e52', 3).intern());

        rc = rc.replaceAll(unscrambleSegment(33, '\0', 1).intern(),
            unscrambleSegment(34, '\0', 1).intern());

        return rc;
    }
}
