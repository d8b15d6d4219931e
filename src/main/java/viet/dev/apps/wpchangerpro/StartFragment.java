package viet.dev.apps.wpchangerpro;

import android.os.Bundle;
import android.view.View;

/**
 * The first screen of a fresh start (code 9): a short welcome and a button to the home screen.
 */
public class StartFragment extends BaseFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_start;
    }

    @Override
    public int getFragmentId() {
        return 9;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setClickListener(view.findViewById(R.id.btnStart), v -> openHome());
    }

    /**
     * showDefaultFragment, unlike showDefault, does not wait for canChangeFragment, so the button
     * always leads home.
     */
    public final void openHome() {
        try {
            activity.showDefaultFragment();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }
}
