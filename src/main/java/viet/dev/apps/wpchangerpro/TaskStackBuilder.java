/*
 * Builds an ordered list of intents that describes a back stack and launches them as a new task.
 * addParentStack resolves declared parent activities with the farthest ancestor first, and
 * addNextIntent appends. startActivities then starts the whole list from the source context. At
 * least one intent must be added before startActivities, or it throws IllegalStateException.
 */
package viet.dev.apps.wpchangerpro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Iterator;

public final class TaskStackBuilder implements Iterable<Intent> {
    public final ArrayList<Intent> intents = new ArrayList<>();
    public final Context sourceContext;

    public TaskStackBuilder(Context context) {
        this.sourceContext = context;
    }

    public static TaskStackBuilder create(Context context) {
        return new TaskStackBuilder(context);
    }

    public TaskStackBuilder addNextIntent(Intent nextIntent) {
        intents.add(nextIntent);
        return this;
    }

    public TaskStackBuilder addParentStack(Activity sourceActivity) {
        Intent parent = null;
        // A parent returned by the activity itself takes precedence over NavUtils.
        if (sourceActivity instanceof SupportParentable) {
            parent = ((SupportParentable) sourceActivity).getSupportParentActivityIntent();
        }
        
        // Falls back to NavUtils when the activity supplies no parent.
        if (parent == null) {
            parent = NavUtils.getParentActivityIntent(sourceActivity);
        }
        
        if (parent != null) {
            ComponentName target = parent.getComponent();
            // An implicit parent intent is resolved to a component, so its own ancestors can be
            // looked up.
            if (target == null) {
                target = parent.resolveActivity(sourceContext.getPackageManager());
            }
            // Ancestors are inserted first, and the direct parent is appended after them.
            addParentStack(target);
            addNextIntent(parent);
        }
        return this;
    }

    public TaskStackBuilder addParentStack(ComponentName sourceActivityName) {
        // Each ancestor is inserted at this same index, which pushes nearer ones to the right. For
        // C with parent B and grandparent A, B goes in first and A lands before it, giving A, B.
        int insertAt = intents.size();
        try {
            Context ctx = sourceContext;
            while (true) {
                Intent parent = NavUtils.getParentActivityIntent(ctx, sourceActivityName);
                // The walk stops at the first activity that has no declared parent.
                if (parent == null) return this;
                intents.add(insertAt, parent);
                ctx = sourceContext;
                sourceActivityName = parent.getComponent();
            }
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown component is rethrown as an unchecked exception.
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    @Deprecated
    public Iterator<Intent> iterator() {
        return intents.iterator();
    }

    public void startActivities() {
        startActivities(null);
    }

    public void startActivities(Bundle opts) {
        if (intents.isEmpty()) {
            throw new IllegalStateException("No intents added to TaskStackBuilder; cannot startActivities");
        }

        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        // Only a copy of the first intent gets the new-task flags, so the stored intent is
        // unchanged and the rest of the list joins that task.
        intentArray[0] = new Intent(intentArray[0])
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        // If the multi-start reports failure, only the last intent is started, on its own in a new
        // task.
        if (!ContextCompat.startActivities(
                sourceContext,
                intentArray,
                opts)) {
            Intent lastIntent = new Intent(intentArray[intentArray.length - 1]);
            lastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sourceContext.startActivity(lastIntent);
        }
    }

    public interface SupportParentable {
        Intent getSupportParentActivityIntent();
    }
}
