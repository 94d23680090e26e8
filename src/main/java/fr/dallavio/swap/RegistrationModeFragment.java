package fr.dallavio.swap;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import fr.dallavio.swap.singletons.RegistrationMode;

/**
 * The RegistrationModeFragment class: allows the user to choose between the product key
 * registration mode and the invitation key registration mode.
 */
public class RegistrationModeFragment extends Fragment {

    // Views
    private Button btnRegistrationProductKeyMode;
    private Button btnRegistrationInvitKeyMode;

    /**
     * onCreate: method called during the creation of the fragment. This should only occur once at
     * the first creation of the Fragment. It sets the soft input mode of the window.
     * @param savedInstanceState    Last saved fragment state
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This sets the soft input mode on the host activity's window. It therefore applies to the
        // whole activity, not only to this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    /**
     * onCreateView: this Method is called during the creation phase of the Fragment. It is in this method that we will let Android know what is the
     * XML UI design matching this fragment. We are also getting the registration mode btns and setting their listeners.
     * @param inflater           LayoutInflater that will inflate the UI design.
     * @param container          Container that will receive our inflated design.
     * @param savedInstanceState Last saved bundle state. Not used here.
     * @return                   A view corresponding to the Fragment's layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_registration_mode, container, false);

        // Views
        btnRegistrationProductKeyMode = (Button) view.findViewById(R.id.btn_registration_product_key_mode);
        btnRegistrationInvitKeyMode = (Button) view.findViewById(R.id.btn_registration_invit_key_mode);

        // Listeners
        btnRegistrationProductKeyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRegistrationProductKeyModeHandler();
            }
        });
        btnRegistrationInvitKeyMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnRegistrationInvitKeyModeHandler();
            }
        });

        return view;
    }

    /**
     * Handle the button registration product key mode click - Set the registration mode of the application
     * to product mode (0), which means that the new user will register as the device caregiver and then creates
     * its patient in the system
     */
    private void btnRegistrationProductKeyModeHandler() {
        // The mode is stored before the fragment is replaced, since RegisterUserProfileActivity
        // reads it in its onCreate.
        RegistrationMode.getInstance(getActivity()).setMode(0);
        // The host must be a RegistrationActivity, because the next step casts getActivity() to
        // that class.
        closeAndShowNextFragment();
    }

    /**
     * Handle the button registration invitation key mode click - Set the registration mode of the application to invitation mode (1)
     * to let the user know that it will create its personal account in the system but he will share his patient with the
     * owner of the device caregiver account
     */
    private void btnRegistrationInvitKeyModeHandler() {
        // Mode 1 sends RegisterUserProfileActivity down the invited-user path instead of opening
        // the patient form.
        RegistrationMode.getInstance(getActivity()).setMode(1);
        closeAndShowNextFragment();
    }

    /**
     * closeAndShowNextFragment: Calls the closeRegistrationModeFragment method of the current activity
     * to signal that the content of the current fragment can be destroy (this fragment) and the
     * one next in line show up on the screen
     */
    private void closeAndShowNextFragment(){
        ((RegistrationActivity) getActivity()).closeRegistrationModeFragment();
    }
}
