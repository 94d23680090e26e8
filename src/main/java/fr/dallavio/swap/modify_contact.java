/*
 * Contact screen: it lists the contacts of the Contact singleton as plain rows, then a heading and
 * the shared contacts of Shared_contacts, and ends with a plus button. Tapping a shared row or the
 * plus button opens change_contact through MyListenerMod; a row's delete image calls SuppContact
 * through MyListenerDel. Each listener carries the row's position in the array. SuppContact
 * rewrites the local list, posts the deletion with Volley, restores the old array on error and
 * returns to ContactsActivity at once. Four image buttons open Localisation, ContactsActivity,
 * ArticlesActivity and SettingsActivity.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.ContactModel;
import fr.dallavio.swap.models.Shared_contactsModel;
import fr.dallavio.swap.singletons.Contact;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class modify_contact extends AppCompatActivity {

    @Override
    public void onResume(){
        super.onResume();
        MyApplication myApp = (MyApplication) this.getApplication();
        if (myApp.wasInBackground){
            Intent intent = new Intent(this, SplashScreenActivity.class);
            startActivity(intent);
        }
        ((MyApplication) this.getApplication()).stopActivityTransitionTimer();
    }
    @Override
    public void onPause() {
        super.onPause();
        ((MyApplication) this.getApplication()).startActivityTransitionTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_modify_contact);

        // pour la taille d'écran
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int y = size.y;
        int w = size.x;

        // Each button gets a quarter of the screen width, and a height of that divided by 1.8;
        // example: a 1080 pixel wide screen gives 270 by 150.
        int imgsz = w/4;
        int imgszH = (int) (imgsz/1.8);

        /*
        Changement de grandeur des boutons maps, contacts, soins, settings
         */

        ImageButton img1 = (ImageButton) findViewById(R.id.maps);
        img1.getLayoutParams().height = imgszH;
        img1.getLayoutParams().width = imgsz;

        ImageButton img2 = (ImageButton) findViewById(R.id.contacts);
        img2.getLayoutParams().height = imgszH;
        img2.getLayoutParams().width = imgsz;

        ImageButton img3 = (ImageButton) findViewById(R.id.soins);
        img3.getLayoutParams().height = imgszH;
        img3.getLayoutParams().width = imgsz;

        ImageButton img4 = (ImageButton) findViewById(R.id.settings);
        img4.getLayoutParams().height = imgszH;
        img4.getLayoutParams().width = imgsz;

        // Each navigation button starts its screen without finishing this one.
        img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(modify_contact.this, Localisation.class);
                startActivity(intent);
            }
        });


        img2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(modify_contact.this, ContactsActivity.class);
                startActivity(intent);
            }
        });

        img3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(modify_contact.this, ArticlesActivity.class);
                startActivity(intent);
            }
        });

        img4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(modify_contact.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
        TextView util = (TextView) findViewById(R.id.util);
        util.setPaintFlags(util.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);


        ImageView ok_bt = (ImageView) findViewById(R.id.ok_btn);

        // The ok image only opens the contact list; edits are already stored by change_contact.
        ok_bt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intent = new Intent(modify_contact.this, ContactsActivity.class);
                startActivity(intent);
            }
        });

        // update runs only from onCreate, so the rows show the lists as they were when this screen
        // was created.
        update();

    }

    public void update(){

        /*
        Pole de Contact
         */

        ContactModel[] contacts = Contact.getInstance(getApplicationContext()).getAll();
        // All rows are appended to this layout in order: contacts, shared-contacts heading, shared
        // contacts, plus button.
        LinearLayout myRoot = (LinearLayout) findViewById(R.id.gris);

        if(contacts != null){
            for(int i=0; i < contacts.length; i++){

                LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                // Inflated without a parent; the row's layout params are set below before it is
                // added.
                RelativeLayout layout=(RelativeLayout) inflater.inflate(R.layout.contact, null, false);

                TextView txt = new TextView(this);
                // The TextView created on the line above is replaced by the layout's first child;
                // removing it and adding it back at 0 keeps it first.
                txt = (TextView) layout.getChildAt(0);
                txt.setText(contacts[i].getFirstname() + " " + contacts[i].getLastname());
                layout.removeViewAt(0);
                layout.addView(txt,0);
                // The second removeViewAt(1) removes what was the third child, since the first
                // removal shifts it down: children [name, A, B] become [name, B], then [name], so
                // these rows offer no action.
                layout.removeViewAt(1);
                layout.removeViewAt(1);


                RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Each row gets a 50 pixel top margin.
                relativeParams.setMargins(0, 50, 0, 0);
                layout.setLayoutParams(relativeParams);
                myRoot.addView(layout);

            }

        }
        /*
        Contacts Partagé
         */

        LayoutInflater inflaterTxt = LayoutInflater.from(getApplicationContext());
        // Heading row placed between the two lists, underlined below.
        LinearLayout layoutTxt=(LinearLayout) inflaterTxt.inflate(R.layout.text_contacts, null, false);

        TextView txtMid = new TextView(this);
        txtMid = (TextView) layoutTxt.getChildAt(0);
        txtMid.setPaintFlags(txtMid.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        layoutTxt.removeViewAt(0);
        layoutTxt.addView(txtMid,0);
        myRoot.addView(layoutTxt);

        Shared_contactsModel[] ctct = Shared_contacts.getInstance(getApplicationContext()).getAll();

        if(ctct != null){
            for (int i = 0; i < ctct.length; i++) {
                // Entries that are null or whose first name is the text "null" get no row, but the
                // listeners use i, the position in the full array; example: for [a, null, c] rows
                // are made for positions 0 and 2.
                if (ctct[i] != null && !ctct[i].getFirstname().equals("null")) {


                    LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                    RelativeLayout layout=(RelativeLayout) inflater.inflate(R.layout.contact_modify, null, false);

                    TextView txt = new TextView(this);
                    txt = (TextView) layout.getChildAt(0);
                    txt.setText(ctct[i].getFirstname() + " " + ctct[i].getLastname());
                    // Tapping the name opens change_contact with this entry's values and position
                    // i.
                    txt.setOnClickListener(new MyListenerMod(ctct[i].getLastname(), ctct[i].getFirstname(), ctct[i].getMobilePhoneNumber(), ctct[i].getRelationship(), i));
                    layout.removeViewAt(0);
                    layout.addView(txt,0);

                    ImageView delete = new ImageView(this);
                    delete = (ImageView) layout.getChildAt(1);
                    // The layout's second child is the delete image; it deletes position i.
                    delete.setOnClickListener(new MyListenerDel(i));
                    layout.removeViewAt(1);
                    layout.addView(delete,1);

                    RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    relativeParams.setMargins(0, 50, 0, 0);
                    layout.setLayoutParams(relativeParams);
                    myRoot.addView(layout);


                }
            }
        }

        LayoutInflater inflaterImg = LayoutInflater.from(getApplicationContext());
        LinearLayout layoutImg=(LinearLayout) inflaterImg.inflate(R.layout.plus_button, null, false);

        ImageView plus = new ImageView(this);
        plus = (ImageView) layoutImg.getChildAt(0);
        // The index passed is one past the length: 3 shared contacts give 4 and no list gives 1,
        // and change_contact treats any index above the count as a new contact.
        plus.setOnClickListener(new MyListenerMod("", "", "", "", ctct == null ? 1: ctct.length+1));
        layoutImg.removeViewAt(0);
        layoutImg.addView(plus,0);
        myRoot.addView(layoutImg);
    }

    /**
     * Grows the local list by one, copying the four text fields of each entry but not its _id, and
     * sets firstname from nom; nothing is sent to the server. getAll must not return null here.
     */
    public void addContact(String nom, String prenom, String tel, String lien){


        Shared_contactsModel[] points = Shared_contacts.getInstance(getApplicationContext()).getAll();

        Shared_contactsModel[] points2 = new Shared_contactsModel[points.length+1];
        for (int k = 0; k < points.length; k++) {
            points2[k] = new Shared_contactsModel();
            points2[k].setFirstname(points[k].getFirstname());
            points2[k].setLastname(points[k].getLastname());
            points2[k].setMobilePhoneNumber(points[k].getMobilePhoneNumber());
            points2[k].setRelationship(points[k].getRelationship());
        }
        points2[points.length] = new Shared_contactsModel();
        points2[points.length].setFirstname(nom);
        points2[points.length].setLastname(prenom);
        points2[points.length].setMobilePhoneNumber(tel);
        points2[points.length].setRelationship(lien);

        Shared_contacts.getInstance(getApplicationContext()).setAll(points2);
    }

    /**
     * Deletes the shared contact at position i: it rewrites the local list, sends the deletion and
     * reopens the contact list. getAll must return an array holding an entry at i.
     */
    public void SuppContact(int i){
        final Shared_contactsModel[] points = Shared_contacts.getInstance(getApplicationContext()).getAll();

        // Example: with 4 entries and i = 1, j takes 0, 2 and 3 while k takes 0, 1 and 2, so the
        // new array is the old entries 0, 2 and 3 with their _id.
        if (points.length > 1) {

            Shared_contactsModel[] points2 = new Shared_contactsModel[points.length - 1];
            int j = 0;
            for (int k = 0; k < points.length - 1; k++) {
                if (j == i) {
                    j++;
                }
                points2[k] = new Shared_contactsModel();
                points2[k].set_id(points[j].get_id());
                points2[k].setFirstname(points[j].getFirstname());
                points2[k].setLastname(points[j].getLastname());
                points2[k].setMobilePhoneNumber(points[j].getMobilePhoneNumber());
                points2[k].setRelationship(points[j].getRelationship());
                j++;
            }

            Shared_contacts.getInstance(getApplicationContext()).setAll(points2);

        } else {
            // With one entry left, the list becomes null rather than an empty array, the value
            // that update and change_contact read as no contacts.
            Shared_contacts.getInstance(getApplicationContext()).setAll(null);

        }

        Shared_contacts.getInstance(getApplicationContext()).getAll();
        // The id comes from the snapshot, which still holds the deleted entry.
        String id = points[i].get_id();

        final Context ctxt = getApplicationContext();
        String Dev = User.getInstance(ctxt).getDevices()[0].getSerialNumber();
        final String token = Session.getInstance(ctxt).getToken();
        JSONObject jsonBody;
        try {
            // The body is built as text: the serial number and the id are placed between quotes as
            // they are.
            jsonBody = new JSONObject("{\"serialNumber\":\"" + Dev + "\",\"sharedContact\":{\"_id\":\"" + id+ "\"}}");

            // Deletion goes by POST to its own path, naming the contact by _id only.
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://data.service.example/api/device/sharedContactDelete", jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The server kept the contact: the list goes back to what it holds.
                            Shared_contacts.getInstance(ctxt).setAll(points);
                            Toast.makeText(ctxt, R.string.action_failed, Toast.LENGTH_LONG).show();
                        }
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    return params;
                }


                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("Content-Type", "application/json");
                    params.put("Authorization", token);
                    return params;
                }
            };
            // Initial timeout of 4000 ms, with Volley's default retry count and backoff
            // multiplier.
            sr.setRetryPolicy(new DefaultRetryPolicy(
                    4000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            // The answer is not kept in Volley's cache.
            sr.setShouldCache(false);
            // Adding request to volley request queue
            ApplicationController.getInstance(ctxt).addToRequestQueue(sr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // This opens the list without waiting for the server, and closes the screens opened over
        // it, this one with its rows of the old list among them.
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Replaces the entry at i in the local list only: the other entries are copied without their
     * _id, the rebuilt one takes nom as firstname, and nothing is sent to the server.
     */
    public void ModifyContact(int i, String nom, String prenom, String tel, String lien){
        Shared_contactsModel[] points = Shared_contacts.getInstance(getApplicationContext()).getAll();
        Shared_contactsModel[] points2 = new Shared_contactsModel[points.length];
        for (int k = 0; k < points.length; k++) {
            if(k!=i){
                points2[k] = new Shared_contactsModel();
                points2[k].setFirstname(points[k].getFirstname());
                points2[k].setLastname(points[k].getLastname());
                points2[k].setMobilePhoneNumber(points[k].getMobilePhoneNumber());
                points2[k].setRelationship(points[k].getRelationship());
            }
            else{
                points2[k] = new Shared_contactsModel();
                points2[k].setFirstname(nom);
                points2[k].setLastname(prenom);
                points2[k].setMobilePhoneNumber(tel);
                points2[k].setRelationship(lien);
            }
        }

        Shared_contacts.getInstance(getApplicationContext()).setAll(points2);
    }

    /*
    ******************** Listener pour modifier ou supprimer les contacts partagés

     */

    private class MyListenerMod implements View.OnClickListener {

        /**
         * Values and position handed to change_contact as extras; for the plus button the strings
         * are empty and the position is one past the list.
         */
        int i;
        String Nom;
        String Prenom;
        String Tel;
        String Lien;

        public MyListenerMod(String nom, String prenom, String tel, String lien, int ind){
            Nom = nom;
            Prenom = prenom;
            Tel = tel;
            Lien = lien;
            i=ind;
        }
        @Override
        public void onClick(View v) {
            // change_contact reads these five extras in its onCreate, and "index" decides between
            // new and existing contact.
            Intent intent = new Intent(modify_contact.this, change_contact.class);

            // Pour lancer une autre activité on utilise Intent
            intent.putExtra("nom", Nom);
            intent.putExtra("prenom", Prenom);
            intent.putExtra("tel", Tel);
            intent.putExtra("lien", Lien);
            intent.putExtra("index", i);

            startActivity(intent);
        }
    }

    private class MyListenerDel implements View.OnClickListener {

        /**
         * Position in the full Shared_contacts array, as set by update.
         */
        int pos;

        public MyListenerDel(int position){
            pos = position;
        }
        // On supprime le contact partagé à cette position
        @Override
        public void onClick(View v) {
            // Runs the whole deletion, including the request and the return to the contact list.
            SuppContact(pos);
        }
    }

}
