/*
 * Fragment for the bills tab that only inflates fragment_bills. newInstance returns a fresh
 * fragment with no arguments set.
 */
package cn.garnoza.b2b.erp2.controller.main;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.garnoza.b2b.erp2.R;

/**
 * 制单Tab的内容
 */
public class BillsFragment extends Fragment {

    public static BillsFragment newInstance(String param1, String param2) {
        return new BillsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view.
        return inflater.inflate(R.layout.fragment_bills, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
