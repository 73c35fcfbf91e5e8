// Stand-in for the Cytoscape 2.x host (no registry serves it): typed attribute values per node or
// edge identifier. An attribute takes its type from its first value.
package cytoscape.data;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CyAttributes {
    public static final byte TYPE_UNDEFINED = 0;
    public static final byte TYPE_STRING = 1;
    public static final byte TYPE_INTEGER = 2;
    public static final byte TYPE_FLOATING = 3;
    public static final byte TYPE_SIMPLE_LIST = 4;

    private final Map<String, Map<String, Object>> values = new LinkedHashMap<String, Map<String, Object>>();
    private final Map<String, Byte> types = new HashMap<String, Byte>();
    private final Map<String, Byte> listElementTypes = new HashMap<String, Byte>();

    public String[] getAttributeNames() {
        return values.keySet().toArray(new String[0]);
    }

    public byte getType(String name) {
        return types.containsKey(name) ? types.get(name) : TYPE_UNDEFINED;
    }

    public byte getListElementType(String name) {
        return listElementTypes.containsKey(name) ? listElementTypes.get(name) : TYPE_UNDEFINED;
    }

    public boolean hasAttribute(String id, String name) {
        return getAttribute(id, name) != null;
    }

    public Object getAttribute(String id, String name) {
        return values.containsKey(name) ? values.get(name).get(id) : null;
    }

    public String getStringAttribute(String id, String name) {
        return (String) getAttribute(id, name);
    }

    public Integer getIntegerAttribute(String id, String name) {
        return (Integer) getAttribute(id, name);
    }

    public List getListAttribute(String id, String name) {
        return (List) getAttribute(id, name);
    }

    public void setAttribute(String id, String name, String value) {
        put(id, name, value);
    }

    public void setAttribute(String id, String name, Integer value) {
        put(id, name, value);
    }

    public void setAttribute(String id, String name, Double value) {
        put(id, name, value);
    }

    public void setListAttribute(String id, String name, List value) {
        if (!value.isEmpty() && !listElementTypes.containsKey(name)) listElementTypes.put(name, type(value.get(0)));
        put(id, name, value);
    }

    /**
     * A later value of another type is stored here without complaint, and getType keeps reporting
     * the first type. Cytoscape's CyAttributes instead rejects such a value with an
     * IllegalArgumentException.
     */
    private void put(String id, String name, Object value) {
        if (!types.containsKey(name)) types.put(name, type(value));
        if (!values.containsKey(name)) values.put(name, new HashMap<String, Object>());
        values.get(name).put(id, value);
    }

    private static byte type(Object value) {
        if (value instanceof String) return TYPE_STRING;
        if (value instanceof Integer) return TYPE_INTEGER;
        if (value instanceof Double) return TYPE_FLOATING;
        return value instanceof List ? TYPE_SIMPLE_LIST : TYPE_UNDEFINED;
    }
}
