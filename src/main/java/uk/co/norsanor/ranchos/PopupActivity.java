/*
 * Shows one web page, given by the "url" extra, inside the app under a toolbar titled Info whose
 * back arrow closes the screen.
 */
package uk.co.norsanor.ranchos;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Shows the page at the "url" extra, such as the shop's special message. Up and back close it.
 */
public class PopupActivity extends AppCompatActivity {
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.baseline_arrow_back_white_24);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv_toolbar_title = findViewById(R.id.custom_title);
        tv_toolbar_title.setText("Info");

        webView = findViewById(R.id.webView);
        // A plain WebViewClient keeps pages the content navigates to inside this WebView rather
        // than passing them to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's back arrow arrives as android.R.id.home; finishing returns to the screen
        // that opened the page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
