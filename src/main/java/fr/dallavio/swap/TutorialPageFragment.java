/*
 * Shows one tutorial page. The page position comes from the fragment's arguments and is used as
 * the index into three parallel typed arrays to pick the page's image, title and text.
 */
package fr.dallavio.swap;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialPageFragment extends Fragment {

    private int pager_position;

    private ImageView ivTutorial;
    private TextView titleTutorial;
    private TextView textTutorial;

    public TutorialPageFragment () {}

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The pager position is given by the Bundle
        Bundle bundle = getArguments();
        // getArguments() must hold the position, which the tutorial adapter sets; a fragment
        // created without arguments throws here.
        pager_position = bundle.getInt(TutorialActivity.PAGER_POSITION_INT);

        Log.d("PAGER_POSITION", ""+pager_position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.fragment_tutorial_page, container, false);
        ivTutorial = (ImageView) rootView.findViewById(R.id.tutorialImage);
        titleTutorial = (TextView) rootView.findViewById(R.id.tutorialTitle);
        textTutorial = (TextView) rootView.findViewById(R.id.tutorialText);

        // Set the image
        int idPageDrawable = getResources().obtainTypedArray(R.array.tutorial_drawables).getResourceId(pager_position, 0);
        // getResourceId falls back to 0 when the position has no entry, so each of the three
        // arrays needs one entry per page for the same index.
        ivTutorial.setImageResource(idPageDrawable);

        // Set the title of the tutorial page
        int idPageTitle = getResources().obtainTypedArray(R.array.tutorial_titles).getResourceId(pager_position, 0);
        titleTutorial.setText(idPageTitle);

        // Set the text of the tutorial page
        int idPageText = getResources().obtainTypedArray(R.array.tutorial_texts).getResourceId(pager_position, 0);
        textTutorial.setText(idPageText);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clears the view references when the fragment detaches, so it holds no views after it
        // leaves the activity.
        ivTutorial = null;
        titleTutorial = null;
        textTutorial =  null;
    }
}
