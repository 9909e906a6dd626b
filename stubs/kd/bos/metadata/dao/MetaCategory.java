/*
 * Stand-in for the host platform's metadata categories (kd.bos, not served).
 */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity
}
