package uk.co.norsanor.ranchos;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The screen the app rests on after start. Its order button opens the web order menu. When the
 * stored settings say the shop has a special message, it is opened once as this screen is created.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    String client_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        client_id = getResources().getString(R.string.client_id);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tv_toolbar_title = findViewById(R.id.custom_title);
        tv_toolbar_title.setText(R.string.app_name);

        Button order_btn = findViewById(R.id.order_btn);
        order_btn.setOnClickListener(this);

        // has_popup is stored by SplashSecondActivity from the settings
        if (savedInstanceState == null && sharedPreferences.getBoolean("has_popup", false)) {
            Intent intent = new Intent(this, PopupActivity.class);
            intent.putExtra("url", "https://orders.example/admin/api/special_message.php?client_id=" + client_id);
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.order_btn) {
            startActivity(new Intent(this, OrderMenuActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }
}
