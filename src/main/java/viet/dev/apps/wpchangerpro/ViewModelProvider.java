package viet.dev.apps.wpchangerpro;

public class ViewModelProvider {
    public interface Factory {
        <T extends ViewModel> T create(Class<T> modelClass);
    }
    
    public abstract static class KeyedFactory implements Factory {
        public abstract <T extends ViewModel> T createByKey(
                String key, Class<T> modelClass);

        @Override
        public <T extends ViewModel> T create(Class<T> modelClass) {
            // Keyed factories need the key; getByKey always calls createByKey for them instead.
            throw new UnsupportedOperationException("create(String, Class<?>) must be called on"
                    + " implementaions of KeyedFactory");
        }
    }
    
    public final Factory factory;
    public final ViewModelStore store;
    
    public ViewModelProvider(ViewModelStore store,
                             Factory factory) {
        this.factory = factory;
        this.store = store;
    }
    
    public <T extends ViewModel> T get(Class<T> modelClass) {
        String canonicalName = modelClass.getCanonicalName();
        // Local and anonymous classes have no canonical name, so no stable key.
        if (canonicalName == null) {
            throw new IllegalArgumentException("Local and anonymous classes can not be ViewModels");
        }
        // One instance per class per store; getByKey with another key keeps a separate one.
        return getByKey(DEFAULT_KEY + ":" + canonicalName, modelClass);
    }
    
    @SuppressWarnings({"WeakerAccess", "TypeParameterUnusedInFormals", "unchecked"})
    public <T extends ViewModel> T getByKey(String key, Class<T> modelClass) {
        ViewModel viewModel = store.get(key);
        // isInstance is false for null, so a missing entry or one of another type is replaced.
        if (modelClass.isInstance(viewModel)) {
            return (T) viewModel;
        }
        
        // Not cached (or wrong type): create a new instance and store it under the key.
        if (factory instanceof KeyedFactory) {
            viewModel = ((KeyedFactory) (factory)).createByKey(key, modelClass);
        } else {
            viewModel = factory.create(modelClass);
        }
        store.put(key, viewModel);
        return (T) viewModel;
    }
    
    /**
     * Prefix for every key built by get, joined to the class name by a colon.
     */
    private static final String DEFAULT_KEY =
            "androidx.lifecycle.ViewModelProvider.DefaultKey";
}
