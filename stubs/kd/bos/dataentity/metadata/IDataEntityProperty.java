/*
 * Stand-in for the host platform's entity property interface (kd.bos, not served).
 */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {

    String getName();

    String getDisplayName();
}
