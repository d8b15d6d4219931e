/*
 * Turns an inflated fragment_settings view tree into one object holding its twenty-three required
 * child views plus the root, so callers reach each view through a typed field. bind does all the
 * work: it looks up each child by ID in a fixed sequence and, as soon as one is absent, throws
 * with that view's resource name. Only when every lookup succeeds does it cast the root and hand
 * everything to the constructor, which stores the references unchanged. getRoot then gives
 * ViewBinding callers the root, and must only be used on a binding that bind returned.
 */
package viet.dev.apps.wpchangerpro;

import android.view.View;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Binding of fragment_settings (SettingsFragment).
 */
public final class FragmentSettingsBinding implements ViewBinding {
    /**
     * The very view passed to bind, already cast to ScrollView; getRoot returns it.
     */
    public final ScrollView rootView;

    /**
     * Every field is final and set once by the constructor, so a binding keeps pointing at the
     * views found when bind ran; a newly inflated tree needs its own bind call.
     */
    public final LinearLayout layoutPremium;

    public final TextView tvPremiumDesc;

    public final LinearLayout layoutDimAmount;

    public final TextView tvDimAmount;

    public final SeekBar sbDimAmount;

    public final LinearLayout btnTapSettings;

    public final TextView tvDoubleTapAction;

    public final TextView tvTripleTapAction;

    public final Button btnChangeWhenBackHome;

    public final Button btnChangeWhenScreenOff;

    public final Button btnChangeWhenUnlock;

    public final Switch swRandom;

    public final RadioGroup rgScaleSize;

    /**
     * Each radio button is looked up by its own ID, apart from its group, so the layout must give
     * the group and both buttons IDs.
     */
    public final RadioButton rdScaleSizeFixed;

    public final RadioButton rdScaleSizeScroll;

    public final RadioGroup rgType;

    public final RadioButton rdTypeFit;

    public final RadioButton rdTypeFill;

    public final Switch swBlurBgFit;

    public final Button btnHelp;

    public final Button btnShare;

    public final Button btnPrivacyPolicy;

    public final TextView tvVersion;

    /**
     * Arguments are stored by position, and many share a type (eleven of them are TextView or
     * Button), so swapping two same-typed arguments still compiles but wires a field to the wrong
     * view.
     */
    public FragmentSettingsBinding(ScrollView rootView, LinearLayout layoutPremium,
                                   TextView tvPremiumDesc, LinearLayout layoutDimAmount,
                                   TextView tvDimAmount, SeekBar sbDimAmount,
                                   LinearLayout btnTapSettings, TextView tvDoubleTapAction,
                                   TextView tvTripleTapAction, Button btnChangeWhenBackHome,
                                   Button btnChangeWhenScreenOff, Button btnChangeWhenUnlock,
                                   Switch swRandom, RadioGroup rgScaleSize,
                                   RadioButton rdScaleSizeFixed, RadioButton rdScaleSizeScroll,
                                   RadioGroup rgType, RadioButton rdTypeFit,
                                   RadioButton rdTypeFill, Switch swBlurBgFit, Button btnHelp,
                                   Button btnShare, Button btnPrivacyPolicy, TextView tvVersion) {
        // Nothing here checks for null; the non-null guarantee comes only from bind having found
        // every view first.
        this.rootView = rootView;
        this.layoutPremium = layoutPremium;
        this.tvPremiumDesc = tvPremiumDesc;
        this.layoutDimAmount = layoutDimAmount;
        this.tvDimAmount = tvDimAmount;
        this.sbDimAmount = sbDimAmount;
        this.btnTapSettings = btnTapSettings;
        this.tvDoubleTapAction = tvDoubleTapAction;
        this.tvTripleTapAction = tvTripleTapAction;
        this.btnChangeWhenBackHome = btnChangeWhenBackHome;
        this.btnChangeWhenScreenOff = btnChangeWhenScreenOff;
        this.btnChangeWhenUnlock = btnChangeWhenUnlock;
        this.swRandom = swRandom;
        this.rgScaleSize = rgScaleSize;
        this.rdScaleSizeFixed = rdScaleSizeFixed;
        this.rdScaleSizeScroll = rdScaleSizeScroll;
        this.rgType = rgType;
        this.rdTypeFit = rdTypeFit;
        this.rdTypeFill = rdTypeFill;
        this.swBlurBgFit = swBlurBgFit;
        this.btnHelp = btnHelp;
        this.btnShare = btnShare;
        this.btnPrivacyPolicy = btnPrivacyPolicy;
        this.tvVersion = tvVersion;
    }

