/*
 * Shows the patient's contact list and lets the user text or call each entry. onCreate inflates
 * one row per stored contact, then one per usable shared contact, then one for the patient's
 * doctor, and appends them to the gris container in that order. Each row's icons get MyListenerSMS
 * or MyListenerPhone. A call may first need the CALL_PHONE permission, and
 * onRequestPermissionsResult then places it using the number kept in CurrentNumber. AppNotLeft,
 * set by both listeners, keeps onPause from starting the application's transition timer when the
 * user goes to messaging or calling.
 */
package fr.dallavio.swap;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.models.Shared_contactsModel;
import fr.dallavio.swap.models.UserModel;
import fr.dallavio.swap.singletons.Contact;
import fr.dallavio.swap.singletons.Patient;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;

public class ContactsActivity extends AppCompatActivity {

	/**
	 * Set true by the SMS and call listeners so that opening the external app is not treated as
	 * leaving the application in onPause.
	 */
	private boolean AppNotLeft = false;
	Context ctx;
	/**
	 * Number used by onRequestPermissionsResult to place the call once CALL_PHONE is granted; each
	 * MyListenerPhone writes it both when built and when clicked.
	 */
	String CurrentNumber = "0600000000";

	@Override
	public void onResume() {
		super.onResume();
		MyApplication myApp = (MyApplication) this.getApplication();
		// When MyApplication reports a return from the background, the splash screen is launched
		// again before the timer is stopped.
		if (myApp.wasInBackground) {
			Log.i("////  app in bck", "splash screen call from onrestart new method");
			final Intent myIntent = new Intent(this, SplashScreenActivity.class);
			startActivity(myIntent);
		}

		((MyApplication) this.getApplication()).stopActivityTransitionTimer();
	}


