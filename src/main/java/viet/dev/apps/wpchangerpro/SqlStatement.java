/*
 * Records parameter bindings for one SQL string and replays them into another BindSink, pooling
 * instances so their arrays can be reused. obtain takes the smallest pooled statement with enough
 * capacity or makes a new one. The caller binds values by index from 1, bindTo replays them, and
 * release puts the statement back. The static pool is shared, and obtain and release guard it by
 * synchronizing on it.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SqlStatement implements Statement, BindSink {

    /**
     * Keyed by capacity, so it holds at most one statement per capacity; releasing a second one of
     * the same capacity replaces the first.
     */
    public static final TreeMap<Integer, SqlStatement> pool =
            new TreeMap<Integer, SqlStatement>();

    public final int capacity;

    // bind type per index: 1 null, 2 long, 3 double, 4 string, 5 blob
    public final int[] bindTypes;

    /**
     * Each array has capacity + 1 slots, so the bind indexes 1 to capacity index them directly and
     * slot 0 is never used.
     */
    public final long[] longValues;
    public final double[] doubleValues;
    public final String[] stringValues;
    public final byte[][] blobValues;

    public volatile String sql;
    public int bindCount;

    public SqlStatement(int capacity) {
        this.capacity = capacity;
        bindTypes = new int[capacity + 1];
        longValues = new long[capacity + 1];
        doubleValues = new double[capacity + 1];
        stringValues = new String[capacity + 1];
        blobValues = new byte[capacity + 1][];
    }

    public static SqlStatement obtain(String sql, int bindCount) {
        synchronized (pool) {
            // Takes the smallest capacity that is at least bindCount. Example: with capacities 2
            // and 8 pooled, a request for 5 takes the 8; a request for 9 finds no entry and builds
            // a new statement.
            Map.Entry<Integer, SqlStatement> entry = pool.ceilingEntry(bindCount);
            if (entry != null) {
                pool.remove(entry.getKey());
                SqlStatement statement = entry.getValue();
                // init does not clear earlier bindings, so an index that is not bound again is
                // replayed with its old type and value.
                statement.init(sql, bindCount);
                return statement;
            }
        }
        SqlStatement statement = new SqlStatement(bindCount);
        statement.init(sql, bindCount);
        return statement;
    }

    /**
     * Above 15 entries it drops the largest capacities until 10 remain, e.g. 17 entries lose 7. It
     * takes no lock itself; release calls it while holding the pool lock.
     */
    public static void trimPool() {
        if (pool.size() > 15) {
            int removeCount = pool.size() - 10;
            Iterator<Integer> removeKeys = pool.descendingKeySet().iterator();
            for (int i = 0; i < removeCount; i++) {
                removeKeys.next();
                removeKeys.remove();
            }
        }
    }

    @Override
    public String getSql() {
        return sql;
    }

    public void init(String sql, int bindCount) {
        this.sql = sql;
        this.bindCount = bindCount;
    }

    @Override
    public void bindNull(int index) {
        bindTypes[index] = 1;
    }

    @Override
    public void bindTo(BindSink sink) {
        // Only indexes 1 to bindCount are replayed. A type of 0, never bound, matches no case and
        // is skipped.
        for (int index = 1; index <= bindCount; index++) {
            switch (bindTypes[index]) {
                case 1:
                    sink.bindNull(index);
                    break;
                case 2:
                    sink.bindLong(index, longValues[index]);
                    break;
                case 3:
                    sink.bindDouble(index, doubleValues[index]);
                    break;
                case 4:
                    sink.bindString(index, stringValues[index]);
                    break;
                case 5:
                    sink.bindBlob(index, blobValues[index]);
                    break;
            }
        }
    }

    @Override
    public void bindLong(int index, long value) {
        bindTypes[index] = 2;
        longValues[index] = value;
    }

    @Override
    public void bindDouble(int index, double value) {
        bindTypes[index] = 3;
        doubleValues[index] = value;
    }

    @Override
    public void bindString(int index, String value) {
        bindTypes[index] = 4;
        stringValues[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = 5;
        blobValues[index] = value;
    }

    /**
     * Pooled under its capacity, not under the bindCount of its last use.
     */
    public void release() {
        synchronized (pool) {
            pool.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void close() {
    }
}
