/*
 * Immutable pairing of a name string with a value string, both public.
 */
package viet.dev.apps.wpchangerpro;

public class NameValuePair {
    public final String name;
    public final String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
