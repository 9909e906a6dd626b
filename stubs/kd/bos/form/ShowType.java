/*
 * Stand-in for the host platform's form show types (kd.bos, not served).
 */
package kd.bos.form;

public enum ShowType {
    Modal
}
