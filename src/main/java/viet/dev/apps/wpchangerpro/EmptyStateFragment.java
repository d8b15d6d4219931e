package viet.dev.apps.wpchangerpro;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The premium screen that MainActivity.showPremium opens: the weekly and quarterly plans with their
 * prices, a buy button for each, and Close back to home.
 */
public class EmptyStateFragment extends BaseFragment implements SimpleCallback {
    public TextView weeklyPrice;
    public TextView quarterlyPrice;

    @Override
    public int getLayoutResId() {
        return R.layout.fragment_empty_state;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        weeklyPrice = view.findViewById(R.id.tvPriceWeekly);
        quarterlyPrice = view.findViewById(R.id.tvPriceQuarterly);
        setClickListener(view.findViewById(R.id.btnBuyWeekly), v -> buy("premium_weekly"));
        setClickListener(view.findViewById(R.id.btnBuyQuarterly), v -> buy("premium_quarterly"));
        setClickListener(view.findViewById(R.id.btnClose), v -> activity.restoreHomeFragment());
        // The prices show "loading" until the store answers; onComplete then shows them.
        activity.queryProductDetailsAsync(this);
    }

    /**
     * Buys the plan, or only checks it again if the user owns it already.
     */
    public final void buy(String productId) {
        try {
            activity.queryProductType(productId);
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * The store answered, possibly with an error: a plan it gave no price for says so.
     */
    @Override
    public void onComplete() {
        try {
            if (getView() == null) {
                return;
            }
            weeklyPrice.setText(formatPrice(activity.premiumWeeklyDetails));
            quarterlyPrice.setText(formatPrice(activity.premiumQuarterlyDetails));
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public final String formatPrice(com.android.billingclient.api.d.b details) {
        return details != null ? details.a() : getString(R.string.lbl_price_unavailable);
    }
}
