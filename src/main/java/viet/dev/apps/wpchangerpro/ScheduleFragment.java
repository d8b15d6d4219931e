/*
 * Edits the interval stored under live_wp_interval_time and lists the schedule entries. The seek
 * bar, the interval text and the type popup all use resolveSelectedType to turn progress into a
 * stored interval, then write preferences and post a debounced call to rescheduleNextChange. The
 * inner adapter shows a copy of activity.pendingRequests.schedules. Toggling a row's switch runs
 * updateSchedule, which writes the change on a background task and swaps the resulting copy into
 * the list. limitReached blocks adding while a reload is pending, and setItems clears it.
 */
package viet.dev.apps.wpchangerpro;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import viet.dev.apps.wpchangerpro.activities.MainActivity;

public class ScheduleFragment extends BaseFragment implements AlbumListener {
    /**
     * Cached result of resolveSelectedType. It stays null until it is resolved from preferences or
     * chosen in the type popup.
     */
    public PopupItem selectedType = null;
    public ScheduleAdapter adapter;
    public ScheduleBinding binding;
    /**
     * Set in onViewCreated when the activity needs a schedule reload, and cleared by setItems;
     * while true, onAddSchedule does nothing.
     */
    public boolean limitReached;
    public IntervalDialog seekDialog;
    public SelectPopup typePopup;

    /**
     * A non-null saved state is wrapped under EXTRA_SAVE_INSTANCE_STATE in the arguments; with
     * null, no arguments are set.
     */
    public static ScheduleFragment newInstance(Bundle savedInstanceState) {
        ScheduleFragment f = new ScheduleFragment();
        if (savedInstanceState != null) {
            Bundle args = new Bundle();
            args.putBundle("EXTRA_SAVE_INSTANCE_STATE", savedInstanceState);
            f.setArguments(args);
        }
        return f;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_schedule;
    }

    public int getOptionsMenuId() {
        return -1;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding = ScheduleBinding.bind(view);
        // The type fixes the seek bar range and the offset between progress and the displayed
        // value.
        PopupItem type = resolveSelectedType();
        binding.tvTimeType.setText(type.titleRes);
        binding.sbInterval.setMax(type.getMaxProgress());

        // A missing preference yields -1, which selects the type's default progress instead of
        // converting a stored interval.
        int interval = activity.getPrefInt("live_wp_interval_time", -1);
        int progress;
        if (interval == -1) {
            progress = type.getDefaultProgress();
        } else {
            progress = type.toProgress(interval);
        }
        binding.sbInterval.setProgress(progress);
        // The bar's minimum is not changed from zero, so the label adds the type's minimum. For
        // example, progress 4 with minimum 1 shows 5.
        binding.tvInterval.setText(String.valueOf(progress + type.getMinValue()));

        binding.sbInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override 
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label is recomputed on every change, including programmatic setProgress
                // calls, but the interval is saved only when the user releases the bar.
                binding.tvInterval.setText(String.valueOf(seekBar.getProgress() + resolveSelectedType().getMinValue()));
            }

