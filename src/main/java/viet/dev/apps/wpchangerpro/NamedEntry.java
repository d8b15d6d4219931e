package viet.dev.apps.wpchangerpro;

public class NamedEntry extends NamedBase {
    public String label;

    /**
     * The key is inherited from NamedBase and is set here.
     */
    public NamedEntry(String name, String label) {
        this.key = name;
        this.label = label;
    }
}
