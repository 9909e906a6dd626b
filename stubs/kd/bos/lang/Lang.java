/*
 * Stand-in for the host platform's Lang (kd.bos, not served): the language of the request.
 */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
