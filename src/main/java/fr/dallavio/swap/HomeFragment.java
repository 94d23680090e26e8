/*
 * Shows the start screen's three buttons and passes each click to the host activity, which does
 * the actual navigation. Each handler casts getActivity() to Login2Activity, so this fragment
 * works only when attached to that activity.
 */
package fr.dallavio.swap;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class HomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        Button btnAlreadyRegistered = (Button) v.findViewById(R.id.btn_connection);
        Button btnFirstVisit = (Button) v.findViewById(R.id.btn_register);
        Button btnTutorial = (Button) v.findViewById(R.id.btnTutorial);

        // The login form is not opened here; the host swaps it in so that the change goes onto its
        // back stack.
        btnAlreadyRegistered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnAlreadyRegisteredClick();
            }
        });

        btnFirstVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnFirstVisitClick();
            }
        });
        btnTutorial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doBtnTutorial();
            }
        });

        return v;
    }

    private void doBtnAlreadyRegisteredClick() {
        ((Login2Activity)getActivity()).changeFragment();
    }

    /**
     * Registration is a separate activity, so the host starts it with an intent.
     */
    private void doBtnFirstVisitClick(){
        ((Login2Activity)getActivity()).goToRegisterActivity();
    }
    private void doBtnTutorial(){
        ((Login2Activity)getActivity()).goToTutorialActivity();
    }
}
