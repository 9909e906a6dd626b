/*
 * Stand-in for the host platform's DataSet (kd.bos, not served): rows read once, then closed.
 */
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSet implements Iterator<Row>, AutoCloseable {

    private final Iterator<DynamicObject> rows;
    private boolean closed;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows.iterator();
    }

    @Override
    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    @Override
    public Row next() {
        if (closed) {
            throw new IllegalStateException("DataSet is closed");
        }
        return new Row(rows.next());
    }

    @Override
    public void close() {
        closed = true;
    }
}
