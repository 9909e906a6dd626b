/*
 * Stand-in for the host platform's ref prop of a base-data field (kd.bos, not served).
 */
package kd.bos.entity.property;

public class RefProp {

    private final String name;

    public RefProp(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
