package viet.dev.apps.wpchangerpro;

import android.graphics.drawable.Drawable;

/**
 * Every callback has an empty body, so subclasses override only the ones they use.
 */
@Deprecated
public abstract class NoOpTarget<Z> implements fn0<Z> {
    @Override
    public void a() {
    }

    @Override
    public void d(Drawable drawable) {
    }

    @Override
    public void e() {
    }

    @Override
    public void h(Drawable drawable) {
    }

    @Override
    public void k(Drawable drawable) {
    }

    @Override
    public void n() {
    }
}
