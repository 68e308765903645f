// Stand-in for wandersnail's commons library, written from its callers in this project.
package cn.wandersnail.commons.util;

public class VersionUtils {
    private VersionUtils() {
    }

    /**
     * Compares two dot-separated version names part by part: below 0 when v1 is older, 0 when
     * equal, above 0 when newer. With numeric, parts that are both whole numbers compare as
     * numbers ("1.10" is newer than "1.9"); other parts compare as text. A missing part counts
     * as 0, so "1.2" equals "1.2.0" and "" equals "".
     */
    public static int compare(String v1, String v2, boolean numeric) {
        String[] a = v1 == null || v1.trim().isEmpty() ? new String[0] : v1.trim().split("\\.");
        String[] b = v2 == null || v2.trim().isEmpty() ? new String[0] : v2.trim().split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            String x = i < a.length ? a[i].trim() : "0";
            String y = i < b.length ? b[i].trim() : "0";
            int result;
            if (numeric && x.matches("\\d+") && y.matches("\\d+")) {
                result = new java.math.BigInteger(x).compareTo(new java.math.BigInteger(y));
            } else {
                result = x.compareTo(y);
            }
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
