/*
 * Reads a Lua table on the stack into nested Java Hashtables. It keeps only the fields that a
 * Scheme lists, and it checks each field's Lua type. A Scheme is built by chaining its typed
 * methods. Table.parse then walks the table recursively, joining keys into dotted paths to look
 * each field up. The getters read the stored result, so parse must run before any getter. Numbered
 * entries are kept under Double keys, and listeners as Integer registry references.
 */
package plugin.chrometabs;

import com.naef.jnlua.LuaRuntimeException;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.LuaType;

import java.util.Hashtable;

/**
 * Reads Lua option tables by a scheme of typed fields.
 */
public class LuaUtils
{
    // A field's path: "a" is a field of the table, "a.b" a field of its table a, "a.#" every numbered entry of a.
    public static class Scheme
    {
        /**
         * Maps each path to its required Lua type; if a path is listed twice, the later type wins.
         */
        private final Hashtable<String,LuaType> types = new Hashtable<>();

        private Scheme field(String path, LuaType type)
        {
            types.put(path, type);
            return this;
        }

        public Scheme listener(String path) { return field(path, LuaType.FUNCTION); }
        public Scheme string(String path) { return field(path, LuaType.STRING); }
        public Scheme bool(String path) { return field(path, LuaType.BOOLEAN); }
        public Scheme number(String path) { return field(path, LuaType.NUMBER); }
        public Scheme table(String path) { return field(path, LuaType.TABLE); }
    }

    // Reads the fields that a scheme names; a listener becomes a Lua registry reference.
    public static class Table
    {
        private final LuaState L;
        private final int index;
        private Scheme scheme;
        private Hashtable<Object,Object> values;

        public Table(LuaState L, int index)
        {
            this.L = L;
            this.index = index;
        }

        public Table parse(Scheme scheme)
        {
            this.scheme = scheme;
            values = read(index, "");
            return this;
        }

        /**
         * prefix is the path of this table plus a dot, and is empty at the top level. Fields that
         * are not in the scheme are skipped without a type check.
         */
        private Hashtable<Object,Object> read(int table_index, String prefix)
        {
            Hashtable<Object,Object> result = new Hashtable<>();
            // Each turn leaves the key at -2 and the value at -1. Popping only the value leaves
            // the key in place for next, which pops it.
            for(L.pushNil(); L.next(table_index); L.pop(1))
            {
                // toString would turn a number key into a string.
                Object key = (L.type(-2) == LuaType.NUMBER) ? (Object)L.toNumber(-2) : L.toString(-2);
                // All numbered entries share one path: under prefix 'urls.', the key 3.0 looks up
                // 'urls.#'.
                String path = prefix + ((key instanceof Double) ? "#" : key);
                LuaType type = scheme.types.get(path);
                // Keys that are neither strings nor numbers come out null and are skipped.
                if(key == null || type == null)
                    continue;

                if(L.type(-1) != type)
                    throw new LuaRuntimeException("The field '" + path + "' must be a " + type.name().toLowerCase() + ".");

                switch(type)
                {
                    case TABLE:
                        // The nested table is the value on top. Its positive index stays valid
                        // while the inner walk pushes above it.
                        result.put(key, read(L.getTop(), path + "."));
                        break;
                    case FUNCTION:
                        // ref pops the value it stores, so a copy is pushed first to leave the
                        // stack as next expects.
                        L.pushValue(-1);
                        result.put(key, L.ref(LuaState.REGISTRYINDEX));
                        break;
                    case STRING:
                        result.put(key, L.toString(-1));
                        break;
                    case NUMBER:
                        result.put(key, L.toNumber(-1));
                        break;
                    default:
                        result.put(key, L.toBoolean(-1));
                }
            }
            return result;
        }

        public int getListener(String name, int default_value)
        {
            Integer listener = (Integer)values.get(name);
            return (listener == null) ? default_value : listener;
        }

        public String getString(String name)
        {
            return (String)values.get(name);
        }

        public String getStringNotNull(String name)
        {
            String value = getString(name);
            if(value == null)
                throw new LuaRuntimeException("The field '" + name + "' is required.");
            return value;
        }

        public boolean getBoolean(String name, boolean default_value)
        {
            Boolean value = (Boolean)values.get(name);
            return (value == null) ? default_value : value;
        }

        public Hashtable<Object,Object> getTable(String name)
        {
            return (Hashtable<Object,Object>)values.get(name);
        }
    }
}
