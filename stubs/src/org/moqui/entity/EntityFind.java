/* Stand-in for the Moqui framework (stubs/): a find over the in-memory rows of one entity or view. */
package org.moqui.entity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.moqui.impl.entity.EntityDefinition;
import org.moqui.impl.entity.EntityFacadeImpl;

public class EntityFind {

    private final EntityFacadeImpl efi;
    private final EntityDefinition ed;
    private final List<EntityCondition> conditions = new ArrayList<>();
    private final List<String> orderByFields = new ArrayList<>();
    private Collection<String> selectFields;
    private int offset;
    private Integer limit;

    public EntityFind(EntityFacadeImpl efi, EntityDefinition ed) {
        this.efi = efi;
        this.ed = ed;
    }

    public EntityFind condition(String fieldName, Object value) {
        return condition(EntityCondition.compare(fieldName, EntityCondition.EQUALS, value));
    }

    public EntityFind condition(String fieldName, EntityCondition.ComparisonOperator operator, Object value) {
        return condition(EntityCondition.compare(fieldName, operator, value));
    }

    public EntityFind condition(EntityCondition condition) {
        conditions.add(condition);
        return this;
    }

    /** Rows in effect at the moment: from-date empty or not after it, thru-date empty or after it. */
    public EntityFind conditionDate(String fromFieldName, String thruFieldName, Timestamp compareStamp) {
        return condition(new EntityCondition((def, row) -> {
            Timestamp from = (Timestamp) row.get(fromFieldName);
            Timestamp thru = (Timestamp) row.get(thruFieldName);
            return (from == null || !from.after(compareStamp)) && (thru == null || thru.after(compareStamp));
        }));
    }

    /** Skips pageIndex * pageSize rows. */
    public EntityFind offset(Integer pageIndex, Integer pageSize) {
        this.offset = pageIndex * pageSize;
        return this;
    }

    public EntityFind limit(Integer limit) {
        this.limit = limit;
        return this;
    }

    /** A comma-separated list of fields, each descending when it starts with '-'. */
    public EntityFind orderBy(String orderByFieldName) {
        for (String field : orderByFieldName.split(",")) {
            if (!field.isBlank()) orderByFields.add(field.trim());
        }
        return this;
    }

    /** Adds an equals condition for each field of the entity that the map holds with a non-empty value. */
    public EntityFind searchFormMap(Map<String, Object> inputFieldsMap, Map<String, Object> defaultParameters, String skipFields,
                                    String defaultOrderBy, boolean alwaysPaginate) {
        // Ignores defaultParameters, skipFields, defaultOrderBy and alwaysPaginate, and reads no
        // _op, pageIndex or orderByField entries, all of which Moqui's searchFormMap handles.
        for (String fieldName : ed.getAllFieldNames()) {
            Object value = inputFieldsMap.get(fieldName);
            if (value != null && !value.toString().isEmpty()) condition(fieldName, value);
        }
        return this;
    }

    public EntityFind selectFields(Collection<String> fieldsToSelect) {
        this.selectFields = fieldsToSelect;
        return this;
    }

    public EntityFind useCache(Boolean useCache) {
        // The flag is ignored: there is no cache here, and every find reads the current rows.
        return this;
    }

    private List<Map<String, Object>> matchingRows() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row : efi.rows(ed)) {
            if (conditions.stream().allMatch(condition -> condition.matches(ed, row))) rows.add(row);
        }
        return rows;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public EntityList list() {
        List<Map<String, Object>> rows = matchingRows();
        for (int i = orderByFields.size() - 1; i >= 0; i--) {
            String field = orderByFields.get(i);
            boolean descending = field.startsWith("-");
            String name = descending ? field.substring(1) : field;
            Comparator<Map<String, Object>> comparator = Comparator.comparing(row -> (Comparable) row.get(name),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(descending ? comparator.reversed() : comparator);
        }
        EntityList list = new EntityList();
        for (Map<String, Object> row : rows.subList(Math.min(offset, rows.size()),
                limit == null ? rows.size() : Math.min(rows.size(), offset + limit))) {
            Map<String, Object> fields = new LinkedHashMap<>(row);
            if (selectFields != null) fields.keySet().retainAll(selectFields);
            list.add(new EntityValue(ed.getFullEntityName(), fields));
        }
        return list;
    }

    public EntityValue one() {
        return list().getFirst();
    }

    /** Counts every matching row, whatever the offset and limit. */
    public long count() {
        return matchingRows().size();
    }
}
