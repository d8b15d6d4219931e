package viet.dev.apps.wpchangerpro;

import java.util.Random;

public final class RandomProvider extends RandomBase {
    public final RandomStorage storage = new RandomStorage();

    @Override
    public Random getRandom() {
        // RandomStorage gives each thread its own Random. The null check guards the cast.
        Object it = storage.get();
        Checks.checkNotNullValue(it, "implStorage.get()");
        return (Random) it;
    }
}
