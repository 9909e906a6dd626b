/*
 * Stand-in for the host platform's filter value (kd.bos, not served).
 */
package kd.bos.entity.filter;

public class FilterValue {

    private Object value;

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
