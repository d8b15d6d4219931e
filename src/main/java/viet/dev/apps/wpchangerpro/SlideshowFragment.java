package viet.dev.apps.wpchangerpro;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Edits one schedule: its time, what it changes to (the next wallpaper or an album) and whether
 * it is on. Save writes it to the database, a new one (id 0) as a new row, and returns home.
 */
public class SlideshowFragment extends BaseFragment {
    private static final String EXTRA_SCHEDULE = "EXTRA_SCHEDULE";

    public AlbumInfo schedule;
    public NumberPicker hourPicker;
    public NumberPicker minutePicker;
    public Spinner targetSpinner;
    public CheckBox enabledBox;
    /**
     * The targets in the spinner's order: null for the next wallpaper, then MainActivity's albums
     * and one-folder albums.
     */
    public final ArrayList<Album2> targets = new ArrayList<>();

    public static SlideshowFragment newInstance(AlbumInfo info) {
        SlideshowFragment fragment = new SlideshowFragment();
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_SCHEDULE, info);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_slideshow;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        schedule = (AlbumInfo) getArguments().getSerializable(EXTRA_SCHEDULE);

        hourPicker = view.findViewById(R.id.npHour);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(FolderUtils::formatTwoDigits);
        hourPicker.setValue(schedule.hour);
        minutePicker = view.findViewById(R.id.npMinute);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setFormatter(FolderUtils::formatTwoDigits);
        minutePicker.setValue(schedule.minute);

        ArrayList<String> labels = new ArrayList<>();
        targets.clear();
        targets.add(null);
        labels.add(getString(R.string.lbl_action_next_wp));
        addTargets(activity.getPhotos(), labels);
        addTargets(activity.getSecondaryPhotos(), labels);
        int selected = 0;
        for (int i = 1; i < targets.size(); i++) {
            if (schedule.hasTarget() && targets.get(i).id == schedule.albumId) {
                selected = i;
            }
        }
        targetSpinner = view.findViewById(R.id.spTarget);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        targetSpinner.setAdapter(adapter);
        targetSpinner.setSelection(selected);

        enabledBox = view.findViewById(R.id.cbEnabled);
        enabledBox.setChecked(schedule.active);

        setClickListener(view.findViewById(R.id.btnSave), v -> saveSchedule());
        setClickListener(view.findViewById(R.id.btnCancel), v -> activity.restoreHomeFragment());
    }

    /**
     * albums is null until MainActivity has loaded it.
     */
    public final void addTargets(ArrayList<Album2> albums, ArrayList<String> labels) {
        if (albums == null) {
            return;
        }
        for (Album2 album : albums) {
            targets.add(album);
            labels.add(album.title);
        }
    }

    /**
     * Changing to an album is a premium feature (AlbumInfo.isLocked), so the premium gate may stop
     * the save. The row is written in the background; a failure keeps the screen open.
     */
    public final void saveSchedule() {
        try {
            schedule.hour = hourPicker.getValue();
            schedule.minute = minutePicker.getValue();
            Album2 target = targets.get(targetSpinner.getSelectedItemPosition());
            schedule.albumId = target != null ? (int) target.id : -1;
            schedule.albumNameOrUrl = target != null ? target.title : "";
            schedule.active = enabledBox.isChecked();
            if (schedule.isLocked() && activity.runWithoutKey(true, "ScheduleSave")) {
                return;
            }
            showLoading(getString(R.string.msg_loading), false);
            executeTask(new BackgroundTask<Long>() {
                @Override
                public Long doInBackground() {
                    try {
                        DatabaseManager.getInstance(activity);
                        // Both return a positive number on success: the new row id, or the
                        // number of rows changed.
                        if (schedule.id > 0) {
                            return DatabaseManager.scheduleDao.updateSchedule(activity, schedule);
                        }
                        return DatabaseManager.scheduleDao.insertSchedule(activity, schedule);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                    return -1L;
                }

                @Override
                public void onPostExecute(Long result) {
                    hideLoading();
                    try {
                        if (result != null && result > 0) {
                            activity.restoreHomeFragment();
                        } else {
                            showToast(R.string.msg_has_error);
                        }
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            hideLoading();
        }
    }
}
