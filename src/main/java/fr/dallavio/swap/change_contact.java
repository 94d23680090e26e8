/*
 * Pop-up editor for one shared contact. It opens with the name, first name, phone, relationship
 * and an index passed as extras, and the index decides between creating and modifying. When all
 * four fields are filled, the button calls addContact or ModifyContact, which rewrites the
 * Shared_contacts list at once and sends the change to the server with Volley; fin then returns to
 * ContactsActivity without waiting for the answer. Both network methods keep the previous array so
 * their error listeners can put it back, and addContact's success listener also stores the _id the
 * server returns. onResume and onPause pair the MyApplication transition timer calls.
 */
package fr.dallavio.swap;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import fr.dallavio.swap.controllers.ApplicationController;
import fr.dallavio.swap.models.Shared_contactsModel;
import fr.dallavio.swap.singletons.Session;
import fr.dallavio.swap.singletons.Shared_contacts;
import fr.dallavio.swap.singletons.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class change_contact extends AppCompatActivity {

    /**
     * Values shown in the four fields; onClick overwrites them with the typed text before choosing
     * between add and modify.
     */
    String Nom;
    String Prenom;
    String Tel;
    String Lien;
    /**
     * Position of the contact in the Shared_contacts array, from the "index" extra; it stays 0
     * when the activity starts without extras.
     */
    int index;
    /**
     * Form fields, kept as members so the click listener can read them after onCreate returns.
     */
    EditText nom;
    EditText prenom;
    EditText tel;
    EditText lien;
    /**
     * Set in onCreate when index lies beyond the list; it sends the save to addContact instead of
     * ModifyContact.
     */
    boolean newC = false;
    /**
     * Number of shared contacts, 0 when the singleton holds no array; addContact counts again
     * before building its array.
     */
    int len = 0;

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
        setContentView(R.layout.activity_change_contact);

        //Grace a cela notre page ne prendra que 80% de la largeur et 85% de la hauteur de l'ecran, apres c'est juste esthetique
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        // Example: a 1080 by 1920 screen gives an 864 by 1632 window.
        getWindow().setLayout((int)(width*.8), (int)(height*.85));

        //On va recuperer les données correspondant au contact dont on a cliqué le nom
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Nom = extras.getString("nom");
            Prenom = extras.getString("prenom");
            Tel = extras.getString("tel");
            Lien = extras.getString("lien");
            index = extras.getInt("index");
        }

        // The count is read here only to class the index; a null array counts as zero.
        Shared_contactsModel[] ctct = Shared_contacts.getInstance(getApplicationContext()).getAll();
        len = ctct == null ? 0 : ctct.length;
        TextView util = (TextView) findViewById(R.id.titre);
        util.setPaintFlags(util.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        //un index au-delà de la liste signifie qu'il s'agit d'un nouveau contact
        if(index>len){
            // Example: with 3 contacts the plus button of modify_contact passes 4, and 4 > 3 marks
            // a new contact; an existing row passes its position, 0 to 2, which is not above the
            // count.
            newC = true;
            util.setText(R.string.new_contact);
        }

        nom = (EditText) findViewById(R.id.nom);
        //premiere lettre de chaque phrase en majuscule
        nom.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        nom.setText(Nom);

        prenom = (EditText) findViewById(R.id.prenom);
        //premiere lettre de chaque phrase en majuscule
        prenom.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        prenom.setText(Prenom);

        tel = (EditText) findViewById(R.id.tel);
        tel.setText(Tel);

        lien = (EditText) findViewById(R.id.lien);
        //premiere lettre de chaque phrase en majuscule
        lien.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        lien.setText(Lien);

        // The button both checks and saves; nothing is saved or sent while a field is empty.
        Button valide = (Button) findViewById(R.id.btn_update_user_profile);
        valide.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Code here executes on main thread after user presses button
                Nom = nom.getText().toString();
                // Reading the fields again means the calls below send what the user sees, not the
                // values that came in the extras.
                Prenom = prenom.getText().toString();
                Tel = tel.getText().toString();
                Lien = lien.getText().toString();

                //si tous les champs sont remplis
                if (!Nom.isEmpty() && !Prenom.isEmpty() && !Tel.isEmpty() && !Lien.isEmpty() && !Nom.equals("") && !Prenom.equals("") && !Tel.equals("") && !Lien.equals("")) {
                    //si il s'agit d'un nouveau contact
                  if(newC == true){
                    // addContact appends at the end of the list; no index is needed.
                    addContact(Nom, Prenom, Tel, Lien);
                  }
                    //si c'est une modification
                  else{
                      // index must name an existing entry here, since ModifyContact reads
                      // points[index].
                      ModifyContact(index, Nom, Prenom, Tel, Lien);
                  }
                  // fin runs as soon as the request is queued, so the list screen opens before the
                  // server answers; a later error listener still restores the singleton.
                  fin();
                }
                //si pas tout les champs remplis
                else{
                    // With a missing field the screen stays open with its text so the user can
                    // complete it.
                    Toast.makeText(getApplicationContext(), R.string.remplir_champs, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Opens the contact list and ends this activity, so going back does not return to the form.
     */
    public void fin(){
        Intent intent = new Intent(this, ContactsActivity.class);
        // The editor under this screen lists the old contacts: it closes too.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
    //cette méthode permet d'ajouter un contact partagé
    public void addContact(String nom, String prenom, String tel, String lien){



        // Snapshot of the current list; it is never modified and is what the error listener
        // restores.
        final Shared_contactsModel[] points = Shared_contacts.getInstance(getApplicationContext()).getAll();
        len = points == null ? 0 : points.length;
        // Example: with 3 contacts points2 has 4 slots, the copies fill 0 to 2 and the new contact
        // goes to 3.
        final Shared_contactsModel[] points2 = new Shared_contactsModel[len+1];
        for (int k = 0; k < len; k++) {
            // Each entry is copied into a new model with its _id, so the rewritten array shares no
            // objects with the snapshot.
            points2[k] = new Shared_contactsModel();
            points2[k].set_id(points[k].get_id());
            points2[k].setFirstname(points[k].getFirstname());
            points2[k].setLastname(points[k].getLastname());
            points2[k].setMobilePhoneNumber(points[k].getMobilePhoneNumber());
            points2[k].setRelationship(points[k].getRelationship());
        }
        // The new entry gets its _id from the server's answer.
        points2[len] = new Shared_contactsModel();
        points2[len].setFirstname(prenom);
        points2[len].setLastname(nom);
        points2[len].setMobilePhoneNumber(tel);
        points2[len].setRelationship(lien);

        // The local list is replaced before the request is sent; a failure puts the old one back.
        Shared_contacts.getInstance(getApplicationContext()).setAll(points2);

        final Context ctxt = getApplicationContext();
        // Only the serial number of the user's first device goes in the body; getDevices must hold
        // at least one device.
        String Dev = User.getInstance(ctxt).getDevices()[0].getSerialNumber();
        final String token = Session.getInstance(ctxt).getToken();
        JSONObject jsonBody;
        try {
            jsonBody = new JSONObject();
            // Body shape: serialNumber at the top and the four contact fields under sharedContact,
            // with firstname taken from prenom and lastname from nom.
            jsonBody.put("serialNumber", String.valueOf(Dev));
            JSONObject sharedContact = new JSONObject();
            sharedContact.put("firstname", String.valueOf(prenom));
            sharedContact.put("lastname", String.valueOf(nom));
            sharedContact.put("mobilePhoneNumber", String.valueOf(tel));
            sharedContact.put("relationship", String.valueOf(lien));
            jsonBody.put("sharedContact", sharedContact);

            // Final copy of the new slot's position for the listener, since len is a field that
            // can be set again later.
            final int added = len;
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.POST, "https://data.service.example/api/device/sharedContact", jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Reads the _id from the sharedContact object of the answer into the
                            // appended entry, then stores the array again so the singleton holds
                            // it with its id.
                            points2[added].set_id(response.optJSONObject("sharedContact").optString("_id"));
                            Shared_contacts.getInstance(ctxt).setAll(points2);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The server did not take the change: the list goes back to what it holds.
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
            // Adding request to volley request queue
            ApplicationController.getInstance(ctxt).addToRequestQueue(sr);
        } catch (JSONException e) {
            // If building the body throws, no request is queued and the local list keeps the new
            // entry.
            e.printStackTrace();
        }
    }

    //cette méthode permet de modifier un contact partagé
    public void ModifyContact(int i, String nom, String prenom, String tel, String lien){
        // Snapshot kept for the error listener; it must hold an entry at i.
        final Shared_contactsModel[] points = Shared_contacts.getInstance(getApplicationContext()).getAll();
        Shared_contactsModel[] points2 = new Shared_contactsModel[points.length];
        // The id is read from the old array before it is replaced.
        String id = points[i].get_id();
        // Example: with 3 contacts and i = 1, entries 0 and 2 are copied, and entry 1 is rebuilt
        // from the form values.
        for (int k = 0; k < points.length; k++) {
            if(k!=i){
                points2[k] = new Shared_contactsModel();
                points2[k].set_id(points[k].get_id());
                points2[k].setFirstname(points[k].getFirstname());
                points2[k].setLastname(points[k].getLastname());
                points2[k].setMobilePhoneNumber(points[k].getMobilePhoneNumber());
                points2[k].setRelationship(points[k].getRelationship());
            }
            else{
                // The rebuilt entry keeps its _id, which the PUT body below sends too.
                points2[k] = new Shared_contactsModel();
                points2[k].set_id(id);
                points2[k].setFirstname(prenom);
                points2[k].setLastname(nom);
                points2[k].setMobilePhoneNumber(tel);
                points2[k].setRelationship(lien);
            }
        }
        // The local list is replaced before the PUT is sent, as in addContact.
        Shared_contacts.getInstance(getApplicationContext()).setAll(points2);

        final Context ctxt = getApplicationContext();
        String Dev = User.getInstance(ctxt).getDevices()[0].getSerialNumber();
        final String token = Session.getInstance(ctxt).getToken();
        JSONObject jsonBody;
        try {
            jsonBody = new JSONObject();
            jsonBody.put("serialNumber", String.valueOf(Dev));
            JSONObject sharedContact = new JSONObject();
            sharedContact.put("_id", String.valueOf(id));
            sharedContact.put("firstname", String.valueOf(prenom));
            sharedContact.put("lastname", String.valueOf(nom));
            sharedContact.put("mobilePhoneNumber", String.valueOf(tel));
            sharedContact.put("relationship", String.valueOf(lien));
            jsonBody.put("sharedContact", sharedContact);

            // Same path as the POST in addContact but with PUT; the _id in the body names the
            // contact to change.
            JsonObjectRequest sr = new JsonObjectRequest(Request.Method.PUT, "https://data.service.example/api/device/sharedContact", jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // The server did not take the change: the list goes back to what it holds.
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
            // Adding request to volley request queue
            ApplicationController.getInstance(ctxt).addToRequestQueue(sr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
