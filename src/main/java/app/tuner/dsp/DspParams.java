/*
 * Keeps a table of DSP parameters, grouped by lowercase name, where each entry is a Param holding
 * one typed value plus weak references to its listeners. The value is an int or double clamped to
 * a range, a string, an int array or a double array. The constructor registers defaults from
 * several spec tables with notifications switched off. Later get, set and upsert calls find a
 * parameter by name and index, with index 127 acting as a wildcard, and then update or create it.
 * A value change that differs from the old value reaches listeners either on the calling thread or
 * through the UI thread. savePrefs and restorePrefs mirror parameters into SharedPreferences under
 * keys built from index, name and type, and restorePrefs runs only when a stored version parameter
 * matches the current one.
 */
package app.tuner.dsp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.tuning.TuningTables;
import com.ralletix.dsp.datuner.activities.MainActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Registry of named, indexed DSP parameters with change listeners and
 * persistence to shared preferences.
 */
public class DspParams
{
    /**
     * A single parameter: its key, its value and the listeners notified when
     * the value changes.
     */
    public class Param extends ParamKey
    {
        /**
         * Field initializers run before each constructor body, so value is the static defaultValue
         * until a constructor replaces it.
         */
        public ParamValue value = defaultValue;

        /**
         * Listeners are held through weak references, so a listener nothing else refers to can be
         * collected and is then skipped when notifying. addListener creates the list on first use,
         * and this Param's monitor guards it.
         */
        private LinkedList<WeakReference<ParamListener>> listeners = null;

        /**
         * When set, listeners are notified on the calling thread instead of
         * the UI thread.
         */
        private boolean muted = false;

        public Param(String name, int index, int value, int min, int max)
        {
            // init lowercases the name through setName, so the Param lands in the same table
            // bucket as any lookup key, whatever its casing.
            init(name, index);
            // IntValue widens the range to include the initial value. For example, value 5 with
            // range 0..3 gives a stored range of 0..5.
            this.value = new IntValue(value, min, max);
        }

        public Param(String name, int index, double value, double min, double max)
        {
            init(name, index);
            this.value = new DoubleValue(value, min, max);
        }

        public Param(String name, int index, int[] values)
        {
            init(name, index);
            this.value = new IntArrayValue(values);
        }

        public Param(String name, int index, String stringValue)
        {
            init(name, index);
            this.value = new StringValue(stringValue);
        }

        public Param(ParamKey key)
        {
            // Only the key is copied, so value stays the static default IntValue of 0. subscribe
            // relies on this: addParam turns such a Param into a stored int parameter spanning the
            // full int range.
            copyKey(key);
        }

        /**
         * Picks the value type from the runtime type of {@code value}; a null
         * min or max means the widest range of that type.
         */
        public Param(ParamKey key, Object value, Object min, Object max)
        {
            copyKey(key);
            // The boxed min and max must match the value's type. An Integer value with a Double
            // min fails the cast with ClassCastException.
            if (value instanceof Integer)
            {
                // A null bound falls back to the full int range. The setters reach this
                // constructor through upsert with null bounds, so parameters they create are
                // unbounded.
                int min_int = Integer.MIN_VALUE;
                int max_int = Integer.MAX_VALUE;
                if (min != null)
                {
                    min_int = (Integer) min;
                }
                if (max != null)
                {
                    max_int = (Integer) max;
                }
                this.value = new IntValue((Integer) value, min_int, max_int);
            }
            else if (value instanceof Double)
            {
                // The lower bound is -Double.MAX_VALUE, not Double.MIN_VALUE, because the latter
                // is the smallest positive double rather than the most negative one.
                double min_double = -Double.MAX_VALUE;
                double max_double = Double.MAX_VALUE;
                if (min != null)
                {
                    min_double = (Double) min;
                }
                if (max != null)
                {
                    max_double = (Double) max;
                }
                this.value = new DoubleValue((Double) value, min_double, max_double);
            }
            else if (value instanceof String)
            {
                this.value = new StringValue((String) value);
            }
            else if (value instanceof int[])
            {
                this.value = new IntArrayValue((int[]) value);
            }
            else if (value instanceof double[])
            {
                this.value = new DoubleArrayValue((double[]) value);
            }
            else
            {
                // For an unrecognised type the problem is logged and value stays the static
                // default IntValue. A null value throws NullPointerException at getClass here.
                AppLog.errorWithThrowable(getClass().getName(), "No type defined for this constructor:" + value.getClass().getName(), null);
            }
        }

        /**
         * Removes every registration of the listener. Returns true when there
         * was no listener list at all.
         */
        public synchronized boolean removeListener(ParamListener listener)
        {
            if (null == this.listeners)
            {
                return true;
            }
            boolean removed = false;
            // The loop walks backwards so removing an element doesn't shift indexes still to be
            // visited. Comparing by identity against each referent removes every duplicate
            // registration.
            for (int index = this.listeners.size() - 1; index >= 0; index--)
            {
                if (listener == listeners.get(index).get())
                {
                    this.listeners.remove(index);
                    removed = true;
                }
            }
            return removed;
        }

