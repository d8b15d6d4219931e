package viet.dev.apps.wpchangerpro;

public class ThrowableSuppressionStrategy extends ThrowableStrategy {
    @Override
    public void addSuppressed(Throwable cause, Throwable exception) {
        Checks.checkParameterNotNull(cause, "cause");
        Checks.checkParameterNotNull(exception, "exception");
        // Throwable.addSuppressed is only present from API 19.
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.addSuppressed(cause, exception);
        }
    }

    /**
     * Unknown SDK (null) counts as at least any version, so off Android the direct addSuppressed
     * call is always used.
     */
    public final boolean isSdkAtLeast(int sdkVersion) {
        Integer sdkInt = SdkVersion.SDK_INT;
        return sdkInt == null || sdkInt.intValue() >= sdkVersion;
    }

    public static final class SdkVersion {
        public static final SdkVersion INSTANCE = new SdkVersion();
        public static final Integer SDK_INT;

        static {
            Integer value;
            Integer sdkInt;
            try {
                Class<?> buildClass = Class.forName("android.os.Build$VERSION");
                java.lang.reflect.Field field = buildClass.getField("SDK_INT");
                Object fieldValue = field.get(null);
                sdkInt = fieldValue instanceof Integer ? (Integer) fieldValue : null;
            } catch (Throwable ignored) {
                sdkInt = null;
            }
            // Non-positive, non-Integer or unreadable values all become null, meaning unknown.
            if (sdkInt != null && sdkInt.intValue() > 0) {
                value = sdkInt;
            } else {
                value = null;
            }
            SDK_INT = value;
        }
    }
}
