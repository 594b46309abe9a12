/*
 * Adds navbar behaviour for layouts that include the navbar views. The activity title is mirrored
 * into the navbar title, and the cancel and done buttons can be shown with an icon, text and click
 * listener. The base showMessageBadge no-op is routed to the navbar badge.
 */
package cn.garnoza.b2b.erp2.controller.commons;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.garnoza.b2b.erp2.R;

/**
 * 带导航栏的页面基类：布局include navbar时，标题、左右按钮与消息角标显示在导航栏上
 */
public abstract class BaseBrijoneNavbarActivity extends BaseBrijoneActivity {

    /**
     * Declared here, but this class never calls either method; BusinessActivity calls initView and
     * then initData from onCreate.
     */
    protected abstract void initView();

    protected abstract void initData();

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // The null check lets layouts without a navbar still receive title changes.
        TextView titleView = (TextView) findViewById(R.id.navbar_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void showToolBarCancelButton(int icon, String text, View.OnClickListener listener) {
        // Precondition: the layout must contain the button, because a missing view would make
        // showToolBarButton fail on null.
        showToolBarButton((Button) findViewById(R.id.navbar_cancel), icon, text, listener);
    }

    public void showToolBarDoneButton(int icon, String text, View.OnClickListener listener) {
        showToolBarButton((Button) findViewById(R.id.navbar_done), icon, text, listener);
    }

    private void showToolBarButton(Button button, int icon, String text, View.OnClickListener listener) {
        // The icon goes in the start slot, and an icon of 0 leaves the button with no drawable.
        button.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        button.setText(text);
        button.setOnClickListener(listener);
        button.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the done button's badge for "1" or "true", hides it otherwise.
     */
    public void showMessageBadgeNav(String isShow) {
        boolean show = "1".equals(isShow) || "true".equals(isShow);
        // GONE also frees the badge's space. For example, "1" shows it, while "0" or null hides
        // it.
        findViewById(R.id.navbar_badge).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showMessageBadge(String isShow) {
        showMessageBadgeNav(isShow);
    }
}