        public void notifyListeners()
        {
            try
            {
                // When the registry is paused the notification is dropped, not queued; pause and
                // the register*Defs methods clear the flag.
                boolean isDspParamsEnabled = DspParams.isEnabled(DspParams.this);
                if (!isDspParamsEnabled)
                {
                    return;
                }
                LinkedList<WeakReference<ParamListener>> listenersCopy = null;
                // The list is copied under the Param's lock so callbacks run without holding it. A
                // callback can then add or remove listeners on this Param without disturbing the
                // iteration.
                synchronized (this)
                {
                    if (this.listeners != null && this.listeners.size() > 0)
                    {
                        listenersCopy = new LinkedList<>(listeners);
                    }
                }
                if (null == listenersCopy)
                {
                    return;
                }
                // Delivery is synchronous in two cases: this Param is muted, or the registry is in
                // direct-notify mode, which clear and setDirectNotify turn on. In every other case
                // delivery goes to the UI thread.
                if (muted || DspParams.isDirectNotify(DspParams.this))
                {
                    while (listenersCopy.size() != 0)
                    {
                        WeakReference<ParamListener> ref = listenersCopy.removeFirst();
                        ParamListener listener = ref.get();
                        if (null != listener)
                        {
                            // Each listener is isolated: an exception is logged and the remaining
                            // listeners still run.
                            try
                            {
                                listener.onPrefChanged(DspParams.this, this);
                            }
                            catch (Exception e)
                            {
                                AppLog.warningWithException(getClass().getName(), "Exception generated when notifying for param change", e);
                            }
                        }
                    }
                }
                else
                {
                    // The task receives the copied list, so a listener added after this point is
                    // not called for this change.
                    NotifyTask task = new NotifyTask(listenersCopy, this);
                    // runOnUiThread runs the task at once when already on the UI thread and posts
                    // it otherwise, so listeners may fire after the setter has returned. Before
                    // MainActivity exists the task is posted to the main looper.
                    if (MainActivity.getInstance() != null) MainActivity.getInstance().runOnUiThread(task);
                    else new Handler(Looper.getMainLooper()).post(task);
                }
            }
            catch (Exception exception)
            {
                // Any failure outside a single callback is logged here, so a setter never throws
                // because of notification.
                AppLog.errorWithThrowable("DspParams", "Crash when notifying all", exception);
            }
        }

        public int[] getIntArray()
        {
            // Any value that is not an IntArrayValue returns null directly, without going through
            // ParamValue's warning path.
            return (value instanceof IntArrayValue) ? ((IntArrayValue) value).getIntArray() : null;
        }

        public String getName4()
        {
            return getName();
        }

        public String setString3(String value)
        {
            return setString(value);
        }

        public String getStringValue()
        {
            return (value instanceof StringValue) ? ((StringValue) value).getString() : null;
        }

        /**
         * Delivers one change to a snapshot of listeners. run removes entries as it calls them, so
         * running the same task again calls nobody.
         */
        private class NotifyTask implements Runnable
        {
            public NotifyTask(LinkedList<WeakReference<ParamListener>> listeners, Param me)
            {
                this.listeners = listeners;
                param = me;
            }

            @Override
            public void run()
            {
                if (null == listeners)
                {
                    return;
                }
                while (listeners.size() != 0)
                {
                    WeakReference<ParamListener> ref = listeners.removeFirst();
                    ParamListener listener = ref.get();
                    if (null != listener)
                    {
                        try
                        {
                            // The listener gets the Param itself, not the value at posting time. A
                            // posted task therefore sees whatever the value is when it runs, which
                            // may include later changes.
                            listener.onPrefChanged(DspParams.this, param);
                        }
                        catch (Exception e)
                        {
                            AppLog.warningWithException(getClass().getName(), "Exception generated when notifying for param change", e);
                        }
                    }
                }
            }

            LinkedList<WeakReference<ParamListener>> listeners;
            Param param;
        }

        /**
         * Duplicates are allowed. Adding the same listener twice makes it hear each change twice,
         * until one removeListener call drops both entries.
         */
        public synchronized boolean addListener(ParamListener listener)
        {
            if (null == this.listeners)
            {
                this.listeners = new LinkedList<>();
            }
            return this.listeners.add(new WeakReference<ParamListener>(listener));
        }

        public double[] setDoubleArray(double[] value)
        {
            // Change detection compares array references. Changing the current array in place and
            // passing the same array back produces no notification.
            double[] prevValue = this.value.getDoubleArray();
            this.value.setDoubleArray(value);
            if (value != prevValue)
            {
                notifyListeners();
            }
            return value;
        }

        public int[] setIntArray(int[] value)
        {
            int[] prevValue = this.value.getIntArray();
            this.value.setIntArray(value);
            // For a non-array parameter, getIntArray logs a warning and returns null, and
            // setIntArray only logs. Passing any non-null array still counts as a change and
            // notifies.
            if (value != prevValue)
            {
                notifyListeners();
            }
            return value;
        }

        /**
         * Stores the value clamped to its range and notifies the listeners if
         * it changed.
         */
        public double setDouble(double requestedValue)
        {
            // The comparison uses the clamped result. For example, with range 0..10 and current
            // value 10, setDouble(15) clamps to 10, equals the previous value and notifies nobody.
            double prevValue = this.value.getDouble();
            // On an IntValue this reaches ParamValue.setDouble, which truncates before clamping.
            // setDouble(2.7) therefore stores 2 and returns 2.0.
            double value = this.value.setDouble(requestedValue);
            if (value != prevValue)
            {
                notifyListeners();
            }
            return value;
        }

        public int setInt(int requestedValue)
        {
            int prevValue = this.value.getInt();
            // On a DoubleValue this reaches ParamValue.setInt, which stores the clamped double and
            // returns it truncated. On an IntArrayValue the write is ignored and both sides read
            // 0.
            int value = this.value.setInt(requestedValue);
            if (value != prevValue)
            {
                notifyListeners();
            }
            return value;
        }

        public void setMuted(boolean muted)
        {
            // This only chooses the delivery thread; a paused registry still delivers nothing.
            this.muted = muted;
        }

