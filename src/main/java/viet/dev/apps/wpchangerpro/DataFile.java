package viet.dev.apps.wpchangerpro;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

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
        Intrinsics.checkNotNull(name, "name");
        this.name = name;
        this.pos = pos;
        this.size = size;
        this.time = time;
    }

    /**
     * Mask bit 4 forces size to 0 and bit 8 forces time to 0, whatever was passed. For example,
     * mask 12 zeroes both. marker is not read.
     */
    public DataFile(String name, int pos, long size, long time, int mask, DefaultConstructorMarker marker) {
        this(name, pos, (mask & 4) != 0 ? 0 : size, (mask & 8) != 0 ? 0 : time);
    }

    /**
     * Equality and hash use all four fields, and size and time are mutable. Changing either after
     * the object is put in a hash set or map key makes it unfindable there.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DataFile)) {
            return false;
        }
        DataFile dataFile = (DataFile) obj;
        if (!Intrinsics.areEqual(this.name, dataFile.name)) {
            return false;
        }
        if (this.pos != dataFile.pos) {
            return false;
        }
        return this.size == dataFile.size && this.time == dataFile.time;
    }

    @Override
    public int hashCode() {
        return (((((this.name.hashCode() * 31) + this.pos) * 31) + Long.hashCode(this.size)) * 31) + Long.hashCode(this.time);
    }

    @Override
    public String toString() {
        return "DataFile(name=" + this.name + ", pos=" + this.pos + ", size=" + this.size + ", time=" + this.time + ')';
    }
}