            @Override 
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override 
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveIntervalTime();
            }
        });

        binding.tvInterval.setOnClickListener(this::onIntervalClicked);
        binding.tvTimeType.setOnClickListener(this::onTypeClicked);

        // The interval controls follow the stored enable flag, which defaults to true.
        boolean enabled = activity.getPrefBoolean("live_wp_enable_interval_time", true);
        binding.cbIntervalEnabled.setChecked(enabled);
        binding.sbInterval.setEnabled(enabled);
        binding.tvTimeType.setEnabled(enabled);
        binding.tvInterval.setEnabled(enabled);
        binding.cbIntervalEnabled.setOnCheckedChangeListener(this::onEnableChanged);

        binding.rvSchedules.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new ScheduleAdapter();
        binding.rvSchedules.setAdapter(adapter);
        // When a reload is pending, adding is blocked and the list stays empty until setItems is
        // called later.
        if (activity.needsScheduleReload()) {
            limitReached = true;
            activity.startLoading("Schedule");
        } else {
            adapter.setItems(activity.pendingRequests.schedules);
        }
        binding.btnAdd.setOnClickListener(this::onAddClicked);
    }

    /**
     * Looks up the preference id in PopupStyles.timeTypes once and caches the match. An unknown id
     * or a lookup failure falls back to the default type without caching it.
     */
    public final PopupItem resolveSelectedType() {
        try {
            if (selectedType == null) {
                int timeId = activity.getPrefInt("live_wp_type_time", PopupStyles.defaultTimeType.id);
                for (PopupItem it : PopupStyles.timeTypes) {
                    if (timeId == it.id) {
                        selectedType = it;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedType == null ? PopupStyles.defaultTimeType : selectedType;
    }

    @Override
    public String getSubtitle() {
        return null;
    }

    // Debounces applying the changed interval settings.
    public final void scheduleSave() {
        // Removing the pending callback first means changes made less than 100 ms apart collapse
        // into a single reschedule.
        handler.removeCallbacks(applyRunnable);
        handler.postDelayed(applyRunnable, 100);
    }

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment.
     */
    public Handler handler = new Handler();
    public Runnable applyRunnable = new Runnable() {
        @Override 
        public void run() {
            try {
                MainActivity mainActivity = activity;
                // A null activity ends the run without rescheduling.
                if (mainActivity == null) {
                    return;
                }
                mainActivity.rescheduleNextChange();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    };

    public final void saveIntervalTime() {
        try {
            PopupItem type = resolveSelectedType();
            int progress = binding.sbInterval.getProgress();
            // Progress is converted back to a stored interval through the current type before it
            // is persisted.
            int interval = type.toInterval(progress);
            activity.putPrefInt("live_wp_interval_time", interval);
            scheduleSave();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onAddClicked(View view) {
        onAddSchedule();
    }

    public final void onAddSchedule() {
        try {
            boolean needConfig = false;
            // Ignored while a schedule reload is pending.
            if (limitReached) {
                return;
            }
            // When entries already exist, the add goes through activity.runAction first, and a
            // true result stops it.
            if (adapter.getItemCount() > 0) {
                needConfig = activity.runAction(getString(R.string.msg_limit_schedule_only_premium), true, "AddSchedule");
            }
            if (needConfig) {
                return;
            }
            // Otherwise a fresh AlbumInfo built from the activity is passed to showSlideshow.
            activity.showSlideshow(new AlbumInfo(activity));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onEnableChanged(CompoundButton buttonView, boolean isChecked) {
        try {
            binding.sbInterval.setEnabled(isChecked);
            binding.tvTimeType.setEnabled(isChecked);
            binding.tvInterval.setEnabled(isChecked);
            activity.putPrefBoolean("live_wp_enable_interval_time", isChecked);
            scheduleSave();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void onTypeClicked(View view) {
        showTypePopup();
    }

    private void onIntervalClicked(View view) {
        try {
            PopupItem type = resolveSelectedType();
            int seekMin = type.getMinValue();
            // The dialog works in displayed values: the current value is progress plus minimum,
            // and the upper bound is max plus minimum.
            showIntervalPopup(binding.sbInterval.getProgress() + seekMin, activity.getString(type.titleRes), seekMin, binding.sbInterval.getMax() + seekMin, new IntervalDialog.IntervalListener() {
                @Override 
                public void onIntervalChanged(int interval) {
                    try {
                        // Maps the chosen value back to progress; for example, 10 with minimum 1
                        // becomes 9. If the progress is unchanged, the save is skipped.
                        int temp = interval - resolveSelectedType().getMinValue();
                        if (temp == binding.sbInterval.getProgress()) {
                            return;
                        }
                        binding.sbInterval.setProgress(temp);
                        saveIntervalTime();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void showIntervalPopup(int interval, String title, int seekMin, int seekMax, IntervalDialog.IntervalListener listener) {
        try {
            // The dialog is created lazily and reused on later calls.
            if (seekDialog == null) {
                seekDialog = new IntervalDialog(activity);
            }
            seekDialog.show(interval, title, seekMin, seekMax, listener);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public final void showTypePopup() {
        try {
            if (typePopup == null) {
                // The popup is built once and reused until onDestroyView releases it.
                typePopup = new SelectPopup(activity, PopupStyles.timeTypes, R.dimen.popup_type_time_w);
            }
            typePopup.show(binding.tvTimeType, resolveSelectedType().id, new SelectPopup.OnItemChosenListener() {
                @Override 
                public void onItemChosen(PopupItem type) {
                    try {
                        PopupItem currentType = resolveSelectedType();
                        if (currentType.id == type.id) {
                            return;
                        }
                        binding.tvTimeType.setText(type.titleRes);
                        // Switching type stores the new id and resets the interval to that type's
                        // default in a single putPrefs call.
                        activity.putPrefs(new IntPrefEntry("live_wp_type_time", type.id), new IntPrefEntry("live_wp_interval_time", type.getDefaultInterval()));
                        // selectedType is set before the bar changes, so the progress listener
                        // writes its label using the new type's minimum.
                        selectedType = type;
                        binding.sbInterval.setMax(type.getMaxProgress());
                        binding.sbInterval.setProgress(type.getDefaultProgress());
                        scheduleSave();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override 
    public Bundle saveInstanceState(boolean isExit) {
        return null;
    }

    @Override 
    public void onVisibleChanged(boolean ignore) {
    }

    @Override 
    public void restoreScroll() {
        try {
            // Fills only an existing, empty adapter; a list that already has rows is left as it
            // is.
            if (adapter == null || adapter.getItemCount() > 0) {
                return;
            }
            adapter.setItems(activity.pendingRequests.schedules);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override 
    public void onStateChanged(LoadState state) {
    }

    @Override 
    public void onDestroyView() {
        try {
            if (typePopup != null) {
                typePopup.dismiss();
                typePopup = null;
            }
            // The dialog is released only if it is currently showing; a hidden dialog stays
            // cached.
            if (seekDialog != null && seekDialog.isShowing()) {
                seekDialog.dismiss();
                seekDialog = null;
            }
            if (handler != null) {
                // Drops any pending applyRunnable so it cannot run after the view is destroyed.
                handler.removeCallbacksAndMessages(null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        super.onDestroyView();
    }

    @Override 
    public void onAddAlbumRequested() {
        try {
            if (adapter == null) {
                return;
            }
            adapter.setItems(activity.pendingRequests.schedules);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override 
    public void onScheduleRemoved(int scheduleId) {
        try {
            if (adapter != null) {
                // Removes the rows that target the removed album id.
                adapter.removeEntriesWithId(scheduleId);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override 
    public void onAlbumUpdated(Album2 item, int total, boolean isDialogOpening) {
    }

    /**
     * Holds its own copy of the schedule list. Callbacks read the holder's adapter position when
     * each event fires.
     */
    public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {
        public ArrayList<AlbumInfo> items;

        public class ScheduleViewHolder extends RecyclerView.ViewHolder {
            public ItemScheduleBinding binding;

            public ScheduleViewHolder(View v) {
                super(v);
                this.binding = ItemScheduleBinding.bind(v);
            }
        }

        @Override
        public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(activity).inflate(R.layout.item_list_schedule, parent, false);
            ScheduleViewHolder viewHolder = new ScheduleViewHolder(view);
            // Listeners are attached once per holder and look up the position on each event, so a
            // recycled holder acts on its current row.
            viewHolder.binding.layoutItem.setOnClickListener(v -> onItemClicked(viewHolder, v));
            viewHolder.binding.swEnable.setOnCheckedChangeListener((buttonView, isChecked) -> onItemChecked(viewHolder, buttonView, isChecked));
            return viewHolder;
        }

        private void onItemClicked(ScheduleViewHolder holder, View v) {
            try {
                AlbumInfo item = getItem(holder.getAdapterPosition());
                // A locked entry is opened only when activity.runWithoutKey returns false.
                if (item.isLocked() && activity.runWithoutKey(true, "ScheduleClick")) {
                    return;
                }
                activity.showSlideshow(item.copy());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override 
        public void onBindViewHolder(ScheduleViewHolder holder, int position) {
            try {
                AlbumInfo entry = getItem(position);
                // Shows hour and minute, each passed through FolderUtils.formatTwoDigits,
                // separated by a colon.
                holder.binding.tvTime.setText(FolderUtils.formatTwoDigits(entry.hour) + ":" + FolderUtils.formatTwoDigits(entry.minute));
                holder.binding.tvDescription.setText(entry.description);
                // Entries with a target show its name or URL; others show the lbl_action_next_wp
                // string.
                if (entry.hasTarget()) {
                    holder.binding.ivTarget.setVisibility(View.VISIBLE);
                    holder.binding.tvAction.setText(entry.albumNameOrUrl);
                } else {
                    holder.binding.ivTarget.setVisibility(View.GONE);
                    holder.binding.tvAction.setText(activity.getString(R.string.lbl_action_next_wp));
                }
                holder.binding.tvTime.setEnabled(entry.active);
                holder.binding.tvDescription.setEnabled(entry.active);
                holder.binding.ivTarget.setEnabled(entry.active);
                holder.binding.tvAction.setEnabled(entry.active);
                holder.binding.swEnable.setChecked(entry.active);
                // Only the last row shows the bottom spacer.
                holder.binding.viewBottomSpace.setVisibility(position == getItemCount() - 1 ? View.VISIBLE : View.GONE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override 
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }

        private void onItemChecked(ScheduleViewHolder holder, CompoundButton buttonView, boolean isChecked) {
            try {
                int position = holder.getAdapterPosition();
                AlbumInfo entry = getItem(position);
                // Events where the switch already matches entry.active, such as those raised by
                // setChecked during binding, are ignored.
                if (isChecked == entry.active) {
                    return;
                }
                // Turning on a locked entry is refused when runWithoutKey returns true.
                // notifyItemChanged rebinds the row, which sets the switch back to the entry's
                // value.
                if (isChecked && entry.isLocked() && activity.runWithoutKey(true, "ScheduleSwA")) {
                    notifyItemChanged(position);
                    return;
                }
                updateSchedule(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies the given list, so rows do not change when the source list changes. Null or empty
         * input gives an empty list and shows the empty label.
         */
        public void setItems(ArrayList<AlbumInfo> items) {
            try {
                if (items == null || items.isEmpty()) {
                    this.items = new ArrayList<>();
                } else {
                    this.items = new ArrayList<>(items);
                }
                notifyDataSetChanged();
                binding.tvEmpty.setVisibility(getItemCount() > 0 ? View.GONE : View.VISIBLE);
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // Runs even if the update above throws, so onAddSchedule is enabled again.
            limitReached = false;
        }

        public AlbumInfo getItem(int position) {
            return items.get(position);
        }

        public void removeEntriesWithId(int id) {
            try {
                int i = 0;
                // The index advances only when nothing was removed, because a removal shifts the
                // next item into slot i.
                while (i < items.size()) {
                    AlbumInfo item = items.get(i);
                    if (item.hasTarget() && item.albumId == id) {
                        items.remove(i);
                        notifyItemRemoved(i);
                    } else {
                        i++;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        public void replaceEntry(AlbumInfo entry, int position) {
            try {
                items.set(position, entry);
                notifyItemChanged(position);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows loading, toggles the entry at position on a background task, and swaps in the result
     * when the task completes.
     */
    public final void updateSchedule(int position) {
        try {
            showLoading(getString(R.string.msg_loading), false);
            executeTask(new BackgroundTask<AlbumInfo>() {
                @Override 
                public AlbumInfo doInBackground() {
                    try {
                        // Works on a copy, so the adapter's item stays unchanged until
                        // onPostExecute.
                        AlbumInfo entry = adapter.getItem(position).copy();
                        entry.active = !entry.active;
                        boolean enabled = false;
                        // The database receives active true only when the toggle turns the entry
                        // on and canActivate allows it; otherwise false is written.
                        if (entry.active) {
                            if (entry.canActivate()) {
                                enabled = true;
                            }
                        }
                        // Called before the static scheduleDao is used; its return value is not
                        // used.
                        DatabaseManager.getInstance(activity);
                        AlbumInfo stored = entry.copy();
                        stored.active = enabled;
                        long changes = DatabaseManager.scheduleDao.updateActive(activity, stored, false);
                        // When zero rows change, the method returns null and the list is left
                        // untouched.
                        if (changes > 0) {
                            activity.pendingRequests.onScheduleUpdated(entry, position, changes);
                            // The returned copy carries the toggled flag rather than the value in
                            // stored.
                            return entry;
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override 
                public void onPostExecute(AlbumInfo result) {
                    try {
                        if (result != null && adapter != null) {
                            adapter.replaceEntry(result, position);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    // Loading is hidden whether or not the update produced a result.
                    hideLoading();
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            // If scheduling the task itself fails, the loader is hidden here instead.
            hideLoading();
        }
    }
}