        public String setString(String value)
        {
            String prevValue = this.value.getString();
            this.value.setString(value);
            // compareTo returns 0 only for equal strings, so setting the same text again stays
            // silent.
            if (value.compareTo(prevValue) != 0)
            {
                notifyListeners();
            }
            return value;
        }
    } // class Param

    /**
     * Identifies a parameter by lowercase name plus an index. Param extends this class, so a Param
     * can be passed wherever a key is expected, as upsert and matches do.
     */
    public static class ParamKey
    {
        public int index;

        private String name = "";

        public ParamKey()
        {
        }

        public void copyFrom(ParamKey key)
        {
            // This goes through init, so the name is lowercased again. copyKey does exactly the
            // same.
            init(key.name, key.index);
        }

        protected void init(String name, int index)
        {
            setName(name);
            this.index = index;
        }

        public void copyKey(ParamKey key)
        {
            init(key.name, key.index);
        }

        /**
         * Names must be equal; an index of 127 on either side matches any
         * index.
         */
        public boolean matches(ParamKey requested)
        {
            if (requested == null)
            {
                return false;
            }
            // Name equality is exact and case-sensitive; it relies on setName having lowercased
            // both sides.
            boolean matchesName = requested.getName().equals(getName());
            if (!matchesName)
            {
                return false;
            }
            // For example, a stored index 3 matches a requested 3 or 127, and a stored 127 matches
            // any requested index. Because the test is symmetric, key.matches(db) and
            // db.matches(key) agree.
            boolean matchesIndex = (127 == index) ||
                    (127 == requested.index) || (requested.index == index);
            return matchesName & matchesIndex;
        }

        public final String getName()
        {
            return name;
        }

        /**
         * Strictly Lowercase!
         */
        public void setName(String name)
        {
            this.name = name.toLowerCase(Locale.US);
        }

        public ParamKey(String name, int index)
        {
            init(name, index);
        }
    }

    /**
     * Implementers name their callback in any one of these four forms; the defaults pass the call
     * down the chain to it.
     */
    public interface ParamListener
    {
        /**
         * Param always calls onPrefChanged. An implementer that overrides onPrefChanged itself is
         * not passed through to the other three unless its own code calls them.
         */
        default void onPrefChanged(DspParams params, Param param) { onSettingChanged(params, param); }

        default void onSettingChanged(DspParams params, Param param) { onPreferenceChanged(params, param); }

        default void onPreferenceChanged(DspParams params, Param param) { onParamChanged(params, param); }

        default void onParamChanged(DspParams params, Param param) { }
    }

    /**
     * Spec row for an int parameter. registerIntDefs uses every field to build the Param, while
     * loadIntParams uses only name, index and value.
     */
    public static class IntParamInit
    {
        String name;

        public int index;

        int value;

        int min;

        int max;

