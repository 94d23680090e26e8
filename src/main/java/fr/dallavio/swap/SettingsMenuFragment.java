/*
 * Builds the settings menu, with four buttons that swap a detail settings fragment into the
 * settings container and one that asks for logout confirmation. Each display method looks up an
 * existing fragment by its class's simple name and creates one only when none is found. It then
 * replaces the container's content with that fragment under the same tag and pushes the change on
 * the back stack, so Back returns to the previous content. The view references are set in
 * onCreateView and cleared in onDetach.
 */
package fr.dallavio.swap;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

/**
 * Fragment displaying the settings menu.
 *
 */
public class SettingsMenuFragment extends Fragment {

    private ImageButton btnProfile, btnDevice, btnNotif, btnInfo;
    private Button btnLogout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the framework adds the returned view to container itself.
        View v = inflater.inflate(R.layout.fragment_settings_menu, container, false);

        btnProfile = (ImageButton) v.findViewById(R.id.btnProfile);
        btnDevice = (ImageButton) v.findViewById(R.id.btnDevice);
        btnNotif = (ImageButton) v.findViewById(R.id.btnNotif);
        btnInfo = (ImageButton) v.findViewById(R.id.btnInfo);
        btnLogout = (Button) v.findViewById(R.id.btnLogout);

        btnProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnProfileClick();
            }
        });

        btnDevice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnDeviceClick();
            }
        });

        btnNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnNotifClick();
            }
        });

        btnInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnInfoClick();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnLogoutClick();
            }
        });

        return v;
    }

    private void doBtnProfileClick() {

        displaySettingsProfileFragment();
    }

    private void doBtnDeviceClick() {

        displaySettingsDeviceFragment();
    }

    private void doBtnNotifClick() {

        displaySettingsNotificationsFragment();
    }

    private void doBtnInfoClick() {

        displaySettingsInfoFragment();
    }

    private void doBtnLogoutClick() {

        // Logout is left to the confirmation dialog, shown through the fragment manager under its
        // class's simple name.
        new ConfirmLogoutDialog().show(getFragmentManager(),
                ConfirmLogoutDialog.class.getSimpleName());
    }

    public void displaySettingsProfileFragment() {

        String tag = SettingsProfileFragment.class.getSimpleName();

        // Reuses a fragment already registered under this tag, so repeated taps do not build a new
        // instance each time.
        Fragment f = getFragmentManager().findFragmentByTag(tag);

        if (f == null) {
            f = new SettingsProfileFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // The four animators are enter, exit, pop-enter and pop-exit, so the same open animations
        // also play when Back pops this change.
        ft.setCustomAnimations(
                R.animator.activity_open_enter,
                R.animator.activity_open_exit,
                R.animator.activity_open_enter,
                R.animator.activity_open_exit
        );
        // The same tag is passed here so that the lookup above can find this fragment on a later
        // tap.
        ft.replace(R.id.settings_fragment_container, f, tag);
        // The entry gets no name, and Back pops it to restore the container's previous content.
        ft.addToBackStack(null);
        ft.commit();
    }

    public void displaySettingsDeviceFragment() {

        // Same steps as displaySettingsProfileFragment, with the device fragment and its tag.
        String tag = SettingsDeviceFragment.class.getSimpleName();

        Fragment f = getFragmentManager().findFragmentByTag(tag);

        if (f == null) {
            f = new SettingsDeviceFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.animator.activity_open_enter,
                R.animator.activity_open_exit,
                R.animator.activity_open_enter,
                R.animator.activity_open_exit
        );
        ft.replace(R.id.settings_fragment_container, f, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void displaySettingsNotificationsFragment() {

        // Same steps again, for the notifications fragment.
        String tag = SettingsNotificationsFragment.class.getSimpleName();

        Fragment f = getFragmentManager().findFragmentByTag(tag);

        if (f == null) {
            f = new SettingsNotificationsFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.animator.activity_open_enter,
                R.animator.activity_open_exit,
                R.animator.activity_open_enter,
                R.animator.activity_open_exit
        );
        ft.replace(R.id.settings_fragment_container, f, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    public void displaySettingsInfoFragment() {

        // Same steps again, for the info fragment.
        String tag = SettingsInfoFragment.class.getSimpleName();

        Fragment f = getFragmentManager().findFragmentByTag(tag);

        if (f == null) {
            f = new SettingsInfoFragment();
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setCustomAnimations(
                R.animator.activity_open_enter,
                R.animator.activity_open_exit,
                R.animator.activity_open_enter,
                R.animator.activity_open_exit
        );
        ft.replace(R.id.settings_fragment_container, f, tag);
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the button references when the fragment leaves its activity, and onCreateView
        // sets them again for the next view.
        btnProfile = null;
        btnDevice  = null;
        btnNotif   = null;
        btnInfo    = null;
        btnLogout  = null;
    }
}
