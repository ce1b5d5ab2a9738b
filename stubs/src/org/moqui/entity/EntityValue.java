/* Stand-in for the Moqui framework (stubs/): one row of an entity, its values kept in the field's type. */
package org.moqui.entity;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class EntityValue {

    private final String entityName;
    private final Map<String, Object> fields;

    public EntityValue(String entityName, Map<String, Object> fields) {
        this.entityName = entityName;
        this.fields = fields;
    }

    public Object get(String name) {
        return fields.get(name);
    }

    public String getString(String name) {
        Object value = fields.get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = fields.get(name);
        return value == null ? null : ((Number) value).longValue();
    }

    public Timestamp getTimestamp(String name) {
        return (Timestamp) fields.get(name);
    }

    /** A copy of the values, which the caller may change. */
    public Map<String, Object> getMap() {
        return new HashMap<>(fields);
    }

    @Override
    public String toString() {
        return entityName + fields;
    }
}
