package com.orange.webcom.sdk;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.orange.webcom.sdk.internal.Engine;
import com.orange.webcom.sdk.internal.util.Id;
import com.orange.webcom.sdk.internal.util.ScriptBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

/**
 * Holds only the snapshot and reference ids. Most getters run a script on each call, but ref(),
 * children() and value() cache their first result.
 */
public class DataSnapshot {

    private static final String TAG = "DataSnapshot";

    /**
     * Snapshot UUID
     */
    Id snapId;

    /**
     * The reference UUID
     */
    Id refId;

    /**
     * Reference object
     */
    Webcom ref = null;

    /**
     * children snapshot
     */
    List<DataSnapshot> children = null;

    /**
     * The value of the DataSnapshot. (Output cache)
     */
    Object value = null;

    /**
     * The data must carry string values under "snapId_" and "ref_", the shape
     * helper.formatSnapshot returns in child() and children().
     */
    protected DataSnapshot(NativeObject data) throws WebcomException {
        snapId = new Id((String) data.get("snapId_"));
        refId = new Id((String) data.get("ref_"));
    }

    /**
     * Gets a Webcom reference for the location at which this snapshot's data was retrieved.
     *
     * @return The Webcom reference for this snapshot.
     */
    public Webcom ref() {
        // Builds the Webcom for refId on first use and reuses it afterwards. This is not
        // synchronized.
        if (ref == null)
            ref = new Webcom(refId);
        return ref;
    }

    /**
     * Gets the name of the location to which this DataSnapshot refers.
     *
     * @return The name of the location this DataSnapshot refers to.
     */
    public String name() throws WebcomException {
        return ref().name();
    }

    /**
     * Returns whether or not the data at a relative path exists within the DataSnapshot.
     *
     * @param childPathString The relative path of the desired child.
     * @return Whether or not the data at the relative path exists within the DataSnapshot.
     */
    public boolean hasChild(String childPathString) throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "hasChild", new Object[]{childPathString});
        Object r = Engine.execScript(script);
        // A null script result would throw NullPointerException when unboxed.
        return (Boolean) r;
    }

    /**
     * Gets a snapshot at the specified relative path.
     *
     * @param childPathString The relative path of the desired snapshot.
     * @return A <code>DataSnapshot</code> instance for the snapshot at the specified relative path.
     */
    public DataSnapshot child(String childPathString) throws WebcomException {
        // The JavaScript child snapshot is passed through helper.formatSnapshot inside a closure,
        // so the returned object has the keys the constructor reads.
        String script = "var snapData = " + ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "child", new Object[]{childPathString}) + ";" +
                "return helper.formatSnapshot(snapData);";
        script = ScriptBuilder.closure(script);
        NativeObject child = (NativeObject) Engine.execScript(script);
        return new DataSnapshot(child);
    }

    /**
     * Checks whether or not the <code>DataSnapshot</code> has any non-null child properties.
     * <p/>
     * You can use <code>hasChildren()</code> to determine if a <code>DataSnapshot</code> has any children.
     * If it does, you can enumerate them using <code>children()</code>.
     *
     * @return Whether or not this <code>DataSnapshot</code> has any non-<code>null</code> child properties.
     */
    public boolean hasChildren() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "hasChildren");
        Object r = Engine.execScript(script);
        return (Boolean) r;
    }

    /**
     * Gets the <code>DataSnapshot</code>'s children as an iterable <code>List</code>.
     * The result is cached after the first call.
     *
     * @return The <code>DataSnapshot</code>'s children.
     */
    public List<DataSnapshot> children() throws WebcomException {
        // Filled once and then returned as the same mutable list, so later calls never hit the
        // engine again.
        if (children == null) {
            List<DataSnapshot> list = new ArrayList<>();
            String script = "var r = [];" + ScriptBuilder.get(ScriptBuilder.RefType.SNAPSHOT, snapId) + ".forEach(function(o){r.push(helper.formatSnapshot(o));});" +
                    "return r;";
            script = ScriptBuilder.closure(script);
            NativeArray result = (NativeArray) Engine.execScript(script);
            for (Object o : result) {
                list.add(new DataSnapshot((NativeObject) o));
            }
            children = list;
        }
        return children;
    }

    /**
     * Gets the number of children for this <code>DataSnapshot</code>.
     *
     * @return The number of children that this <code>DataSnapshot</code> has.
     */
    public int numChildren() throws WebcomException {
        // Uses the cached list when children() has already run, which saves a script round trip.
        if (children != null)
            return children.size();
        String script = ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "numChildren");
        Number r = (Number) Engine.execScript(script);
        return r.intValue();
    }

    /**
     * Gets the JavaScript value of the <code>DataSnapshot</code>.
     *
     * @return The <code>Object</code> of the DataSnapshot.
     */
    public Object value() throws WebcomException {
        // Null doubles as "not loaded yet", so a snapshot whose value is null queries the engine
        // on every call.
        if (value == null) {
            String script = ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "val");
            value = Engine.execScript(script);
        }
        return value;
    }

    public <T> T value(Class<T> type) throws InstantiationException, IllegalAccessException, WebcomException {
        // A new ObjectMapper is created on every call.
        ObjectMapper m = new ObjectMapper();
        return m.convertValue(value(), type);
    }

    /**
     * Converts the value to a List of class T
     * @param type The class of the list items to convert
     * @param <T> Value to extract
     * @return List<T>, Null if can't convert
     */
    public <T> List<T> valueList(Class<T> type) throws WebcomException, IllegalArgumentException {
        ObjectMapper m = new ObjectMapper();
        Object v = value();
        if (v instanceof Map) {
            // Map keys are dropped, and the list follows the converted map's iteration order.
            return new ArrayList<>(((Map<String, T>) m.convertValue(v, m.getTypeFactory().constructMapType(Map.class, String.class, type))).values());
        }
        else if (v instanceof List) {
            return (List<T>) m.convertValue(v, m.getTypeFactory().constructCollectionType(List.class, type));
        }
        else return null;
    }

    /**
     * Converts the value to a Map of class T
     * @param type The class of the map values to convert
     * @param <T> Value to extract
     * @return Map<String, T>, Null if can't convert
     */
    public <T> Map<String, T> valueMap(Class<T> type) throws WebcomException, IllegalArgumentException {
        ObjectMapper m = new ObjectMapper();
        Object v = value();
        if (v instanceof Map) {
            return m.convertValue(v, m.getTypeFactory().constructMapType(Map.class, String.class, type));
        }
        else if (v instanceof List) {
            // List items are keyed by their index as strings, for example ["a","b"] becomes
            // {"0":"a","1":"b"}.
            List<T> values = m.convertValue(v, m.getTypeFactory().constructCollectionType(List.class, type));
            Map<String, T> r = new HashMap<>();
            int i = 0;
            for (T item : values)
                r.put(Integer.toString(i++), item);
            return r;
        }
        else return null;
    }

    /**
     * Export the value to an object compatible with Webcom.set()
     *
     * @return An object which can be passed to Webcom.set()
     * to recreate this data.
     */
    public Object exportVal() throws WebcomException {
        String script = ScriptBuilder.method(ScriptBuilder.RefType.SNAPSHOT, snapId, "exportVal");
        return Engine.execScript(script);
    }
}
