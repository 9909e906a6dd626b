/*
 * Stand-in for the host platform's scheduler repeat modes (kd.bos, not served).
 */
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
