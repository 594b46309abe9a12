/*
 * Inflates the tab item layout without attaching it, because the fragment manager adds the
 * returned view to its container.
 */
package cn.garnoza.b2b.erp2.controller.commons;

import android.app.Fragment;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.garnoza.b2b.erp2.R;

/**
 * 底部Tab项：图标与文字
 */
public class TabbarItemFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tabbar_item, container, false);
    }

    /**
     * Nested contract for hosts; nothing in this class calls it.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
