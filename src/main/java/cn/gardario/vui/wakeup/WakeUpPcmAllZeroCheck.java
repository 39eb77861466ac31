/*
 * Holds one process-wide switch, off until something sets it.
 */
package cn.gardario.vui.wakeup;

public class WakeUpPcmAllZeroCheck {

    /**
     * Whether the all-zero PCM check is on; the recognition thread sets it.
     */
    public static boolean enabled = false;
}
