/*
 * Maps int keys to values in two parallel arrays kept sorted by key and searched with
 * ArrayUtils.binarySearch. Removing a key marks its slot with the DELETED sentinel and sets
 * needsGc; gc later compacts the live entries, and the index-based reads run it first so indices
 * count only live entries. put appends directly when the key is larger than the last one,
 * otherwise insert shifts entries or reuses a DELETED slot at the insertion point.
 */
package viet.dev.apps.wpchangerpro;

public class IntSparseArray<E> implements Cloneable {
    /**
     * Marker put in values for removed keys; compared by identity, so no stored value can be
     * mistaken for it.
     */
    public static final Object DELETED = new Object();
    public int[] keys;
    /**
     * True once a slot holds DELETED and gc has not run since; get and getOrDefault skip such
     * slots without compacting.
     */
    public boolean needsGc = false;
    /**
     * Count of used slots, DELETED ones included until gc runs; slots from size to the array end
     * are spare.
     */
    public int size;
    public Object[] values;

    public IntSparseArray() {
        this(10);
    }

    public IntSparseArray(int size) {
        // A size of 0 shares the empty arrays; any other size is rounded by
        // ArrayUtils.idealArraySize.
        if (size == 0) {
            this.keys = ArrayUtils.EMPTY_INTS;
            this.values = ArrayUtils.EMPTY_OBJECTS;
            return;
        }
        size = ArrayUtils.idealArraySize(size);
        this.keys = new int[size];
        this.values = new Object[size];
    }

    public void put(int key, E value) {
        Object[] nvalues;
        int[] nkeys;
        int i = this.size;
        // A key larger than every used key is appended without a search; an equal or smaller key
        // goes through insert.
        if (i == 0 || key > this.keys[i - 1]) {
            // Compacting first may free room and avoid growing the arrays.
            if (this.needsGc && this.size >= this.keys.length) {
                gc();
            }
            int pos = this.size;
            if (pos >= this.keys.length) {
                int n = ArrayUtils.idealArraySize(pos + 1);
                nkeys = new int[n];
                nvalues = new Object[n];
                int[] iArr = this.keys;
                System.arraycopy(iArr, 0, nkeys, 0, iArr.length);
                Object[] objArr = this.values;
                System.arraycopy(objArr, 0, nvalues, 0, objArr.length);
                this.keys = nkeys;
                this.values = nvalues;
            }
            this.keys[pos] = key;
            this.values[pos] = value;
            this.size = pos + 1;
            return;
        }
        insert(key, value);
    }

    /**
     * Values are nulled so they can be collected; the keys stay, and size 0 hides them.
     */
    public void clear() {
        int n = this.size;
        Object[] values = this.values;
        for (int i = 0; i < n; i++) {
            values[i] = null;
        }
        this.size = 0;
        this.needsGc = false;
    }

    @Override
    public IntSparseArray<E> clone() {
        try {
            IntSparseArray<E> sl = (IntSparseArray) super.clone();
            sl.keys = (int[]) this.keys.clone();
            sl.values = (Object[]) this.values.clone();
            return sl;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Shifts each live entry down over DELETED slots, keeping key order. E.g. keys [1, 3, 5] with
     * 3 deleted become [1, 5] with size 2, and the vacated value slot is nulled.
     */
    public final void gc() {
        int n = this.size;
        int[] keys = this.keys;
        Object[] values = this.values;
        int nsize = 0;
        for (int i = 0; i < n; i++) {
            Object value = values[i];
            if (value != DELETED) {
                if (i != nsize) {
                    keys[nsize] = keys[i];
                    values[nsize] = value;
                    values[i] = null;
                }
                nsize++;
            }
        }
        this.needsGc = false;
        this.size = nsize;
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        // A hit on a DELETED slot counts as absent.
        if (i >= 0 && this.values[i] != DELETED) {
            return (E) this.values[i];
        }
        return valueIfKeyNotFound;
    }

    public int indexOfKey(int key) {
        if (this.needsGc) {
            gc();
        }
        // A negative result means the key is absent; insert reads its complement as the insertion
        // point.
        return ArrayUtils.binarySearch(this.keys, this.size, key);
    }

    public int indexOfValue(E value) {
        if (this.needsGc) {
            gc();
        }
        for (int i = 0; i < this.size; i++) {
            // Compares by identity, not equals, and returns the first match.
            if (this.values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (this.needsGc) {
            gc();
        }
        return this.keys[index];
    }

    public void insert(int key, E value) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        // An existing key, even one marked DELETED, is overwritten in place.
        if (i >= 0) {
            this.values[i] = value;
            return;
        }
        int i2 = ~i;
        // If the insertion slot holds DELETED, the key and value take it over without shifting, in
        // the last two lines.
        if (i2 >= this.size || this.values[i2] != DELETED) {
            if (this.needsGc && this.size >= this.keys.length) {
                gc();
                // gc moves entries, so the insertion point is searched again.
                i2 = ~ArrayUtils.binarySearch(this.keys, this.size, key);
            }
            if (this.size >= this.keys.length) {
                int n = ArrayUtils.idealArraySize(this.size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                int[] iArr = this.keys;
                System.arraycopy(iArr, 0, nkeys, 0, iArr.length);
                Object[] objArr = this.values;
                System.arraycopy(objArr, 0, nvalues, 0, objArr.length);
                this.keys = nkeys;
                this.values = nvalues;
            }
            // Shifts the tail right by one. E.g. keys [2, 8] with 5 inserted: i2 is 1, 8 moves to
            // index 2, 5 goes to index 1 and size becomes 3.
            if (this.size - i2 != 0) {
                int[] iArr2 = this.keys;
                System.arraycopy(iArr2, i2, iArr2, i2 + 1, this.size - i2);
                Object[] objArr2 = this.values;
                System.arraycopy(objArr2, i2, objArr2, i2 + 1, this.size - i2);
            }
            this.keys[i2] = key;
            this.values[i2] = value;
            this.size++;
            return;
        }
        this.keys[i2] = key;
        this.values[i2] = value;
    }

    public void delete(int key) {
        int i = ArrayUtils.binarySearch(this.keys, this.size, key);
        // An absent or already deleted key changes nothing.
        if (i >= 0) {
            if (this.values[i] != DELETED) {
                this.values[i] = DELETED;
                this.needsGc = true;
            }
        }
    }

    public int size() {
        if (this.needsGc) {
            gc();
        }
        return this.size;
    }

    public E valueAt(int index) {
        if (this.needsGc) {
            gc();
        }
        return (E) this.values[index];
    }

    public String toString() {
        // size() runs gc first, so only live entries are printed.
        if (size() <= 0) {
            return "{}";
        }
        StringBuilder buffer = new StringBuilder(this.size * 28);
        buffer.append('{');
        for (int i = 0; i < this.size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            buffer.append(keyAt(i));
            buffer.append('=');
            Object value = valueAt(i);
            // A value that is this map itself prints as a label, which avoids endless recursion.
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }
}
