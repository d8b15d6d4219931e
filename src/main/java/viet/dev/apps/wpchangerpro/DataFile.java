/*
 * Holds one file's name, position, size and time. Name and position are fixed at construction,
 * while size and time can be changed through setters. Two instances are equal only when all four
 * values match.
 */
package viet.dev.apps.wpchangerpro;

import java.util.Objects;

public final class DataFile {
    public long size;
    public final String name;
    public long time;
    public final int pos;

    public final String getName() {
        return this.name;
    }

    public final int getPos() {
        return this.pos;
    }

    public final long getSize() {
        return this.size;
    }

    public final long getTime() {
        return this.time;
    }

    public final void setSize(long size) {
        this.size = size;
    }

    public final void setTime(long time) {
        this.time = time;
    }

    public DataFile(String name, int pos, long size, long time) {
        this.name = name;
        this.pos = pos;
        this.size = size;
        this.time = time;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataFile)) {
            return false;
        }
        DataFile dataFile = (DataFile) obj;
        if (!Objects.equals(this.name, dataFile.name)) {
            return false;
        }
        if (this.pos != dataFile.pos) {
            return false;
        }
        // size and time take part in equals and hashCode, so changing them through the setters
        // changes equality and the hash. An instance already stored in a hashed collection can
        // then no longer be found by an equal key.
        return this.size == dataFile.size && this.time == dataFile.time;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields as equals with the multiplier 31, so equal objects get
        // equal hashes. It calls name.hashCode() directly and therefore needs a non-null name.
        return (((((this.name.hashCode() * 31) + this.pos) * 31) + Long.hashCode(this.size)) * 31) + Long.hashCode(this.time);
    }

    @Override
    public String toString() {
        return "DataFile(name=" + this.name + ", pos=" + this.pos + ", size=" + this.size + ", time=" + this.time + ')';
    }
}
