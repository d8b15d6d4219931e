/*
 * Immutable value type that wraps a non-null name and is compared and hashed by that name alone.
 */
package viet.dev.apps.wpchangerpro;

public final class EncodingName {
    public final String name;

    public EncodingName(String name) {
        // Null is rejected here, so equals and hashCode can dereference name without checks.
        if (name == null) {
            throw new NullPointerException("name is null");
        }
        this.name = name;
    }

    public static EncodingName of(String name) {
        return new EncodingName(name);
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EncodingName)) return false;
        return name.equals(((EncodingName) o).name);
    }

    @Override
    public int hashCode() {
        // The constant is XORed with the name's hash, so equal names always give equal hashes.
        int h = 1000003;
        h ^= name.hashCode();
        return h;
    }

    @Override
    public String toString() {
        return "Encoding{"
                + "name=\"" + name + "\""
                + "}";
    }
}
