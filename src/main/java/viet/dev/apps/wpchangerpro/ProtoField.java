/*
 * Annotation that gives a field a numeric tag and an integer encoding, which defaults to DEFAULT.
 */
package viet.dev.apps.wpchangerpro;

public @interface ProtoField{

    int tag();

    IntEncoding intEncoding() default IntEncoding.DEFAULT;

    public enum IntEncoding {
        DEFAULT,

        SIGNED,

        FIXED,
    }
}
