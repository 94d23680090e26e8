package fr.dallavio.swap.custom.preferences;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.widget.Toast;

import fr.dallavio.swap.R;

/**
 * Edit-text preference whose accepted value is reflected in its summary and reported to a
 * listener.
 */
public class UpdateItemPreference extends EditTextPreference {

	private OnUpdateListener mOnUpdateListener;

	public UpdateItemPreference(Context context) {
		this(context, null);
	}

	public UpdateItemPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult && getEditText().getError() == null);

		if (positiveResult) {
			// When the field carries an error, only a toast is shown. The text and summary are
			// left unchanged and the listener is not notified.
			if (getEditText().getError() != null) {
				Toast
						.makeText(getContext(), R.string.wrong_format, Toast.LENGTH_SHORT)
						.show();
			} else {
				setSummary(getEditText().getText().toString());
				setText(getEditText().getText().toString());
				if (mOnUpdateListener != null) {
					mOnUpdateListener.onConfirmed();
				}
			}
		}
	}

	// Getters/Setters
	public void setOnUpdateListener(OnUpdateListener onUpdateListener) {
		mOnUpdateListener = onUpdateListener;
	}

	// Listeners
	public interface OnUpdateListener {
		void onConfirmed();
	}
}
