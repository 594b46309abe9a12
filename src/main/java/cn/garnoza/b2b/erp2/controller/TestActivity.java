/*
 * A test screen with three text items for goods, suppliers and customers; tapping one opens
 * BusinessActivity with the matching path.
 */
package cn.garnoza.b2b.erp2.controller;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.garnoza.b2b.erp2.R;

public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_test);

        // The three items differ only in the path they pass to goWebView.
        TextView goodsTextView = (TextView) findViewById(R.id.activity_test_goods);
        TextView supplierTextView = (TextView) findViewById(R.id.activity_test_supplier);
        TextView customTextView = (TextView) findViewById(R.id.activity_test_custom);

        goodsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goWebView("/public/goods");
            }
        });

        supplierTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goWebView("/public/supplier");
            }
        });

        customTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goWebView("/public/customer");
            }
        });

    }

    /**
     * Puts the relative path, such as /public/goods, in the KEY_URL extra of an explicit intent to
     * BusinessActivity; this activity is not finished, so it stays beneath the new screen.
     */
    private void goWebView(String url) {
        Intent mIntent = new Intent();
        mIntent.setClass(this, BusinessActivity.class);
        mIntent.putExtra("KEY_URL", url);
        startActivity(mIntent);
    }

}