    /**
     * The covariant ScrollView return type lets callers use the root as a ScrollView without
     * casting.
     */
    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Binds twenty-three required children of fragment_settings in a fixed order; the first
     * absent one aborts with its resource name.
     */
    public static FragmentSettingsBinding bind(View rootView) {
        // Declared before the labeled block so it is still in scope after a break, where it feeds
        // the error message.
        int id;
        // Each lookup sets id before searching, so on break id names the first missing view.
        missingId: {
            // Lookups run in declaration order, so when several views are absent only the first of
            // them is reported.
            id = R.id.layoutPremium;
            // The search covers the root's descendants by ID; the result is cast to the declared
            // local type on assignment, so a view of another class with this ID fails with
            // ClassCastException rather than being reported missing.
            LinearLayout layoutPremium = ViewBindings.findChildViewById(rootView, id);
            if (layoutPremium == null) {
                // Leaving the block skips every later lookup and the constructor call, so no
                // partial binding is ever built.
                break missingId;
            }

            id = R.id.tvPremiumDesc;
            TextView tvPremiumDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvPremiumDesc == null) {
                break missingId;
            }

            id = R.id.layoutDimAmount;
            LinearLayout layoutDimAmount = ViewBindings.findChildViewById(rootView, id);
            if (layoutDimAmount == null) {
                break missingId;
            }

            id = R.id.tvDimAmount;
            TextView tvDimAmount = ViewBindings.findChildViewById(rootView, id);
            if (tvDimAmount == null) {
                break missingId;
            }

            id = R.id.sbDimAmount;
            SeekBar sbDimAmount = ViewBindings.findChildViewById(rootView, id);
            if (sbDimAmount == null) {
                break missingId;
            }

            id = R.id.btnTapSettings;
            LinearLayout btnTapSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnTapSettings == null) {
                break missingId;
            }

            id = R.id.tvDoubleTapAction;
            TextView tvDoubleTapAction = ViewBindings.findChildViewById(rootView, id);
            if (tvDoubleTapAction == null) {
                break missingId;
            }

            id = R.id.tvTripleTapAction;
            TextView tvTripleTapAction = ViewBindings.findChildViewById(rootView, id);
            if (tvTripleTapAction == null) {
                break missingId;
            }

            id = R.id.btnChangeWhenBackHome;
            Button btnChangeWhenBackHome = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeWhenBackHome == null) {
                break missingId;
            }

            id = R.id.btnChangeWhenScreenOff;
            Button btnChangeWhenScreenOff = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeWhenScreenOff == null) {
                break missingId;
            }

            id = R.id.btnChangeWhenUnlock;
            Button btnChangeWhenUnlock = ViewBindings.findChildViewById(rootView, id);
            if (btnChangeWhenUnlock == null) {
                break missingId;
            }

            id = R.id.swRandom;
            Switch swRandom = ViewBindings.findChildViewById(rootView, id);
            if (swRandom == null) {
                break missingId;
            }

            id = R.id.rgScaleSize;
            RadioGroup rgScaleSize = ViewBindings.findChildViewById(rootView, id);
            if (rgScaleSize == null) {
                break missingId;
            }

            id = R.id.rdScaleSizeFixed;
            RadioButton rdScaleSizeFixed = ViewBindings.findChildViewById(rootView, id);
            if (rdScaleSizeFixed == null) {
                break missingId;
            }

            id = R.id.rdScaleSizeScroll;
            RadioButton rdScaleSizeScroll = ViewBindings.findChildViewById(rootView, id);
            if (rdScaleSizeScroll == null) {
                break missingId;
            }

            id = R.id.rgType;
            RadioGroup rgType = ViewBindings.findChildViewById(rootView, id);
            if (rgType == null) {
                break missingId;
            }

            id = R.id.rdTypeFit;
            RadioButton rdTypeFit = ViewBindings.findChildViewById(rootView, id);
            if (rdTypeFit == null) {
                break missingId;
            }

            id = R.id.rdTypeFill;
            RadioButton rdTypeFill = ViewBindings.findChildViewById(rootView, id);
            if (rdTypeFill == null) {
                break missingId;
            }

            id = R.id.swBlurBgFit;
            Switch swBlurBgFit = ViewBindings.findChildViewById(rootView, id);
            if (swBlurBgFit == null) {
                break missingId;
            }

            id = R.id.btnHelp;
            Button btnHelp = ViewBindings.findChildViewById(rootView, id);
            if (btnHelp == null) {
                break missingId;
            }

            id = R.id.btnShare;
            Button btnShare = ViewBindings.findChildViewById(rootView, id);
            if (btnShare == null) {
                break missingId;
            }

            id = R.id.btnPrivacyPolicy;
            Button btnPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
            if (btnPrivacyPolicy == null) {
                break missingId;
            }

            // The twenty-third and last lookup; passing it means every required child exists.
            id = R.id.tvVersion;
            TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
            if (tvVersion == null) {
                break missingId;
            }

            // The root is cast, so a root other than a ScrollView throws ClassCastException.
            return new FragmentSettingsBinding((ScrollView) rootView, layoutPremium, tvPremiumDesc,
                    layoutDimAmount, tvDimAmount, sbDimAmount, btnTapSettings, tvDoubleTapAction,
                    tvTripleTapAction, btnChangeWhenBackHome, btnChangeWhenScreenOff,
                    btnChangeWhenUnlock, swRandom, rgScaleSize, rdScaleSizeFixed,
                    rdScaleSizeScroll, rgType, rdTypeFit, rdTypeFill, swBlurBgFit, btnHelp,
                    btnShare, btnPrivacyPolicy, tvVersion);
        }
        // Only reached by a break, when id holds the view that was not found.
        String missingId = rootView.getResources().getResourceName(id);
        // getResourceName gives the full package:type/entry form, so the message names the missing
        // view, for example ending in id/tvVersion when only tvVersion is absent.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
