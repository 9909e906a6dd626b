/*
 * Stand-in for the host platform's MutexFactory (kd.bos, not served).
 */
package kd.bos.mutex;

public class MutexFactory {

    public static DataMutex createDataMutex() {
        return new DataMutex();
    }
}
