/*
 * Shows the policy text from a string resource in a text view, under an action bar with an exit
 * icon and a white background.
 */
package ru.cyvino.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.cyvino.R;

public class PolicyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.policy_layout);
        // The bar is styled only when the theme provides one.
        if (getSupportActionBar()!=null) {
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.exit));
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.white_bg_drawable));
        }
        String policyString=getString(R.string.policy_text);
        TextView policyText=(TextView)findViewById(R.id.text);
        policyText.setText(policyString);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, not only home, acts as back; the item is still passed to the superclass
        // afterwards.
        onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
