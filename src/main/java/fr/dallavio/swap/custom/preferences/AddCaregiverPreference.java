/*
 * Adjusts the stock preference row layout when the view is bound, for an entry that has an icon
 * beside its title. onBindView first lets the platform bind the row, then converts the dp
 * constants below to pixels through MetricsTools and applies them. The icon gets asymmetric
 * padding, and the title's RelativeLayout container is shifted by a negative start margin.
 */
package fr.dallavio.swap.custom.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.dallavio.swap.utils.MetricsTools;

public class AddCaregiverPreference extends Preference {

	public static final int ICON_PADDING_LEFT_DP = 0;
	public static final int ICON_PADDING_VERTICAL_DP = 2;
	public static final int ICON_PADDING_RIGHT_DP = 8;
	/**
	 * Negative on purpose: it pulls the title block toward the start so that a single alignment
	 * margin remains.
	 */
	public static final int RL_MARGIN_START_DP = -15;

	public AddCaregiverPreference(Context context) {
		this(context, null);
	}

	public AddCaregiverPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		Context context = getContext();
		MetricsTools metricsTools = new MetricsTools(context);

		// Define dimensions
		int iconPaddingLeft = metricsTools.dpToPx(ICON_PADDING_LEFT_DP);
		int iconPaddingVertical = metricsTools.dpToPx(ICON_PADDING_VERTICAL_DP);
		int iconPaddingRight = metricsTools.dpToPx(ICON_PADDING_RIGHT_DP);
		int rlMarginStart = metricsTools.dpToPx(RL_MARGIN_START_DP);

		// Adjust icon padding
		ImageView icon = (ImageView) view.findViewById(android.R.id.icon);
		// The same vertical padding is used for top and bottom. With the constants as set, that is
		// 2 dp each, 0 dp at the start and 8 dp at the end.
		icon.setPadding(iconPaddingLeft, iconPaddingVertical, iconPaddingRight, iconPaddingVertical);

		// Add a negative margin to match only one alignment margin (title)
		TextView title = (TextView) view.findViewById(android.R.id.title);
		// The casts require the row layout to nest the title in a RelativeLayout that sits in a
		// LinearLayout. Any other structure throws ClassCastException here.
		RelativeLayout rl = (RelativeLayout) title.getParent();
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rl.getLayoutParams();
		lp.setMarginStart(rlMarginStart);
		rl.setLayoutParams(lp);
		// The params are set back on the container and a layout pass is requested, so the changed
		// margin takes effect on a row that is already bound.
		rl.requestLayout();
	}
}
