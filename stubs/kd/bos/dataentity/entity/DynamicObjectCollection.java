/*
 * Stand-in for the host platform's DynamicObjectCollection (kd.bos, not served): the rows of an
 * entry, or the rows a query gives.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
}
