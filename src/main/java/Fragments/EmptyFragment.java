/*
 * A placeholder fragment that inflates the main_fragment layout and does nothing beyond lifecycle
 * bookkeeping. It keeps the static isOnTop flag in step with its resumed state and never consumes
 * back presses.
 */
package Fragments;

import Interfaces.OnBackPressedFragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldelio.dapirpi.R;

public class EmptyFragment extends Fragment implements OnBackPressedFragment {

    private static final String TAG = "MainFragment";
    View view;
    public static boolean started = false;

    /**
     * Shared by all instances: true between onResume and onPause, so it reflects whichever
     * instance last changed state.
     */
    public static boolean isOnTop;

    TextView main_name_tv;
    Activity mContext;

    public EmptyFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.main_fragment, container, false);
        mContext = getActivity();
        return view;
    }

    @Override
    public void onPause() {
        isOnTop = false;
        super.onPause();
    }


    @Override
    public void onDetach() {
        super.onDetach();
    }


    @Override
    public void onResume() {
        isOnTop = true;
        super.onResume();
    }

    /**
     * Returns false, leaving the back press to the activity.
     */
    @Override
    public boolean onBackPressedFragment() {
        return false;
    }

}
