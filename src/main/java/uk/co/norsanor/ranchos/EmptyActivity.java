/*
 * Closes itself as soon as it is created, so starting it returns straight to the screen
 * underneath.
 */
package uk.co.norsanor.ranchos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class EmptyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
