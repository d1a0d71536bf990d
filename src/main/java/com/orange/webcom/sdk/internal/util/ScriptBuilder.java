/*
 * Writes JavaScript source that calls methods on objects a script-side helper keeps under string
 * ids. get names a stored object, and method appends a call with JSON-encoded arguments after
 * checking each one for cycles and oversized strings. methodAssign wraps such a call in the
 * helper's save function, so the result is stored under a new id, and closure wraps a script in a
 * function that runs at once.
 */
package com.orange.webcom.sdk.internal.util;

import android.support.annotation.Nullable;
import android.util.Pair;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.orange.webcom.sdk.WebcomError;
import com.orange.webcom.sdk.WebcomException;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScriptBuilder {

    private static final String TAG = "ScriptBuilder";

    /**
     * Each value pairs the helper's getter and setter names; get uses the getter and methodAssign
     * the setter.
     */
    public enum RefType {
        WEBCOM("getRef", "saveRef"),
        SNAPSHOT("getSnapShot", "saveSnapShot"),
        DISCONNECT("getOnDisconnect", "saveOnDisconnect");

        String getter;
        String setter;

        RefType(String getter, String setter) {
            this.getter = getter;
            this.setter = setter;
        }
    }

    /**
     * Builds an argument that method() writes as a call to a script helper function
     *
     * @param methodName name of the helper function
     * @param id         id passed to the helper function
     * @return the pair to pass as an argument
     */
    public static Pair<String, Id> helper(String methodName, Id id) {
        return new Pair<>(methodName, id);
    }

    public static String get(RefType type, Id id) {
        // For example, type WEBCOM and id a_b give helper.getRef('a_b').
        return "helper." + type.getter + "('" + id.toString() + "')";
    }

    /**
     * refs holds the Maps, Lists, JSONObjects and JSONArrays on the way down to arg; meeting one of
     * them again (the same object) throws. key tracks the path, ".name" for properties and "$i" for
     * indexes, for example ".a$2".
     */
    private static void validateCyclicValue(Object arg, @Nullable Set<Object> refs, String key) throws WebcomException {

        // An identity set is used so that two distinct but equal objects are not mistaken for a
        // cycle.
        if (refs == null) {
            refs = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        } else if (refs.contains(arg)) {
            throw new WebcomError("WEBCOM.SET_FAILED", "First argument contains a cyclic object value (" + key + ")").toException();
        }
        if (arg instanceof Map) {
            refs.add(arg);
            Set keys = ((Map) arg).keySet();
            for (Object k : keys) {
                validateCyclicValue(((Map) arg).get(k), refs, key+"."+k);
            }
        } else if (arg instanceof List) {
            refs.add(arg);
            for (Object o : ((List) arg)) {
                // indexOf returns the first equal element, so a repeated element is reported with
                // its first index.
                validateCyclicValue(o, refs, key+"$"+((List) arg).indexOf(o));
            }
        } else if (arg instanceof JSONObject) {
            refs.add(arg);
            Iterator<String> keys = ((JSONObject) arg).keys();
            while (keys.hasNext()) {
                try {
                    String k = keys.next();
                    validateCyclicValue(((JSONObject) arg).get(k), refs, key+"."+k);
                } catch (JSONException e) {
                    // An entry that cannot be read is logged and skipped instead of failing the
                    // check.
                    Log.d(TAG, e);
                }
            }
        } else if (arg instanceof JSONArray) {
            refs.add(arg);
            int l = ((JSONArray) arg).length();
            for (int i = 0; i < l; i++){
                try {
                    validateCyclicValue(((JSONArray) arg).get(i), refs, key+"$"+i);
                } catch (JSONException e) {
                    Log.d(TAG, e);
                }
            }
        } else if (arg instanceof String) {
            // getBytes uses the platform default charset; the limit is 10 × 1024 × 1024 bytes and
            // applies to a string at any depth.
            if (((String) arg).getBytes().length >= 10485760) {
                throw new WebcomError("WEBCOM.SET_FAILED", "First argument contains a string greater than 10485760 utf8 bytes in property " + key).toException();
            }
        }
        // Removing arg on the way back up keeps only ancestors in refs, so an object shared by two
        // siblings passes, while a list holding itself fails: the inner visit gets key "$0" and
        // throws with "($0)".
        refs.remove(arg);
    }

    public static String method(RefType type, Id id, String methodName) throws WebcomException {
        return method(type, id, methodName, new Object[0]);
    }

    /**
     * For example, WEBCOM, id x, "child" and args {"a"} give helper.getRef('x').child("a").
     */
    public static String method(RefType type, Id id, String methodName, Object[] args) throws WebcomException {
        StringBuilder builder = new StringBuilder().append(get(type, id))
                .append(".")
                .append(methodName)
                .append("(");
        if (args != null) {
            int nbArgs = 0;
            ObjectMapper mapper = new ObjectMapper();
            for (Object arg : args) {
                // Each argument is checked before any of it is written; a failure throws from here
                // and the partly built string is dropped.
                validateCyclicValue(arg, null, "");
                if (nbArgs++ > 0) {
                    builder.append(",");
                }
                try {
                    if (arg instanceof Pair) {
                        // A Pair from helper() becomes a helper lookup, not a value:
                        // helper("getRef", id) is written as helper.getRef('id').
                        builder.append("helper.").append(((Pair) arg).first)
                                .append("('").append(((Pair) arg).second).append("')");
                    } else {
                        if (arg instanceof JSONObject || arg instanceof JSONArray) {
                            builder.append(arg.toString());
                        } else if (arg == null) {
                            // A Java null becomes the script's undefined, not null.
                            builder.append("undefined");
                        } else {
                            builder.append(mapper.writeValueAsString(arg));
                        }
                    }
                } catch (Exception e) {
                    Log.d(TAG, e);
                    // Any serialization error is rethrown as a WEBCOM.SET_FAILED exception that
                    // keeps the cause.
                    throw new WebcomError("WEBCOM.SET_FAILED", "Error while parsing arguments", e).toException();
                }
            }
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * The overloads without newType use type both for the read and for the save.
     */
    public static String methodAssign(RefType type, Id newId, Id id, String methodName) throws WebcomException {
        return methodAssign(type, type, newId, id, methodName, new Object[0]);
    }

    public static String methodAssign(RefType newType, RefType type, Id newId, Id id, String methodName) throws WebcomException {
        return methodAssign(newType, type, newId, id, methodName, new Object[0]);
    }

    public static String methodAssign(RefType type, Id newId, Id id, String methodName, Object[] args) throws WebcomException {
        return methodAssign(type, type, newId, id, methodName, args);
    }

    public static String methodAssign(RefType newType, RefType type, Id newId, Id id, String methodName, Object[] args) throws WebcomException {
        // For example, WEBCOM, newId y, id x, "child" and args {"a"} give
        // helper.saveRef(helper.getRef('x').child("a"), 'y');
        return "helper." + newType.setter + "(" + method(type, id, methodName, args) + ", '" + newId.toString() + "');";
    }

    public static String closure(String script) {
        // Runs the script inside a function that is called at once, so its var declarations and
        // any return stay local to it.
        return "(function(){" + script + "})();";
    }
}
