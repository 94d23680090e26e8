/*
 * Builds a tab bar for switching between the map, contacts, articles and settings activities: it
 * highlights the button of the activity hosting it and starts the matching activity when another
 * button is tapped. Each click handler compares the host activity's type with its target, so
 * tapping the current tab starts nothing, except in SettingsActivity, where it closes open
 * SwapPreferenceFragment dialogs and shows the settings menu again if it is not visible. Button
 * references are set in onCreateView and cleared in onDetach.
 */
package fr.dallavio.swap;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import fr.dallavio.swap.custom.fragments.SwapPreferenceFragment;

/**
 * TabMenuFragment is a class that make possible to switch
 * between Maps, Contacts, Articles and Settings activity/fragment
 *
 */
public class TabMenuFragment extends Fragment {

    private ImageButton btnMap;
    private ImageButton btnContacts;
    private ImageButton btnArticles;
    private ImageButton btnSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching to the container; the framework adds the returned view
        // itself.
        View v = inflater.inflate(R.layout.fragment_tab_menu, container, false);

        btnMap = (ImageButton) v.findViewById(R.id.btnMap);
        btnContacts = (ImageButton) v.findViewById(R.id.btnContacts);
        btnArticles = (ImageButton) v.findViewById(R.id.btnArticles);
        btnSettings = (ImageButton) v.findViewById(R.id.btnSettings);

        Activity activity =  getActivity();
        // With no host activity the buttons are neither highlighted nor given click listeners.
        if (activity != null) {

            // On récupère le nom de la classe dans laquelle le fragment a été inséré
            // On modifie le bouton correspondant à l'activité actuelle
            if (activity instanceof Localisation) {
                btnMap.setImageResource(R.drawable.icon_menu_map_on);
            }
            else if (activity instanceof ContactsActivity) {
                btnContacts.setImageResource(R.drawable.icon_menu_contacts_on);
            }
            else if (activity instanceof ArticlesActivity) {
                btnArticles.setImageResource(R.drawable.icon_menu_articles_on);
            }
            else if (activity instanceof SettingsActivity) {
                btnSettings.setImageResource(R.drawable.icon_menu_settings_on);
            }

            // Each listener delegates to a handler that calls getActivity again at click time
            // instead of using the activity read here.
            btnMap.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBtnMapClick();
                }
            });

            btnContacts.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBtnContactsClick();
                }
            });

            btnArticles.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBtnArticlesClick();
                }
            });

            btnSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doBtnSettingsClick();
                }
            });
        }

        return v;
    }

    /**
     * Starts Localisation only when the host is not already Localisation; the contacts and
     * articles handlers follow the same pattern.
     */
    private void doBtnMapClick() {
        Activity activity =  getActivity();
        if (activity != null) {
            if (! (activity instanceof Localisation)) {
                Intent intent = new Intent(activity.getApplicationContext(), Localisation.class);
                startActivity(intent);
            }
        }
    }

    private void doBtnContactsClick() {
        Activity activity =  getActivity();
        if (activity != null) {
            if (! (activity instanceof ContactsActivity)) {
                Intent intent = new Intent(activity.getApplicationContext(), ContactsActivity.class);
                startActivity(intent);
            }
        }
    }

    private void doBtnArticlesClick() {
        Activity activity =  getActivity();
        if (activity != null) {
            if (! (activity instanceof ArticlesActivity)) {
                Intent intent = new Intent(activity.getApplicationContext(), ArticlesActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Outside SettingsActivity this starts it like the other handlers; inside it, the click
     * returns the settings screen to its menu instead.
     */
    private void doBtnSettingsClick() {
        Activity activity =  getActivity();
        if (activity != null) {
            if (! (activity instanceof SettingsActivity)) {
                Intent intent = new Intent(activity.getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
            }
            else {

                /*
                 * All SwapPreferenceFragment dialogs are closed before
                 * the settings menu fragment is displayed
                 */

                Fragment f = getFragmentManager().findFragmentByTag(SettingsMenuFragment.class.getSimpleName());
                // Shows the menu only when the fragment tagged with SettingsMenuFragment's simple
                // name is absent or hidden, so a tap while the menu is visible does nothing.
                if (f == null || !f.isVisible()) {
                    SwapPreferenceFragment.closeAllDialogs();
                    ((SettingsActivity) activity).displaySettingsMenuFragment();
                }
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // On libère les éléments de l'affichage
        btnMap = null;
        btnContacts = null;
        btnArticles = null;
        btnSettings = null;
    }

}
