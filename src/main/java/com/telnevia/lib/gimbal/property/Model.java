/*
 * Names device models as string constants, whose values are the exact text to compare against.
 * Exact equality is needed because many values are prefixes of others: "SPG" begins four more
 * values, and "WG2" begins "WG2X".
 */
package com.telnevia.lib.gimbal.property;

/**
 * 设备型号
 */
public interface Model {
    String REMOTE = "REMOTE";

    /**
     * SPG Plus型号
     */
    String SPG_PLUS = "SPG Plus";

    /**
     * SPG2型号
     */
    String SPG2 = "SPG2";

    /**
     * SPG C型号
     */
    String SPG_C = "SPG C";

    /**
     * SPG Live型号
     */
    String SPG_LIVE = "SPG Live";

    /**
     * SPG型号
     */
    String SPG = "SPG";

    /**
     * WG2型号
     */
    String WG2 = "WG2";

    /**
     * WG2X型号
     */
    String WG2X = "WG2X";

    /**
     * The constants from here on carry no doc comment, and some values differ in spelling from
     * their names, such as "Vimble2S-DFH" and "Smart Stabilizer".
     */
    String ELLA = "ELLA";
    String MVG460 = "MVG460";
    String MVG220 = "MVG220";
    String WESEE = "WESEE";
    String VIMBLE2A = "Vimble2A";
    String VIMBLE2S_DFH = "Vimble2S-DFH";
    String MG = "MG";
    String SMART_STABILIZER = "Smart Stabilizer";
    String G5 = "G5";
    String AK4000 = "AK4000";
    String AK4500 = "AK4500";
    String AK2000 = "AK2000";
    String VB01 = "VB01";
    /**
     * The value is lowercase "a1000", as A2000 is "a2000", so a case-sensitive match on "A1000"
     * fails.
     */
    String A1000 = "a1000";
    String G5GS = "G5GS";
    String AK2000S = "AK2000S";
    String VLOG_MINI = "VLOGmini";
    String G6MAX = "G6Max";
    /**
     * "Vimble2" begins "Vimble2A", "Vimble2S" and "Vimble2S-DFH", so only an exact comparison
     * tells these four apart.
     */
    String VIMBLE2 = "Vimble2";
    String VIMBLE2S = "Vimble2S";
    String VIMBLE3 = "Vimble3";
    String VIMBLE_C = "Vimble C";
    String SMVMBL = "SMVMBL";
    String G6 = "G6";
    String A2000 = "a2000";
    String G6_PLUS = "G6 Plus";
    String G360 = "G360";
    String POCKET_V = "PocketV";
    String POCKET_V2 = "PocketV2";
}
