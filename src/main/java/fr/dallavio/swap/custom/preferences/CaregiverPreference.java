/*
 * A preference row shows one caregiver and has a delete button in its widget area. setCaregiver
 * stores the ContactModel and fills the title with the first and last name and the summary with
 * the email. Clicking the button serializes that caregiver to JSON and opens
 * ConfirmDeleteCaregiverDialog with the stored listener. setCaregiver and
 * setOnCaregiverDeletedListener are meant to be called before the row is clicked, because the
 * handler reads both fields as they are at that moment.
 */
package fr.dallavio.swap.custom.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.dallavio.swap.ConfirmDeleteCaregiverDialog;
import fr.dallavio.swap.R;
import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.utils.JsonTools;

public class CaregiverPreference extends Preference {

	/**
	 * Holds the caregiver shown in this row. It stays null until setCaregiver runs, and the delete
	 * handler sends whatever value it holds at click time.
	 */
	private ContactModel caregiver;

	private ConfirmDeleteCaregiverDialog.OnCaregiverDeletedListener onCaregiverDeletedListener;

	private ImageView btnDelCaregiver;

	public CaregiverPreference(Context context) {
		this(context, null);
	}

	public CaregiverPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The widget layout supplies the btn_del_caregiver view that onBindView looks up.
		setWidgetLayoutResource(R.layout.widget_pref_caregiver);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Initialize components
		btnDelCaregiver = (ImageView) view.findViewById(R.id.btn_del_caregiver);
		// Makes the delete icon fill the row's height, so the button can be tapped along the whole
		// row edge.
		btnDelCaregiver.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

		// Add actions
		btnDelCaregiver.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				btnDelCaregiverHandler();
			}
		});
	}

	// Handlers
	private void btnDelCaregiverHandler() {
		try {
			// Pass current caregiver to dialog
			Bundle args = new Bundle();
			// The dialog reads the caregiver as a JSON string, stored under the key
			// "ContactModel", the simple class name.
			args.putString(ContactModel.class.getSimpleName(), JsonTools.toJson(caregiver).toString());

			// Confirm deletion
			FragmentActivity fragment = (FragmentActivity) getContext();
			ConfirmDeleteCaregiverDialog dialog = new ConfirmDeleteCaregiverDialog();
			// The listener is passed on as it is and may be null if no setter call came first.
			dialog.setOnCaregiverDeletedListener(onCaregiverDeletedListener);
			dialog.setArguments(args);
			// The dialog is shown through the activity's getFragmentManager, the platform fragment
			// manager.
			dialog.show(fragment.getFragmentManager(), ConfirmDeleteCaregiverDialog.class.getSimpleName());
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
	}

	// Getters/Setters
	public void setOnCaregiverDeletedListener(ConfirmDeleteCaregiverDialog.OnCaregiverDeletedListener onCaregiverDeletedListener) {
		this.onCaregiverDeletedListener = onCaregiverDeletedListener;
	}

	public ContactModel getCaregiver() {
		return caregiver;
	}

	public void setCaregiver(ContactModel caregiver) {
		this.caregiver = caregiver;
		// caregiver must be non-null. For example, "Ana" and "Roy" give the title "Ana Roy".
		setTitle(caregiver.getFirstname() + " " + caregiver.getLastname());
		setSummary(caregiver.getEmailAddress());
	}
}
