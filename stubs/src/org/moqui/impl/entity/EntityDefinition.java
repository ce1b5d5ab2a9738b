/* Stand-in for the Moqui framework (stubs/): an entity or view-entity read from entity XML. */
package org.moqui.impl.entity;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.moqui.util.MNode;

public class EntityDefinition {

    private final EntityFacadeImpl efi;
    private final MNode node;
    private final String fullEntityName;
    private final Map<String, String> fieldTypes = new LinkedHashMap<>();
    private final Map<String, String> defaultValues = new HashMap<>();
    private final List<String> pkFieldNames = new ArrayList<>();
    /** For a view: alias name -> {entity alias, field name}. */
    private final Map<String, String[]> aliases = new LinkedHashMap<>();

    public EntityDefinition(EntityFacadeImpl efi, MNode node) {
        this.efi = efi;
        this.node = node;
        this.fullEntityName = node.attribute("package") + "." + node.attribute("entity-name");
        for (MNode field : node.children("field")) {
            fieldTypes.put(field.attribute("name"), field.attribute("type"));
            if ("true".equals(field.attribute("is-pk"))) pkFieldNames.add(field.attribute("name"));
            if (field.attribute("default-value") != null) defaultValues.put(field.attribute("name"), field.attribute("default-value"));
        }
    }

    public String getFullEntityName() {
        return fullEntityName;
    }

    public boolean isViewEntity() {
        return "view-entity".equals(node.getName());
    }

    public List<String> getPkFieldNames() {
        return pkFieldNames;
    }

    public String getDefaultValue(String fieldName) {
        return defaultValues.get(fieldName);
    }

    public ArrayList<String> getAllFieldNames() {
        initView();
        return new ArrayList<>(fieldTypes.keySet());
    }

    private MNode member(String entityAlias) {
        return node.children("member-entity").stream().filter(m -> entityAlias.equals(m.attribute("entity-alias"))).findFirst().orElseThrow();
    }

    private void initView() {
        if (!isViewEntity() || !fieldTypes.isEmpty()) return;
        for (MNode aliasAll : node.children("alias-all")) {
            String entityAlias = aliasAll.attribute("entity-alias");
            List<String> excluded = new ArrayList<>();
            aliasAll.children("exclude").forEach(exclude -> excluded.add(exclude.attribute("field")));
            for (String field : efi.getEntityDefinition(member(entityAlias).attribute("entity-name")).getAllFieldNames()) {
                if (!excluded.contains(field)) aliases.putIfAbsent(field, new String[]{entityAlias, field});
            }
        }
        // Only name, entity-alias and field are read from an alias, so a function on it is
        // ignored, unlike Moqui.
        for (MNode alias : node.children("alias")) {
            String field = alias.attribute("field") != null ? alias.attribute("field") : alias.attribute("name");
            aliases.put(alias.attribute("name"), new String[]{alias.attribute("entity-alias"), field});
        }
        aliases.forEach((name, source) -> fieldTypes.put(name,
                efi.getEntityDefinition(member(source[0]).attribute("entity-name")).fieldTypes.get(source[1])));
    }

    /** Converts a value (or each value of a collection) to the type of the field, as the database would bind it. */
    public Object convert(String fieldName, Object value) {
        initView();
        if (value instanceof Collection) {
            List<Object> converted = new ArrayList<>();
            for (Object item : (Collection<?>) value) converted.add(convert(fieldName, item));
            return converted;
        }
        String type = fieldTypes.get(fieldName);
        if (value == null || type == null) return value;
        String text = value.toString();
        if (type.startsWith("number-integer")) {
            return text.isEmpty() ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        } else if (type.startsWith("number-") || type.startsWith("currency")) {
            return text.isEmpty() ? null : new BigDecimal(text);
        } else if (type.equals("date-time")) {
            if (value instanceof java.util.Date) return new Timestamp(((java.util.Date) value).getTime());
            return text.isEmpty() ? null : Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        }
        // Types not handled above, date and time among them, stay strings here, where Moqui
        // converts them to java.sql.Date and java.sql.Time.
        return text;
    }

    /** The rows of a view: its member entities joined on their key maps, then its aliases taken from them. */
    List<Map<String, Object>> viewRows() {
        // No entity-condition of the view is applied and nothing is grouped, so every joined row
        // comes back, unlike Moqui.
        initView();
        List<Map<String, Map<String, Object>>> joined = new ArrayList<>();
        joined.add(new HashMap<>());
        for (MNode member : node.children("member-entity")) {
            String joinFromAlias = member.attribute("join-from-alias");
            List<Map<String, Object>> memberRows = efi.rows(efi.getEntityDefinition(member.attribute("entity-name")));
            List<Map<String, Map<String, Object>>> next = new ArrayList<>();
            for (Map<String, Map<String, Object>> combination : joined) {
                boolean found = false;
                for (Map<String, Object> memberRow : memberRows) {
                    boolean matches = joinFromAlias == null || member.children("key-map").stream().allMatch(keyMap -> {
                        Map<String, Object> fromRow = combination.get(joinFromAlias);
                        Object fromValue = fromRow == null ? null : fromRow.get(keyMap.attribute("field-name"));
                        String related = keyMap.attribute("related") != null ? keyMap.attribute("related") : keyMap.attribute("field-name");
                        return fromValue != null && Objects.equals(fromValue, memberRow.get(related));
                    });
                    if (matches) {
                        Map<String, Map<String, Object>> extended = new HashMap<>(combination);
                        extended.put(member.attribute("entity-alias"), memberRow);
                        next.add(extended);
                        found = true;
                    }
                }
                if (!found && "true".equals(member.attribute("join-optional"))) next.add(combination);
            }
            joined = next;
        }
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Map<String, Object>> combination : joined) {
            Map<String, Object> row = new LinkedHashMap<>();
            aliases.forEach((name, source) -> {
                Map<String, Object> memberRow = combination.get(source[0]);
                row.put(name, memberRow == null ? null : memberRow.get(source[1]));
            });
            rows.add(row);
        }
        return rows;
    }
}
