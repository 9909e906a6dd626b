/*
 * Stand-in for the host platform's scheduler job types (kd.bos, not served).
 */
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}
