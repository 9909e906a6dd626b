/*
 * Stand-in for the host platform's scheduler executor (kd.bos, not served).
 */
package kd.bos.schedule.executor;

import kd.bos.schedule.api.ObjectFactory;

public class ExecutorService {

    private static final ExecutorService INSTANCE = new ExecutorService();

    public static ExecutorService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return new ObjectFactory();
    }
}