        public IntParamInit(String name, int index, int value, int min, int max)
        {
            // The name is lowercased here too, so it already matches the keys used in the table.
            this.name = name.toLowerCase(Locale.US);
            this.index = index;
            this.value = value;
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Spec row for a double parameter. name is private, so the static getName is how the rest of
     * DspParams reads it.
     */
    public static class DoubleParamInit
    {
        private String name;

        public int index;

        public double value;

        public double min;

        public double max;

        public DoubleParamInit(String name, int index, double value, double min, double max)
        {
            this.name = name.toLowerCase(Locale.US);
            this.index = index;
            this.value = value;
            this.min = min;
            this.max = max;
        }

        static String getName(DoubleParamInit instance)
        {
            return instance.name;
        }
    }

    static boolean isEnabled(DspParams self)
    {
        return self.enabled;
    }

    static boolean isDirectNotify(DspParams self)
    {
        return self.directNotify;
    }

    /**
     * values is kept by reference. registerIntArrayDefs hands the same array to the stored Param,
     * so restorePrefs writing elements in place also changes this row's array.
     */
    public static class IntArrayParamInit
    {
        String name;

        public int index;

        int[] values;

        public IntArrayParamInit(String name, int index, int[] values)
        {
            this.name = name.toLowerCase(Locale.US);
            this.index = index;
            this.values = values;
        }
    }

    /**
     * Spec row for a string parameter; registerStringDefs and loadStringParams both read it.
     */
    public static class StringParamInit
    {
        String name;

        public int index;

        String value;

        public StringParamInit(String name, int index, String value)
        {
            this.name = name.toLowerCase(Locale.US);
            this.index = index;
            this.value = value;
        }
    }

    /**
     * Parameters grouped by their lowercase name.
     */
    private final Hashtable<String, ArrayList<Param>> paramsByName = new Hashtable<String, ArrayList<Param>>();

    /**
     * Cleared by pause, and cleared temporarily by each register*Defs method. While it is false,
     * Param.notifyListeners and notifyListeners() return without calling anyone.
     */
    private boolean enabled = true;

    /**
     * When true, every Param delivers on the calling thread. clear sets it, and only
     * setDirectNotify(false) clears it.
     */
    private boolean directNotify = false;

    /**
     * A single static instance, shared by every Param that is never given its own value, across
     * all DspParams instances.
     */
    static IntValue defaultValue = new IntValue(0, Integer.MIN_VALUE, Integer.MAX_VALUE);

    public DspParams()
    {
        // Defaults are registered with notifications off, so every spec-table parameter exists
        // before any listener can subscribe.
        loadDefaults();
    }

    /**
     * Updates the matching parameter or, unless the key's index is the
     * wildcard 127, creates it.
     */
    private Param upsert(ParamKey key, Object value, Object min, Object max)
    {
        // The whole lookup-or-create runs under the table lock, so two threads upserting the same
        // new key cannot both create it. The typed setters below notify while this lock is held,
        // so a direct-notify listener runs inside it.
        synchronized (paramsByName)
        {
            ArrayList<Param> candidates = paramsByName.get(key.getName());
            if (candidates == null)
            {
                candidates = new ArrayList<Param>();
                // The new, empty bucket stays in the table even when nothing is added, which is
                // what happens for a wildcard key with no match.
                paramsByName.put(key.getName(), candidates);
            }
            Param param = findIn(candidates, key);
            if (param == null)
            {
                // A wildcard key can find a parameter but never create one, so upsert returns null
                // when no parameter of that name exists.
                if (127 != key.index)
                {
                    // The new parameter takes its type from the runtime type of value. Its bounds
                    // are the ones addParam passed, or null, meaning the widest range of that
                    // type.
                    param = new Param(key, value, min, max);
                    candidates.add(param);
                }
            }
            else
            {
                // An existing parameter keeps its type and range, and the new value goes through
                // its typed setter, which clamps and notifies on change. A null value or one of
                // any other type leaves it untouched.
                if (value instanceof Integer)
                {
                    param.setInt((Integer) value);
                }
                else if (value instanceof Double)
                {
                    param.setDouble((Double) value);
                }
                else if (value instanceof String)
                {
                    param.setString((String) value);
                }
                else if (value instanceof int[])
                {
                    param.setIntArray((int[]) value);
                }
                else if (value instanceof double[])
                {
                    param.setDoubleArray((double[]) value);
                }
            }
            return param;
        }
    }

    private Param findIn(ArrayList<Param> candidates, ParamKey name)
    {
        Param result = null;
        Iterator<Param> iterator = candidates.iterator();
        // The loop stops at the first match, so for a wildcard key the earliest-added parameter of
        // that name wins.
        while (result == null && iterator.hasNext())
        {
            Param db = iterator.next();
            if (db.matches(name))
            {
                result = db;
            }
        }
        return result;
    }

    /**
     * Builds the preference key from index, name and value type.
     */
    private static String prefKey(Param db)
    {
        // For example, an int parameter named gain at index 2 gives DSPP&2,&gain&i&. The type
        // letter keeps an int and a double with the same name and index on separate keys.
        String result = "DSPP&" + db.index + ",&" + db.getName() + "&";
        if (db.value instanceof IntValue)
        {
            result += "i&";
        }
        else if (db.value instanceof DoubleValue)
        {
            result += "f&";
        }
        else if (db.value instanceof IntArrayValue)
        {
            result += "I&";
        }
        else if (db.value instanceof DoubleArrayValue)
        {
            result += "F&";
        }
        else if (db.value instanceof StringValue)
        {
            result += "s&";
        }
        return result;
    }

    private Param findByName(String name)
    {
        // With index 127 as the wildcard, this returns the first parameter of that name at any
        // index, or null.
        return find(name, 127);
    }

    /**
     * Unlike registerDoubleDefs, the load methods keep notifications on and go through the
     * setters. Existing parameters are clamped to their range and notify, while missing ones are
     * created unbounded and the row's min and max are ignored.
     */
    public void loadDoubleParams(DoubleParamInit[] init)
    {
        int size = init.length;
        // Holding the table lock across the loop keeps other upserts from interleaving with the
        // batch. Java monitors are reentrant, so upsert can take the same lock again.
        synchronized (paramsByName)
        {
            for (int index = 0; index < size; index++)
            {
                DoubleParamInit db = init[index];
                setDouble(new ParamKey(DoubleParamInit.getName(db), db.index), db.value);
            }
        }
    }

    public void loadIntParams(IntParamInit[] init)
    {
        // The first row that throws ends the loop; rows already applied keep their values, and the
        // exception is logged rather than thrown.
        try
        {
            int size = init.length;
            synchronized (paramsByName)
            {
                for (int index = 0; index < size; index++)
                {
                    IntParamInit db = init[index];
                    setInt(new ParamKey(db.name, db.index), db.value);
                }
            }
        }
        catch (Exception e)
        {
            AppLog.warningWithException(getClass().getName(), "Exception caught while reloading int array.", e);
        }
    }

    public void loadIntArrayParams(IntArrayParamInit[] init)
    {
        int size = init.length;
        synchronized (paramsByName)
        {
            for (int index = 0; index < size; index++)
            {
                IntArrayParamInit db = init[index];
                setIntArray(new ParamKey(db.name, db.index), db.values);
            }
        }
    }

    public void loadStringParams(StringParamInit[] init)
    {
        int size = init.length;
        synchronized (paramsByName)
        {
            for (int index = 0; index < size; index++)
            {
                StringParamInit db = init[index];
                setString(new ParamKey(db.name, db.index), db.value);
            }
        }
    }

    /**
     * Every parameter goes into one editor that is committed once, after the loop. Null
     * preferences make this a no-op.
     */
    public void savePrefs(SharedPreferences sharedPreferences)
    {
        if (null == sharedPreferences)
        {
            return;
        }
        synchronized (paramsByName)
        {
            Iterator<Map.Entry<String, ArrayList<Param>>> iterator = paramsByName.entrySet().iterator();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            while (iterator.hasNext())
            {
                Map.Entry<String, ArrayList<Param>> nextEntry = iterator.next();
                ArrayList<Param> list = nextEntry.getValue();
                for (Param param : list)
                {
                    String key = prefKey(param);
                    if (param.value instanceof IntValue)
                    {
                        int value = param.value.getInt();
                        AppLog.info("savePrefs", key + "=" + value);
                        editor.putInt(key, value);
                    }
                    else if (param.value instanceof DoubleValue)
                    {
                        double value = param.value.getDouble();
                        AppLog.info("savePrefs", key + "=" + value);
                        // Doubles are stored as float, so precision beyond a float is lost; 0.1
                        // reads back as 0.10000000149011612 when widened.
                        editor.putFloat(key, (float) value);
                    }
                    else if (param.value instanceof IntArrayValue)
                    {
                        int[] value = param.value.getIntArray();
                        // The element count itself is not stored. restorePrefs reads back as many
                        // elements as the in-memory array holds.
                        AppLog.info("savePrefs", key + "=" + value.length);
                        // one entry per element, keyed by the element index
                        for (int index = 0; index < value.length; index++)
                        {
                            editor.putInt(key + Integer.toString(index), value[index]);
                        }
                    }
                    else if (param.value instanceof StringValue)
                    {
                        String value = param.value.getString();
                        AppLog.info("savePrefs", key + "=" + value);
                        editor.putString(key, value);
                    }
                }
            }
            // commit writes synchronously on the calling thread, which still holds the table lock.
            editor.commit();
        }
    }

    public void setDirectNotify(boolean direct)
    {
        directNotify = direct;
    }

    public double getDouble(String name, int index, double initialValue)
    {
        // This call upserts. An existing parameter is first set to initialValue, clamped and
        // notifying on change, and then read, while a missing one is created holding initialValue.
        return upsert(new ParamKey(name, index), initialValue, null, null).value.getDouble();
    }

    public void setDouble(ParamKey key, double value)
    {
        upsert(key, value, null, null);
    }

    public void setInt(ParamKey key, int value)
    {
        upsert(key, value, null, null);
    }

    public void setString(ParamKey key, String value)
    {
        upsert(key, value, null, null);
    }

    public void setString2(ParamKey key, String value)
    {
        setString(key, value);
    }

    public void setDouble(String name, int index, double value)
    {
        setDouble(new ParamKey(name, index), value);
    }

    public double getValue(ParamKey key)
    {
        // Reads without creating anything; a missing parameter reads as 0.
        return peekDouble(key);
    }

    /**
     * Starts a reload of the defaults: until setDirectNotify(false), listeners hear each change on
     * the calling thread.
     */
    public void clear()
    {
        setDirectNotify(true);
    }

    public int[] setIntArray(ParamKey key, int[] value)
    {
        // For an int-array parameter the returned array is the one now stored, which is the
        // caller's own array rather than a copy.
        return upsert(key, value, null, null).getIntArray();
    }

    public Param addParam(Param param, boolean override)
    {
        // The argument serves only as a template: upsert stores a new Param built from its key,
        // value and bounds. Listeners must be added to the returned object, which is null for a
        // wildcard key with no match.
        return upsert(param, param.value.getValueObject(), param.value.getMinObject(), param.value.getMaxObject());
    }

    public void removeListenerFromAll(String nameWithIndexTemplate, ParamListener listener)
    {
        Param single;
        int subscriptionCounter = 0;
        int newIndex = 0;
        // The loop probes indexes 0, 1, 2 and so on, and stops at the first index with no
        // parameter or after index 254. With parameters at 0, 1 and 3, it stops after 1 and never
        // reaches 3.
        do
        {
            single = find(nameWithIndexTemplate, newIndex);
            if (single != null)
            {
                subscriptionCounter++;
                single.removeListener(listener);
            }
            newIndex++;
        }
        while ((single != null) && ((newIndex & 0xFF) != 0xFF));
        if (subscriptionCounter == 0)
        {
            // This branch runs only when index 0 itself was missing. The case is logged and
            // nothing is thrown.
            AppLog.errorWithThrowable("Nothing", "Registered", null);
        }
    }

    public void unsubscribe(ParamKey key, ParamListener listener)
    {
        // An unknown key is ignored. With a wildcard index, only the first matching parameter
        // loses the listener.
        Param param = findParam(key);
        if (param == null)
        {
            return;
        }
        param.removeListener(listener);
    }

    /**
     * Suspends listener notifications.
     */
    public synchronized void pause()
    {
        // Changes made while paused are not replayed. Calling notifyListeners() after resume
        // pushes the current values to every listener.
        enabled = false;
    }

    public boolean notifyListeners()
    {
        try
        {
            if (!enabled)
            {
                return false;
            }
            // The snapshot is taken under the table lock and each Param is notified outside it, so
            // a direct-notify listener can use the table without the walk holding the lock.
            ArrayList<Param> snapshot = new ArrayList<Param>();
            synchronized (paramsByName)
            {
                for (ArrayList<Param> list : paramsByName.values())
                {
                    snapshot.addAll(list);
                }
            }
            for (Param param : snapshot)
            {
                // Every listener hears from every Param it subscribed to, even if nothing changed.
                // Delivery follows each Param's own rule: calling thread or UI thread.
                param.notifyListeners();
            }
            // true means the pass ran, not that any listener was called.
            return true;
        }
        catch (Exception exception)
        {
            AppLog.errorWithThrowable("DspParams", "Error when notifying all", exception);
        }
        return false;
    }

    /**
     * Resumes listener notifications.
     */
    public synchronized void resume()
    {
        enabled = true;
    }

    public void readInto(String name, ParamKey dest)
    {
        // Only the key, name and index, of the first parameter with that name is copied into dest;
        // its value is not.
        Param param = this.findByName(name);
        dest.copyFrom(param);
    }

    /**
     * An index of 127 matches any index.
     */
    public Param find(String name, int index)
    {
        return findParam(new ParamKey(name, index));
    }

    public Param findParam(ParamKey key)
    {
        synchronized (paramsByName)
        {
            // The key's name is already lowercased by ParamKey, so find("Gain", 0) and
            // find("gain", 0) reach the same bucket.
            ArrayList<Param> candidates = paramsByName.get(key.getName());
            Param result = null;
            if (null != candidates)
            {
                Iterator<Param> iterator = candidates.iterator();
                while (result == null && iterator.hasNext())
                {
                    Param db = iterator.next();
                    if (key.matches(db))
                    {
                        result = db;
                    }
                }
            }
            return result;
        }
    }

    public double peekDouble(ParamKey found)
    {
        Param param = findParam(found);
        // Reading never creates anything. A missing parameter gives 0, and an int parameter is
        // widened through ParamValue's fallback.
        return param != null ? param.value.getDouble() : 0;
    }

    public int peekInt(String name, int index)
    {
        Param find = find(name, index);
        // A double parameter is truncated toward zero, so 2.9 reads as 2 and -2.9 as -2. A missing
        // parameter gives 0.
        return (find != null) ? find.value.getInt() : 0;
    }

    public int peekIntKey(ParamKey key)
    {
        Param find = findParam(key);
        return (find != null) ? find.value.getInt() : 0;
    }

    /**
     * Order matters where two tables share a name and index. The first registration creates the
     * parameter and fixes its type and range, and later ones only set its value through the typed
     * setter.
     */
    public void loadDefaults()
    {
        registerIntDefs(AppConstants.DEFAULT_STATES);
        registerDoubleDefs(AppConstants.EMPTY_ITEMS);
        registerIntDefs(TuningTables.paramSpecs);
        registerDoubleDefs(TuningTables.floatSpecs);
        registerStringDefs(TuningTables.enumSpecs);
        registerIntArrayDefs(TuningTables.bufferSpecs);
    }

    public void registerDoubleDefs(DoubleParamInit[] spec)
    {
        int elementCount = spec.length;
        synchronized (paramsByName)
        {
            // Notifications are off while rows are added, so no listener hears each default. The
            // earlier setting is put back at the end, so registering while paused leaves the
            // registry paused.
            boolean originallyEnabled = enabled;
            enabled = false;
            for (int index = 0; index < elementCount; index++)
            {
                DoubleParamInit db = spec[index];
                // The row's min and max reach addParam, so the new parameter gets the declared
                // range, widened to include the default value.
                addParam(new Param(DoubleParamInit.getName(db), db.index, db.value, db.min, db.max), false);
            }
            enabled = originallyEnabled;
        }
    }

    public void registerIntDefs(IntParamInit[] spec)
    {
        try
        {
            int elementCount = spec.length;
            synchronized (paramsByName)
            {
                boolean originallyEnabled = enabled;
                enabled = false;
                for (int index = 0; index < elementCount; index++)
                {
                    IntParamInit db = spec[index];
                    addParam(new Param(db.name, db.index, db.value, db.min, db.max), false);
                }
                enabled = originallyEnabled;
            }
        }
        catch (Exception e)
        {
            AppLog.warningWithException(getClass().getName(), "Exception caught while loading int array.", e);
        }
    }

    public void registerIntArrayDefs(IntArrayParamInit[] spec)
    {
        int elementCount = spec.length;
        synchronized (paramsByName)
        {
            boolean originallyEnabled = enabled;
            enabled = false;
            for (int index = 0; index < elementCount; index++)
            {
                IntArrayParamInit db = spec[index];
                // The stored Param ends up holding this row's own array.
                addParam(new Param(db.name, db.index, db.values), false);
            }
            enabled = originallyEnabled;
        }
    }

    public void registerStringDefs(StringParamInit[] spec)
    {
        int elementCount = spec.length;
        synchronized (paramsByName)
        {
            boolean originallyEnabled = enabled;
            enabled = false;
            for (int index = 0; index < elementCount; index++)
            {
                StringParamInit db = spec[index];
                addParam(new Param(db.name, db.index, db.value), false);
            }
            enabled = originallyEnabled;
        }
    }

    /**
     * Loads saved values, but only if the stored database version matches
     * the current one.
     */
    public boolean restorePrefs(SharedPreferences sharedPreferences)
    {
        if (null == sharedPreferences)
        {
            return false;
        }
        {
            // The version parameter is looked up by name at any index. Without it, nothing is
            // restored.
            Param db_ver = findByName("aaa_db_ver");
            if (null == db_ver)
            {
                return false;
            }
            String db_ver_key = prefKey(db_ver);
            // A missing stored version reads as 0, so nothing is restored unless the in-memory
            // version value is itself 0.
            int value = sharedPreferences.getInt(db_ver_key, 0);
            // The in-memory value comes from the registered defaults. Once the defaults carry a
            // different version, every earlier saved value is skipped.
            boolean versionOk = value == db_ver.value.getInt();
            if (!versionOk)
            {
                return false;
            }
        }
        synchronized (paramsByName)
        {
            Iterator<Map.Entry<String, ArrayList<Param>>> iterator = paramsByName.entrySet().iterator();
            while (iterator.hasNext())
            {
                Map.Entry<String, ArrayList<Param>> nextEntry = iterator.next();
                ArrayList<Param> list = nextEntry.getValue();
                for (Param param : list)
                {
                    String key = prefKey(param);
                    if (param.value instanceof IntValue)
                    {
                        int value = param.value.getInt();
                        AppLog.info("setPrefs", key + "=" + value);
                        // The current value is the fallback, so a key missing from the preferences
                        // leaves the parameter unchanged. Only a differing value goes through the
                        // setter, which clamps and notifies.
                        int loaded = sharedPreferences.getInt(key, value);
                        if (value != loaded)
                        {
                            param.setInt(loaded);
                        }
                    }
                    else if (param.value instanceof DoubleValue)
                    {
                        // Both sides are floats, matching how savePrefs stored the value. A double
                        // such as 0.1 therefore compares equal to its saved copy and is not set
                        // again.
                        float value = (float) param.value.getDouble();
                        AppLog.info("setPrefs", key + "=" + value);
                        float loaded = sharedPreferences.getFloat(key, value);
                        if (value != loaded)
                        {
                            param.setDouble(loaded);
                        }
                    }
                    else if (param.value instanceof IntArrayValue)
                    {
                        // elements are overwritten in place, without notification
                        int[] value = param.value.getIntArray();
                        AppLog.info("setPrefs", key + "=" + value.length);
                        for (int index = 0; index < value.length; index++)
                        {
                            // The element count comes from the in-memory array. Extra saved
                            // elements are ignored, and elements with no saved entry keep their
                            // current value.
                            value[index] = sharedPreferences.getInt(key + Integer.toString(index), value[index]);
                        }
                    }
                    else if (param.value instanceof StringValue)
                    {
                        String value = param.value.getString();
                        AppLog.info("setPrefs", key + "=" + value);
                        String loaded = sharedPreferences.getString(key, value);
                        // Only a string that differs from the current one goes through setString,
                        // which notifies.
                        if (!value.equals(loaded))
                        {
                            param.setString(loaded);
                        }
                    }
                }
            }
            // true once the version matched, whether or not any value changed.
            return true;
        }
    }

    public void reset()
    {
        synchronized (paramsByName)
        {
            // Clearing drops every Param together with its listeners. Subscribers still hold the
            // old objects, which no longer receive changes made through this registry.
            paramsByName.clear();
            loadDefaults();
        }
    }

    public Param subscribe(ParamKey key, ParamListener listener)
    {
        Param result = findParam(key);
        if (result == null)
        {
            // The listener goes on the stored Param, which addParam builds from this one.
            Param stored = addParam(new Param(key), false);
            // A wildcard key creates nothing, so in that case the listener goes on a Param that is
            // not in the table.
            result = (stored != null) ? stored : new Param(key);
        }
        // Registration holds only a weak reference, so the caller must keep the listener reachable
        // for as long as it should hear changes.
        result.addListener(listener);
        return result;
    }

    public void subscribeAll(String nameWithIndexTemplate, ParamListener listener)
    {
        Param single;
        int subscriptionCounter = 0;
        int newIndex = 0;
        // The probing works as in removeListenerFromAll: indexes 0 up to 254 at most, ending at
        // the first index with no parameter. A missing index 0 is logged.
        do
        {
            single = find(nameWithIndexTemplate, newIndex);
            if (single != null)
            {
                subscriptionCounter++;
                single.addListener(listener);
            }
            newIndex++;
        }
        while ((single != null) && ((newIndex & 0xFF) != 0xFF));
        if (subscriptionCounter == 0)
        {
            AppLog.errorWithThrowable("Nothing", "Registered", null);
        }
    }

    /**
     * The array is held by reference, with no copy on get or set, so changing its elements changes
     * the stored value without notification.
     */
    static class IntArrayValue extends ParamValue
    {
        int[] value;

        IntArrayValue(int[] value)
        {
            this.value = value;
        }

        @Override
        public int[] getIntArray()
        {
            return value;
        }

        @Override
        public int getInt()
        {
            // Scalar reads give 0. getDouble, through ParamValue, also ends here and gives 0.0.
            return 0;
        }

        @Override
        public Object getMaxObject()
        {
            return null;
        }

        @Override
        public Object getMinObject()
        {
            return null;
        }

        @Override
        public Object getValueObject()
        {
            return value;
        }

        @Override
        protected int setInt(int requestedValue)
        {
            // Scalar writes are ignored. Param.setInt sees 0 before and after and notifies nobody.
            return 0;
        }

        @Override
        protected void setIntArray(int[] value)
        {
            this.value = value;
        }
    }

    /**
     * Like IntArrayValue but for doubles: the array is held by reference, scalar reads give 0 and
     * scalar writes are ignored.
     */
    static class DoubleArrayValue extends ParamValue
    {
        double[] value;

        DoubleArrayValue(double[] value)
        {
            this.value = value;
        }

        @Override
        public double[] getDoubleArray()
        {
            return value;
        }

        @Override
        public double getDouble()
        {
            return 0;
        }

        @Override
        public Object getMaxObject()
        {
            return null;
        }

        @Override
        public Object getMinObject()
        {
            return null;
        }

        @Override
        public Object getValueObject()
        {
            return value;
        }

        @Override
        protected double setDouble(double requestedValue)
        {
            // Param.setDouble sees 0 before and after this call, so it notifies nobody.
            return 0;
        }

        @Override
        protected void setDoubleArray(double[] value)
        {
            this.value = value;
        }
    }

    /**
     * Overrides only the string accessors and the object getters. Its null bounds leave addParam
     * creating the string parameter with no range.
     */
    static class StringValue extends ParamValue
    {
        String value;

        StringValue(String value)
        {
            this.value = value;
        }

        @Override
        public Object getMaxObject()
        {
            return null;
        }

        @Override
        public Object getMinObject()
        {
            return null;
        }

        @Override
        public Object getValueObject()
        {
            return value;
        }

        @Override
        public String getString()
        {
            return value;
        }

        @Override
        protected void setString(String value)
        {
            this.value = value;
        }
    }

    static class DoubleValue extends ParamValue
    {
        private double min;

        private double max;

        private double value;

        DoubleValue(double value, double min, double max)
        {
            this.value = value;
            // The bounds widen to include the initial value. For example, value 5 with min 10 and
            // max 8 gives a range of 5..8.
            this.min = Math.min(value, min);
            this.max = Math.max(value, max);
            this.min = Math.min(this.min, this.max);
            this.max = Math.max(this.min, this.max);
        }

        @Override
        public double getDouble()
        {
            return value;
        }

        @Override
        public double getMaxDouble()
        {
            return max;
        }

        /**
         * Boxed as Double, which the casts in Param(ParamKey, Object, Object, Object) expect for a
         * double value.
         */
        @Override
        public Object getMaxObject()
        {
            return max;
        }

        @Override
        public double getMinDouble()
        {
            return min;
        }

        @Override
        public Object getMinObject()
        {
            return min;
        }

        @Override
        public Object getValueObject()
        {
            return value;
        }

        @Override
        protected double setDouble(double requestedValue)
        {
            // Each check is followed by a clamp, so the stored value stays within range. For
            // example, with range 0..1 a request of 1.5 stores and returns 1.0.
            AppLog.check(requestedValue >= min);
            requestedValue = Math.max(requestedValue, min);
            AppLog.check(requestedValue <= max);
            return value = Math.min(requestedValue, max);
        }
    }

    static class IntValue extends ParamValue
    {
        private int min;

        private int max;

        private int value;

        IntValue(int value, int min, int max)
        {
            this.value = value;
            this.min = Math.min(value, min);
            this.max = Math.max(value, max);
            this.min = Math.min(this.min, this.max);
            this.max = Math.max(this.min, this.max);
        }

        @Override
        public int getInt()
        {
            return value;
        }

        @Override
        public int getMaxInt()
        {
            return max;
        }

        @Override
        public Object getMaxObject()
        {
            // Boxed as Integer, which the same constructor's casts expect for an int value.
            return max;
        }

        @Override
        public int getMinInt()
        {
            return min;
        }

        @Override
        public Object getMinObject()
        {
            return min;
        }

        @Override
        public Object getValueObject()
        {
            return value;
        }

        @Override
        protected int setInt(int requestedValue)
        {
            AppLog.check(requestedValue >= min);
            requestedValue = Math.max(requestedValue, min);
            AppLog.check(requestedValue <= max);
            // For example, with range -10..10, setInt(-20) stores and returns -10, and setInt(7)
            // stores 7.
            return value = Math.min(requestedValue, max);
        }
    }

    /**
     * Base of all value types; numeric accessors fall back to the other
     * numeric type, the rest only log a warning.
     */
    public static abstract class ParamValue
    {
        public double[] getDoubleArray()
        {
            AppLog.warning(getClass().getName(), "getArrayDouble()");
            return null;
        }

        public int[] getIntArray()
        {
            AppLog.warning(getClass().getName(), "getArrayInt()");
            return null;
        }

        /**
         * getDouble and getInt call each other, as do the min, max and set pairs. IntValue and
         * DoubleValue each override one side of every pair, so for them a fallback ends after one
         * hop.
         */
        public double getDouble()
        {
            AppLog.info(getClass().getName(), "getDouble --> getInt");
            return getInt();
        }

        public int getInt()
        {
            AppLog.info(getClass().getName(), "getInt --> getDouble");
            // The cast truncates toward zero, so a DoubleValue of -2.7 reads as -2.
            return (int) getDouble();
        }

        public double getMaxDouble()
        {
            AppLog.info(getClass().getName(), "getMaxDouble --> getMaxInt");
            return getMaxInt();
        }

        public int getMaxInt()
        {
            AppLog.info(getClass().getName(), "getMaxInt --> getMaxDouble");
            return (int) getMaxDouble();
        }

        public double getMinDouble()
        {
            AppLog.info(getClass().getName(), "getMinDouble --> getMinInt");
            return getMinInt();
        }

        public int getMinInt()
        {
            AppLog.info(getClass().getName(), "getMinInt --> getMinDouble");
            return (int) getMinDouble();
        }

        public String getString()
        {
            AppLog.warning(getClass().getName(), "getString()");
            return "";
        }

        protected void setDoubleArray(double[] value)
        {
            AppLog.warning(getClass().getName(), "setArray( double )");
        }

        protected void setIntArray(int[] value)
        {
            AppLog.warning(getClass().getName(), "setArray( int )");
        }

        // The same values under the other names the callers use.
        public int asInt() { return getInt(); }
        public int intValue() { return getInt(); }
        public int getIntValue() { return getInt(); }
        /**
         * Narrowing keeps the low 8 bits, so 300 becomes 44 and 200 becomes -56.
         */
        public byte getByte() { return (byte) getInt(); }
        public double asDouble() { return getDouble(); }
        public double realValue() { return getDouble(); }
        public double getDoubleValue() { return getDouble(); }
        public double getValue() { return getDouble(); }
        public double getMin() { return getMinDouble(); }
        public double getMax() { return getMaxDouble(); }
        public int[] asIntArray() { return getIntArray(); }

        /**
         * The boxed value and bounds are what addParam uses to rebuild a Param. A null bound tells
         * that constructor to use the widest range.
         */
        public abstract Object getMaxObject();

        public abstract Object getMinObject();

        public abstract Object getValueObject();

        protected double setDouble(double requestedValue)
        {
            AppLog.info(getClass().getName(), "setDouble --> setInt");
            // The request is truncated before delegating, so setDouble(3.9) on an IntValue whose
            // range includes 3 stores 3 and returns 3.0.
            return setInt((int) requestedValue);
        }

        protected int setInt(int requestedValue)
        {
            AppLog.info(getClass().getName(), "setInt --> setDouble");
            // On a DoubleValue the int is stored as a double and the clamped result is truncated
            // back. With range 0..2.5, setInt(9) stores 2.5 and returns 2.
            return (int) setDouble(requestedValue);
        }

        protected void setString(String value)
        {
            AppLog.warning(getClass().getName(), "setString( int )");
        }
    }
}
