/* Stand-in for the Moqui framework (stubs/): entity definitions from XML and their rows in an in-memory store. */
package org.moqui.impl.entity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.moqui.entity.EntityConditionFactory;
import org.moqui.entity.EntityFacade;
import org.moqui.entity.EntityFind;
import org.moqui.util.MNode;

public class EntityFacadeImpl implements EntityFacade {

    private final Map<String, EntityDefinition> definitions = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> store = new HashMap<>();
    private final Map<String, Long> sequences = new HashMap<>();
    private final EntityConditionFactory conditionFactory = new EntityConditionFactory();

    public void loadEntityFile(File file) {
        for (MNode node : MNode.parse(file).children(null)) {
            EntityDefinition ed = new EntityDefinition(this, node);
            definitions.put(ed.getFullEntityName(), ed);
        }
    }

    /** Loads the rows of a data file, one element a row: element name = entity name, attributes = fields. */
    public void loadDataFile(File file) {
        for (MNode node : MNode.parse(file).children(null)) {
            EntityDefinition ed = getEntityDefinition(node.getName());
            Map<String, Object> fields = new HashMap<>(node.getAttributes());
            if (findByPk(ed, fields) != null) update(ed, fields);
            else create(ed, fields);
        }
    }

    /** Finds a definition by its full name, or by its short name when that is unique. */
    public EntityDefinition getEntityDefinition(String entityName) {
        EntityDefinition ed = definitions.get(entityName);
        if (ed != null) return ed;
        List<EntityDefinition> matches = new ArrayList<>();
        definitions.forEach((name, def) -> {
            if (name.endsWith("." + entityName)) matches.add(def);
        });
        if (matches.size() != 1) throw new IllegalArgumentException(String.format("Entity %s not found", entityName));
        return matches.get(0);
    }

    public boolean isEntityDefined(String entityName) {
        try {
            return getEntityDefinition(entityName) != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public EntityFind find(String entityName) {
        return new EntityFind(this, getEntityDefinition(entityName));
    }

    @Override
    public EntityConditionFactory getConditionFactory() {
        return conditionFactory;
    }

    public List<Map<String, Object>> rows(EntityDefinition ed) {
        // A view is joined in memory from its member rows on each call, where Moqui builds an SQL
        // join.
        return ed.isViewEntity() ? ed.viewRows() : store.computeIfAbsent(ed.getFullEntityName(), name -> new ArrayList<>());
    }

    private Map<String, Object> findByPk(EntityDefinition ed, Map<String, Object> fields) {
        for (Map<String, Object> row : rows(ed)) {
            if (ed.getPkFieldNames().stream().allMatch(pk -> Objects.equals(row.get(pk), ed.convert(pk, fields.get(pk))))) return row;
        }
        return null;
    }

    /** Creates a row; a single missing primary key gets a sequenced id. Returns the primary key fields. */
    public Map<String, Object> create(EntityDefinition ed, Map<String, Object> fields) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String fieldName : ed.getAllFieldNames()) {
            row.put(fieldName, ed.convert(fieldName, fields.containsKey(fieldName) ? fields.get(fieldName) : ed.getDefaultValue(fieldName)));
        }
        List<String> pkFieldNames = ed.getPkFieldNames();
        if (pkFieldNames.size() == 1 && row.get(pkFieldNames.get(0)) == null) {
            do {
                row.put(pkFieldNames.get(0), String.valueOf(99999 + sequences.merge(ed.getFullEntityName(), 1L, Long::sum)));
            } while (findByPk(ed, row) != null);
        }
        if (findByPk(ed, row) != null) {
            throw new IllegalStateException(String.format("Record %s %s already exists", ed.getFullEntityName(), pkMap(ed, row)));
        }
        rows(ed).add(row);
        return pkMap(ed, row);
    }

    /** Sets every passed field of an existing row, nulls included. */
    public void update(EntityDefinition ed, Map<String, Object> fields) {
        Map<String, Object> row = findByPk(ed, fields);
        if (row == null) {
            throw new IllegalStateException(String.format("Record %s %s not found", ed.getFullEntityName(), pkMap(ed, fields)));
        }
        for (String fieldName : ed.getAllFieldNames()) {
            if (fields.containsKey(fieldName) && !ed.getPkFieldNames().contains(fieldName)) {
                row.put(fieldName, ed.convert(fieldName, fields.get(fieldName)));
            }
        }
    }

    /** Deletes the rows whose primary key matches; "*" as a value matches any. */
    public void delete(EntityDefinition ed, Map<String, Object> fields) {
        rows(ed).removeIf(row -> ed.getPkFieldNames().stream().allMatch(pk ->
                "*".equals(fields.get(pk)) || Objects.equals(row.get(pk), ed.convert(pk, fields.get(pk)))));
    }

    private Map<String, Object> pkMap(EntityDefinition ed, Map<String, Object> fields) {
        Map<String, Object> pkMap = new LinkedHashMap<>();
        for (String pk : ed.getPkFieldNames()) pkMap.put(pk, fields.get(pk));
        return pkMap;
    }
}
