/*
 * Shows the friends list inside this screen's friends_content container, and its start button
 * opens the main navigation screen and finishes this one, so Back from navigation does not return
 * here.
 */
package com.zalvito.memegram.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.zalvito.memegram.R;
import com.zalvito.memegram.fragment.FriendsListFragment;

public class FriendsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.friends);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.friends_content, new FriendsListFragment(), "friendsList").commit();
    }

    public void onStartButtonClick(View view) {
        startActivity(new Intent(this, NavigationActivity.class));
        finish();
    }
}
