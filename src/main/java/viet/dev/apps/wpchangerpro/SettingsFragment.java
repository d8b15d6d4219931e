/*
 * Drives a settings screen: setupViews and setupSettings read stored preferences into the bound
 * controls, then attach listeners so each change is written back through the host activity and
 * announced on the default EventBus. Dim amount, scale mode and fit mode changes are debounced
 * through one Handler, whose 100 ms delayed tasks are cancelled and reposted on each change. Tap
 * actions are cached in two fields that are loaded lazily from preferences. updateCwOptions keeps
 * the three change-when options mutually exclusive. Dialogs are created on first use and then
 * reused.
 */
package viet.dev.apps.wpchangerpro;

import org.greenrobot.eventbus.EventBus;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import viet.dev.apps.wpchangerpro.activities.PrivacyPolicyActivity;

/**
 * Settings screen. Each control writes its preference and posts an event through the event bus so other
 * components react.
 */
public class SettingsFragment extends BaseFragment implements SimpleCallback {

    /**
     * Bound to the looper of the thread that constructs the fragment; every delayed task below is
     * posted here, and all of them are cleared in onDestroyView.
     */
    public Handler handler = new Handler();
    public FragmentSettingsBinding binding;
    /**
     * -1 means not yet loaded; loadTapActions fills both fields from preferences once, and after
     * that the cached values are returned without re-reading.
     */
    public int doubleTapAction = -1;
    public int tripleTapAction = -1;
    public IntervalDialog numberDialog;
    public TapActionDialog tapDialog;
    /**
     * Runs 100 ms after the last dim change and reads the seek bar rather than a captured value,
     * so only the latest progress is stored.
     */
    public Runnable dimSaveTask = new Runnable() {
        @Override
        public void run() {
            if (activity == null) return;

            activity.putPrefInt("live_wp_dim_amount", binding.sbDimAmount.getProgress());
            EventBus.getDefault().post(new DimAmountChangedEvent());
        }
    };

    public static SettingsFragment newInstance() { return new SettingsFragment();
    }

    public int getTitleResId() { return -1; }

    @Override
    public int getLayoutResId() { return R.layout.fragment_settings; }

    public String getToolbarTitle() { return null; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // binding must be assigned before setupViews, which dereferences it throughout.
        super.onViewCreated(view, savedInstanceState); binding = FragmentSettingsBinding.bind(view); setupViews();
    }

    private void onPremiumClick(View v) { showPremiumScreen(); }

    private void onTapSettingsClick(View v) { showTapDialog(); }

