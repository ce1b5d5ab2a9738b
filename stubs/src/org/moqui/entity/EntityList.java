/* Stand-in for the Moqui framework (stubs/): the rows a find returns. */
package org.moqui.entity;

import java.util.ArrayList;

public class EntityList extends ArrayList<EntityValue> {

    public EntityValue getFirst() {
        return isEmpty() ? null : get(0);
    }
}
