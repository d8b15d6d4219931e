package viet.dev.apps.wpchangerpro;

public final class MainDispatcherHolder {
    /**
     * Read once at class load. It must stay above mainDispatcher, since static fields initialize
     * in textual order and createMainDispatcher reads it.
     */
    public static final boolean delayEnabled = SystemPropertyReader.readBoolean("kotlinx.coroutines.main.delay", false);
    /**
     * Built once; every getMainDispatcher call returns this same instance.
     */
    public static final MainCoroutineDispatcher mainDispatcher = createMainDispatcher();

    public static final MainCoroutineDispatcher getMainDispatcher() {
        return mainDispatcher;
    }

    /**
     * Uses the provided dispatcher only when enabled by the system property and when it is
     * present and of the expected type; otherwise falls back to the default dispatcher.
     */
    public static final MainCoroutineDispatcher createMainDispatcher() {
        if (!delayEnabled) {
            return DefaultDispatchers.defaultDispatcher;
        }
        MainDispatcherFactory factory = DispatcherProvider.getDispatcher();
        return !DispatcherChecks.isMissing(factory) && factory instanceof MainCoroutineDispatcher ? (MainCoroutineDispatcher) factory : DefaultDispatchers.defaultDispatcher;
    }
}
