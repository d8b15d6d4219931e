package viet.dev.apps.wpchangerpro;

public class NamedEntry extends NamedBase {
    public String label;

    /**
     * name is inherited from NamedBase and is set here.
     */
    public NamedEntry(String name, String label) {
        this.name = name;
        this.label = label;
    }
}
