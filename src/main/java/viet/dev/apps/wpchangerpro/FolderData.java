/*
 * Pairs a folder's path and modification time with its file list and a numeric sort code, and
 * reorders that list in place to match the code. setTypeSort calls sort only when the code
 * changes, and sort picks one of seven DataFile comparators by code.
 */
package viet.dev.apps.wpchangerpro;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

public final class FolderData {
    public final String path;
    public final long lastModified;
    /**
     * Read by sort: 0 orders by position, 1 and 2 by name, 3 and 4 by size, 5 and 6 by time; odd
     * codes ascend and even nonzero codes descend.
     */
    public int typeSort;
    /**
     * Held by reference, so sorting also reorders the caller's list.
     */
    public final ArrayList<DataFile> listFile;

    public FolderData(String path, long lastModified, int typeSort, ArrayList<DataFile> listFile) {
        this.path = path;
        this.lastModified = lastModified;
        this.typeSort = typeSort;
        this.listFile = listFile;
    }

    public final ArrayList<DataFile> getListFile() {
        return this.listFile;
    }

    public final String getPath() {
        return this.path;
    }

    public final int getTypeSort() {
        return this.typeSort;
    }

    /**
     * Changes the sort type and re-sorts the files; returns whether the type changed.
     */
    public final boolean setTypeSort(int n) {
        // Example: at code 1, setTypeSort(4) sorts by size descending and returns true, and
        // repeating it returns false without sorting.
        if (this.typeSort != n) {
            this.typeSort = n;
            this.sort();
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object instanceof FolderData) {
            FolderData other = (FolderData) object;
            if (!Objects.equals(this.path, other.path)) {
                return false;
            }
            if (this.lastModified != other.lastModified) {
                return false;
            }
            if (this.typeSort != other.typeSort) {
                return false;
            }
            // List equality is ordered, so the same files in another order compare unequal.
            if (!Objects.equals(this.listFile, other.listFile)) return false;
            return true;
        }
        return false;
    }

    /**
     * Collections.sort is stable, so files that the chosen comparator ties keep their prior
     * relative order.
     */
    public final void sort() {
        if (this.listFile.isEmpty()) return;
        switch (this.typeSort) {
            // Codes outside 0 to 6 leave the order unchanged.
            default: {
                return;
            }
            case 6: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new TimeDescComparator());
                return;
            }
            case 5: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new TimeAscComparator());
                return;
            }
            case 4: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new SizeDescComparator());
                return;
            }
            case 3: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new SizeAscComparator());
                return;
            }
            case 2: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new NameDescComparator());
                return;
            }
            case 1: {
                if (this.listFile.size() <= 1) return;
                Collections.sort(this.listFile, new NameAscComparator());
                return;
            }
            // Code 0 falls through to the position sort below.
            case 0:
        }
        if (this.listFile.size() <= 1) return;
        Collections.sort(this.listFile, new PosAscComparator());
    }

    /**
     * The hash depends on typeSort and the list contents, so resorting an instance stored as a
     * hash key changes its hash.
     */
    @Override
    public int hashCode() {
        return ((this.path.hashCode() * 31 + Long.hashCode(this.lastModified)) * 31 + this.typeSort) * 31 + this.listFile.hashCode();
    }

    @Override
    public String toString() {
        return "DataOneFolder(path=" + this.path + ", lastModified=" + this.lastModified + ", typeSort=" + this.typeSort + ", listFile=" + this.listFile + ')';
    }

    public final long getLastModified() {
        return this.lastModified;
    }
}