    private void onBackHomeToggled(View v) {
        try {
            if (activity == null) return;

            // The button's selected state mirrors the stored flag, so the new value is its
            // inverse; for example, tapping a selected button turns the option off.
            boolean enable = !v.isSelected();
            // Only turning the option on goes through runWithoutKey; when that returns true,
            // nothing is saved and the button keeps its state.
            if (enable && activity.runWithoutKey(true, "EnableCWBackHome")) return;

            // Passing false for the other two keeps the three change-when options mutually
            // exclusive; turning this one off clears all three.
            updateCwOptions(enable, false, false);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void setupViews() {
        binding.layoutPremium.setOnClickListener(this::onPremiumClick);
        refreshPremiumText();

        binding.tvVersion.setText("1.7");

        // The label is set once here; after that, onProgressChanged keeps it in step with the seek
        // bar.
        binding.sbDimAmount.setProgress(activity.getPrefInt("live_wp_dim_amount", 0));
        binding.tvDimAmount.setText(binding.sbDimAmount.getProgress() + "");
        setupSettings(); binding.layoutDimAmount.setOnClickListener(this::onDimClick);
    }

    public final void loadTapActions() {
        // Returns early only when both fields are loaded; the defaults of 0 mean a missing
        // preference becomes action 0, which shows the none label.
        if (doubleTapAction != -1 && tripleTapAction != -1) return;
        try {
            this.doubleTapAction = activity.getPrefInt(
                    "live_wp_act_double_tap",
                    0
            );
            this.tripleTapAction = activity.getPrefInt(
                    "live_wp_act_triple_tap",
                    0
            );

        } catch (Throwable e) { e.printStackTrace(); }
    }

    private void onRandomToggled(CompoundButton buttonView, boolean isChecked) {
        try {
            if (activity == null) return;
            activity.putPrefBoolean("live_wp_enable_random", isChecked);

        } catch (Throwable e) { e.printStackTrace(); }
    }

    private void onHelpClick(View v) { openHelp(); }

    private void onShareClick(View v) { shareApp(); }

    private void onPrivacyClick(View v) { openPrivacyPolicy(); }

    private void onDimClick(View v) {
        try {
            showDimDialog(
                    binding.sbDimAmount.getProgress(), activity.getString(R.string.settings_dim_amount_title),
                    0, 100,
                    progress -> onDimChanged(progress)
            );
        } catch (Throwable e) { e.printStackTrace(); }
    }

    private void onDimChanged(int progress) {
        try {
            // Skipping an unchanged value avoids a needless save and event when the dialog is
            // confirmed without moving.
            if (progress == binding.sbDimAmount.getProgress()) return;
            // setProgress also fires onProgressChanged, which updates the text label, before the
            // debounced save is queued.
            binding.sbDimAmount.setProgress(progress); scheduleDimSave();
        } catch (Throwable e) { e.printStackTrace(); }
    }

    private void onScaleModeChanged(RadioGroup group, int checkedId) {
        if (activity == null) return;
        // Any checked id other than the fixed radio button stores false, meaning scroll mode.
        boolean value = (checkedId == R.id.rdScaleSizeFixed);
        activity.putPrefBoolean("live_wp_is_size_fixed", value);

        // Also updates the in-memory helper, which setupSettings reads the initial mode from, so
        // the stored preference and the helper agree.
        PreferenceHelper.getInstance().setSizeFixed(value);
        // Cancelling the pending task first means a burst of changes within 100 ms posts a single
        // ScreenStateEvent.
        handler.removeCallbacks(scaleTask);
        handler.postDelayed(scaleTask, 100L);

    }

    public Runnable scaleTask = () -> scheduleSizeUpdate();

    public Runnable typeTask = () -> scheduleTypeUpdate();

    public static void scheduleSizeUpdate() {
        ScreenStateEvent event = new ScreenStateEvent();
        EventBus.getDefault().post(event);
    }

    public static void scheduleTypeUpdate() {
        FitTypeChangedEvent event = new FitTypeChangedEvent();
        EventBus.getDefault().post(event);
    }

    private void onFitModeChanged(RadioGroup group, int checkedId) {
        if (activity == null) return;
        // Any other id, which is the fill button, stores false.
        boolean value = (checkedId == R.id.rdTypeFit);
        activity.putPrefBoolean("live_wp_is_type_fit", value);
        handler.removeCallbacks(typeTask);
        handler.postDelayed(typeTask, 100L);
    }

    private void onBgFitToggled(CompoundButton button, boolean isChecked) {
        try {
            if (activity == null) return;

            boolean needBlur = isChecked;
            // If runWithoutKey returns true, the switch is unchecked again; that re-enters this
            // listener with false, which stores 0 and posts the event.
            if (needBlur && activity.runWithoutKey(true, "BlurBgFit")) {
                binding.swBlurBgFit.setChecked(false);
                return;
            }

            // Stored as an int, 1 for blur and 0 otherwise; setupSettings treats only 1 as
            // checked.
            activity.putPrefInt("live_wp_bg_type_fit", needBlur ? 1 : 0);
            EventBus.getDefault().post(new BackgroundFitChangedEvent());
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final String formatTapMessage(int action, boolean isDoubleTap) {
        return getString(
                isDoubleTap ? R.string.msg_current_act_double_tap : R.string.msg_current_act_triple_tap,
                getTapActionLabel(action)
        );
    }

    public final int getDoubleTapValue() { loadTapActions(); return doubleTapAction; }

    public final int getTripleTapValue() { loadTapActions(); return tripleTapAction; }

    /**
     * Maps stored action codes to labels: 1 next wallpaper, 2 previous wallpaper, 3 next album, 4
     * previous album; any other value, such as 0, shows the none label.
     */
    public final String getTapActionLabel(int action) {
        int resId;
        switch (action) {
            case 4: resId = R.string.act_tap_previous_album; break;
            case 3: resId = R.string.act_tap_next_album; break;
            case 2: resId = R.string.act_tap_previous_wp; break;
            case 1: resId = R.string.act_tap_next_wp; break;
            default: resId = R.string.act_tap_none; break;
        }

        return getString(resId);
    }

    public final void openHelp() {
        try {
            activity.openAppRating();
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void openPrivacyPolicy() {
        try {
            Intent intent = new Intent(activity, PrivacyPolicyActivity.class); startActivity(intent);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void shareApp() {
        try { Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");

            final String message = getString(
                    R.string.msg_sharing, getString(R.string.app_name),
                    "https://play.google.com/store/apps/details?id=" + activity.getPackageName());

            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void onScreenOffToggled(View v) {
        try {
            if (activity == null) return;

            boolean enable = !v.isSelected();
            if (enable && activity.runWithoutKey(true, "EnableCWScreenOff")) return;

            // Follows the same exclusive pattern as onBackHomeToggled, with this flag in the
            // screen-off slot.
            updateCwOptions(false, enable, false);
        } catch (Exception e) { e.printStackTrace(); }
    }

    private void onUnlockToggled(View v) {
        try {
            if (activity == null) return;

            boolean enable = !v.isSelected();
            if (enable && activity.runWithoutKey(true, "EnableCWUnlock")) return;

            // Follows the same exclusive pattern, with this flag in the unlock slot.
            updateCwOptions(false, false, enable);
        } catch (Exception e) { e.printStackTrace(); }
    }

    public final void setupSettings() {
        binding.btnHelp.setOnClickListener(this::onHelpClick);
        binding.btnShare.setOnClickListener(this::onShareClick);
        binding.btnPrivacyPolicy.setOnClickListener(this::onPrivacyClick);
        // While dragging, only the label changes; the preference is saved once tracking stops,
        // through the same debounced task the dim dialog uses.
        binding.sbDimAmount.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { binding.tvDimAmount.setText(seekBar.getProgress() + ""); }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { scheduleDimSave(); }
        });

        // Each change-when button's selected state is restored from its flag before its click
        // handler is attached.
        boolean enableCWBackHome = activity.getPrefBoolean("live_wp_enable_change_when_back_home");
        binding.btnChangeWhenBackHome.setSelected(enableCWBackHome); setClickListener(binding.btnChangeWhenBackHome, this::onBackHomeToggled);

        boolean enableCWScreenOff = activity.getPrefBoolean("live_wp_enable_change_when_screen_off");
        binding.btnChangeWhenScreenOff.setSelected(enableCWScreenOff); setClickListener(binding.btnChangeWhenScreenOff, this::onScreenOffToggled);

        boolean enableCWUnlock = activity.getPrefBoolean("live_wp_enable_change_when_unlock");
        binding.btnChangeWhenUnlock.setSelected(enableCWUnlock); setClickListener(binding.btnChangeWhenUnlock, this::onUnlockToggled);

        boolean enableRandomMode = activity.getPrefBoolean("live_wp_enable_random");
        // The state is set before the listener is attached, so restoring it does not write the
        // preference back or post events; the radio groups and blur switch below follow the same
        // order.
        binding.swRandom.setChecked(enableRandomMode); binding.swRandom.setOnCheckedChangeListener(this::onRandomToggled);

        boolean isSizeFixed = PreferenceHelper.getInstance().isSizeFixed();
        try {
            // The labels include the screen size; a failure here leaves the default labels and
            // does not stop the rest of setup.
            Point res = PreferenceHelper.getInstance().getScreenSize(activity);
            binding.rdScaleSizeFixed.setText(getString(R.string.wp_scale_size_fixed, res.x, res.y));
            binding.rdScaleSizeScroll.setText(getString(R.string.wp_scale_size_scroll, res.y, res.y));
        } catch (Throwable e) { e.printStackTrace(); }

        // Scroll is checked whenever the helper reports that the size is not fixed.
        CompoundButton scaleBtn = isSizeFixed ? binding.rdScaleSizeFixed : binding.rdScaleSizeScroll; scaleBtn.setChecked(true);

        binding.rgScaleSize.setOnCheckedChangeListener((a, b) -> onScaleModeChanged(a, b));

        boolean isTypeFit = activity.getPrefBoolean("live_wp_is_type_fit");
        CompoundButton fitBtn = isTypeFit ? binding.rdTypeFit : binding.rdTypeFill; fitBtn.setChecked(true);
        binding.rgType.setOnCheckedChangeListener((a, b) -> onFitModeChanged(a, b));

        int type = activity.getPrefInt("live_wp_bg_type_fit");
        binding.swBlurBgFit.setChecked(type == 1);

        binding.swBlurBgFit.setOnCheckedChangeListener((a, b) -> onBgFitToggled(a, b));
        // refreshTapLabels goes through the getters, which trigger the lazy load of both tap
        // actions.
        binding.btnTapSettings.setOnClickListener(this::onTapSettingsClick); refreshTapLabels();
    }

    public final void scheduleDimSave() {
        try {
            // Removing and then reposting restarts the 100 ms delay, so the save happens only
            // after changes pause.
            handler.removeCallbacks(dimSaveTask); handler.postDelayed(dimSaveTask, 100L);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    public final void refreshTapLabels() {
        try {
            binding.tvDoubleTapAction.setText(formatTapMessage(getDoubleTapValue(), true));
            binding.tvTripleTapAction.setText(formatTapMessage(getTripleTapValue(), false));
        } catch (Throwable e) { e.printStackTrace(); }
    }

    public final void showTapDialog() {
        try {
            // Created once with its listener and reused on later opens.
            if (tapDialog == null) {
                tapDialog = new TapActionDialog(activity, new TapActionDialog.Listener() {
                    @Override
                    public void onActionsSelected(int doubleTap, int tripleTap) {
                        try {
                            // Confirming the current pair does nothing: no check is run, nothing
                            // is stored and no event is posted.
                            if (doubleTap == getDoubleTapValue() && tripleTap == getTripleTapValue()) return;
                            if (activity.runWithoutKey(true, "TapToSwA")) return;

                            // The fields are set before saving because loadTapActions will not
                            // reload them once both are not -1, so the getters and labels read
                            // these values.
                            doubleTapAction = doubleTap; tripleTapAction = tripleTap;

                            // Both actions are written in a single putPrefs call.
                            activity.putPrefs(
                                    new IntPrefEntry("live_wp_act_double_tap", doubleTap),
                                    new IntPrefEntry("live_wp_act_triple_tap", tripleTap)
                            );

                            EventBus.getDefault().post(new TapActionEvent(doubleTap, tripleTap)); refreshTapLabels();

                        } catch (Throwable e) { e.printStackTrace(); }
                    }

                    @Override
                    public void onCancelled() { }
                });
            }

            // The dialog opens preset to the current cached actions.
            tapDialog.show(getDoubleTapValue(), getTripleTapValue());

        } catch (Throwable e) { e.printStackTrace(); }
    }

    public final void showDimDialog(
            int value, String title, int minVal, int maxVal, IntervalDialog.IntervalListener listener
    ) {
        try {
            // Reused across calls; onDestroyView clears it only if it was showing.
            if (numberDialog == null) numberDialog = new IntervalDialog(activity);
            numberDialog.show(value, title, minVal, maxVal, listener);
        } catch (Throwable e) { e.printStackTrace(); }
    }

    /**
     * Writes the button states, all three preferences and one SettingsChangedEvent together; the
     * toggles in this class pass at most one true, so for example (true, false, false) selects
     * back-home and deselects the other two.
     */
    public final void updateCwOptions(boolean backHome, boolean screenOff, boolean unlock) {
        binding.btnChangeWhenBackHome.setSelected(backHome);
        binding.btnChangeWhenScreenOff.setSelected(screenOff);
        binding.btnChangeWhenUnlock.setSelected(unlock);

        activity.putPrefs(
                new BooleanPref("live_wp_enable_change_when_back_home", backHome),
                new BooleanPref("live_wp_enable_change_when_screen_off", screenOff),
                new BooleanPref("live_wp_enable_change_when_unlock", unlock)
        );

        EventBus.getDefault().post(new SettingsChangedEvent(backHome, screenOff, unlock));
    }

    public final void refreshPremiumText() {
        try {
            PurchaseRecord record = PurchaseManager.getInstance().getSavedPurchase(activity);
            // No saved purchase, or an expired one, shows the generic premium description.
            if (record == null || record.isExpired()) {
                binding.tvPremiumDesc.setText(getString(R.string.msg_premium)); return;
            }

            boolean isQuarterly = PurchaseManager.getInstance().isQuarterly(record.productId);
            // Any product not reported as quarterly gets the weekly label.
            int resId = isQuarterly ? R.string.lbl_subs_quarterly : R.string.lbl_subs_weekly;
            binding.tvPremiumDesc.setText(getString(R.string.title_premium_current_subs_decs, getString(resId)));

        } catch (Throwable e) { e.printStackTrace(); }
    }

    public final void showPremiumScreen() {
        try {
            activity.showPremium(true);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onComplete() {
        try {
            // The callback may arrive after the view is destroyed; without a view the label is
            // left alone.
            if (getView() == null) return;
            refreshPremiumText();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void onDestroyView() {
        // Only a showing dim dialog is dismissed and dropped; otherwise the instance is kept for
        // reuse.
        if (numberDialog != null && numberDialog.isShowing()) {
            numberDialog.dismiss();
            numberDialog = null;
        }

        // Clears all pending delayed tasks, so a dim value still waiting is not saved, and pending
        // scale or fit events are not posted.
        if (handler != null) handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }
}