	@Override
	public void onPause()
	{
		super.onPause();

		// The transition timer starts only when the pause was not caused by one of this screen's
		// own SMS or call intents.
		if (!AppNotLeft) {
			((MyApplication) this.getApplication()).startActivityTransitionTimer();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);
		ctx = getApplicationContext();

		TextView util = (TextView) findViewById(R.id.util);
		util.setPaintFlags(util.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		ImageView addContact = (ImageView) findViewById(R.id.ajout_contact);
		addContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserModel user = User.getInstance(ContactsActivity.this).getModel();
				// The demo account cannot add contacts: it gets an informational dialog instead of
				// the modify_contact screen.
				if (user.getEmailAddress().equals("demo@demo.example")) {
					new android.app.AlertDialog.Builder(ContactsActivity.this)
							.setTitle(R.string.demo)
							.setMessage(R.string.demo_txt)
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
				} else {
					final Intent myIntent = new Intent(ContactsActivity.this, modify_contact.class);
					ContactsActivity.this.startActivity(myIntent);
				}
			}
		});

		// The doctor's name and phone are read up front; the doctor row is added at the end only
		// if both are non-null and non-empty.
		String DocName=Patient.getInstance(getApplicationContext()).getModel().getDoctor().getName();
		String DocPhone=Patient.getInstance(getApplicationContext()).getModel().getDoctor().getPhoneNumber();
		ContactModel[] contacts = Contact.getInstance(getApplicationContext()).getAll();
		LinearLayout myRoot = (LinearLayout) findViewById(R.id.gris);

		if (contacts!=null){
			for(int i=0; i<contacts.length;i++){

				LayoutInflater recup = LayoutInflater.from(getApplicationContext());

				// contact2 rows have four children: the name at 0, an image at 1 that is put back
				// unchanged, the SMS icon at 2 and the call icon at 3. Each child is fetched by
				// index, configured and reinserted at the same index, so the layout must keep this
				// order.
				RelativeLayout contact = (RelativeLayout) recup.inflate(R.layout.contact2, null, false);
				TextView mTextView = new TextView(this);
				mTextView = (TextView) contact.getChildAt(0);
				mTextView.setText(contacts[i].getFirstname() + " " + contacts[i].getLastname());
				contact.removeViewAt(0);
				contact.addView(mTextView,0);

				ImageView mImageView = new ImageView(this);
				mImageView = (ImageView) contact.getChildAt(1);
				contact.removeViewAt(1);
				contact.addView(mImageView,1);

				mImageView = new ImageView(this);
				mImageView = (ImageView) contact.getChildAt(2);
				mImageView.setOnClickListener(new MyListenerSMS(contacts[i].getMobilePhoneNumber()));
				contact.removeViewAt(2);
				contact.addView(mImageView,2);

				mImageView = new ImageView(this);
				mImageView = (ImageView) contact.getChildAt(3);
				mImageView.setOnClickListener(new MyListenerPhone(contacts[i].getMobilePhoneNumber()));
				contact.removeViewAt(3);
				contact.addView(mImageView,3);

				RelativeLayout.LayoutParams params =
						new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				// Rows fill the width, wrap their height and get a 50-pixel top margin; all three
				// kinds of row use the same parameters.
				params.setMargins(0, 50, 0, 0);
				contact.setLayoutParams(params);
				myRoot.addView(contact);
			}
		}

		Shared_contactsModel[] sharedContacts = Shared_contacts.getInstance(getApplicationContext()).getAll();

		if (sharedContacts!=null){
			for(int i=0; i<sharedContacts.length;i++){
				// Null entries and entries whose first name is the literal string "null" are
				// skipped, so they produce no row.
				if ((sharedContacts[i] != null) && (!sharedContacts[i].getFirstname().equals("null"))) {
					LayoutInflater recup = LayoutInflater.from(getApplicationContext());

					// Shared-contact rows use the contact layout, which has three children: the
					// name at 0, the SMS icon at 1 and the call icon at 2.
					RelativeLayout contact = (RelativeLayout) recup.inflate(R.layout.contact, null, false);
					TextView mTextView = new TextView(this);
					mTextView = (TextView) contact.getChildAt(0);
					mTextView.setText(sharedContacts[i].getFirstname() + " " + sharedContacts[i].getLastname());
					contact.removeViewAt(0);
					contact.addView(mTextView, 0);

					ImageView mImageView = new ImageView(this);
					mImageView = (ImageView) contact.getChildAt(1);
					mImageView.setOnClickListener(new MyListenerSMS(sharedContacts[i].getMobilePhoneNumber()));
					contact.removeViewAt(1);
					contact.addView(mImageView, 1);

					mImageView = new ImageView(this);
					mImageView = (ImageView) contact.getChildAt(2);
					mImageView.setOnClickListener(new MyListenerPhone(sharedContacts[i].getMobilePhoneNumber()));
					contact.removeViewAt(2);
					contact.addView(mImageView, 2);

					RelativeLayout.LayoutParams params =
							new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					params.setMargins(0, 50, 0, 0);
					contact.setLayoutParams(params);
					myRoot.addView(contact);
				}
			}
		}


		// Uses the same three-child contact layout as shared contacts, with the doctor's name as
		// the label.
		if (!(DocName==null)&&!(DocPhone==null)&&!DocName.equals("")&&!DocPhone.equals("")){

			LayoutInflater recup = LayoutInflater.from(getApplicationContext());
			RelativeLayout contact1 = (RelativeLayout) recup.inflate(R.layout.contact, null, false);

			TextView mTextView1 = new TextView(this);
			mTextView1 = (TextView) contact1.getChildAt(0);
			mTextView1.setText(DocName);
			contact1.removeViewAt(0);
			contact1.addView(mTextView1,0);

			ImageView mImageView1 = new ImageView(this);
			mImageView1 = (ImageView) contact1.getChildAt(1);
			mImageView1.setOnClickListener(new MyListenerSMS(DocPhone));
			contact1.removeViewAt(1);
			contact1.addView(mImageView1,1);

			mImageView1 = new ImageView(this);
			mImageView1 = (ImageView) contact1.getChildAt(2);
			mImageView1.setOnClickListener(new MyListenerPhone(DocPhone));
			contact1.removeViewAt(2);
			contact1.addView(mImageView1,2);

			RelativeLayout.LayoutParams params1 =
					new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			params1.setMargins(0, 50, 0, 0);
			contact1.setLayoutParams(params1);
			myRoot.addView(contact1);
		}
	}

	/**
	 * Opens the messaging app for the bound number through an sms: URI.
	 */
	private class MyListenerSMS implements View.OnClickListener {
		String Pnum;
		public MyListenerSMS(String num)
		{
			Pnum=num;
		}
		public void onClick(View v) {
			AppNotLeft = true;

			Intent sendIntent = new Intent(Intent.ACTION_VIEW);
			sendIntent.setData(Uri.parse("sms:" + Pnum));
			startActivity(sendIntent);
		}
	}


	/**
	 * Calls the bound number directly with ACTION_CALL when CALL_PHONE is held. Otherwise it
	 * requests the permission with code 1341 and leaves the call to onRequestPermissionsResult.
	 */
	private class MyListenerPhone implements View.OnClickListener {
		String Pnum;
		public MyListenerPhone(String num)
		{
			Pnum=num;
			// Also overwrites the shared CurrentNumber when each row is built, so after onCreate
			// it holds the last number bound.
			CurrentNumber=num;
		}
		public void onClick(View v) {
			AppNotLeft = true;
			// Remembered so the call can be placed once the permission is granted
			CurrentNumber=Pnum;
			if (ActivityCompat.checkSelfPermission(ctx, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1341);

			} else {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + Pnum));
				startActivity(callIntent);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1341 from MyListenerPhone is handled. A grant places the call to
		// CurrentNumber. A denial or an empty result array shows a toast asking the user to allow
		// phone use, and no call is made.
		switch (requestCode) {
			case 1341: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Intent callIntent = new Intent(Intent.ACTION_CALL);
					callIntent.setData(Uri.parse("tel:" + CurrentNumber));
					startActivity(callIntent);
				}
				else {
					Toast.makeText(this,"Veuillez autoriser l'application à utiliser le téléphone",Toast.LENGTH_SHORT).show();
				}
				return;
			}
		}

	}
}
