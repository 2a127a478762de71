/*
 * Lists help entries for notification setup and opens NotifyGuideActivity with the guide id of
 * whichever entry is tapped.
 */
package com.ralrilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.allavel.ralrilor.R;

public class NotifyHelpActivity extends Activity {

    private LinearLayout titleback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify_help);

        titleback = (LinearLayout) findViewById(R.id.v_back);

        // The back bar only closes this screen.
        titleback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }

    /**
     * Each of the four entry views maps to an id from 1 to 4, which NotifyGuideActivity uses to
     * pick its title and images; any other view starts nothing.
     */
    public void click(View view) {
        // One intent serves every case; only its id extra differs.
        Intent intent = new Intent(NotifyHelpActivity.this, NotifyGuideActivity.class);

        switch (view.getId()) {
            case R.id.huawei_notify:
                intent.putExtra("id",1);
                startActivity(intent);
                break;
            case R.id.xiaomi_notify:
                intent.putExtra("id",2);
                startActivity(intent);
                break;
            case R.id.meizu_notify:
                intent.putExtra("id",3);
                startActivity(intent);
                break;
            case R.id.other_notify:
                intent.putExtra("id",4);
                startActivity(intent);
                break;
        }
    }
}
