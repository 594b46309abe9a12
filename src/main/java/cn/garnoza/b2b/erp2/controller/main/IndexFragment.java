/*
 * Fragment for the index tab that only inflates fragment_index. newInstance returns a fresh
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
 * 首页Tab的内容
 */
public class IndexFragment extends Fragment {

    public static IndexFragment newInstance(String param1, String param2) {
        return new IndexFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the view.
        return inflater.inflate(R.layout.fragment_index, container, false);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
