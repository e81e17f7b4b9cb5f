/*
 * Shows the user's coin balance, read from Preferences when the screen is created. It also shows
 * three recharge buttons, each passing an amount and its own label to recharge. recharge has an
 * empty body, so only the back button leads anywhere.
 */
package com.kd128.driftbottle.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.kd128.driftbottle.R;
import com.kd128.driftbottle.database.Preferences;

/**
 * 我的充值界面
 */
public class ActivityMyMoney extends Activity implements View.OnClickListener {
    Button balanceButton;

    Handler handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.recharge_main);
        this.findViewById(R.id.title_back_button). setOnClickListener(this);
        handler = new Handler();
        balanceButton = (Button) this.findViewById(R.id.balance_button);
        // The balance is read once here and is not refreshed while the screen stays open.
        balanceButton.setText("您的当前漂流币余额为" + Preferences.getInstance().getMoney());

        this.findViewById(R.id.recharge_12_button).setOnClickListener(this);
        this.findViewById(R.id.recharge_30_button).setOnClickListener(this);
        this.findViewById(R.id.recharge_68_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
       
        if(v.getId() == R.id.title_back_button){
            this.finish();
            this.overridePendingTransition(R.anim.activity_slide_right_in, R.anim.activity_slide_right_out);
       } else if(v.getId() == R.id.recharge_12_button){
            // The button's current label becomes the title; the three buttons pass amounts of 10,
            // 20 and 30.
            String title = ((Button)v).getText().toString();
            recharge(10, title);
       } else if(v.getId() == R.id.recharge_30_button){
           String title = ((Button)v).getText().toString();
           recharge(20, title);
      } else if(v.getId() == R.id.recharge_68_button){
        String title = ((Button)v).getText().toString();
        recharge(30, title);
      }
    }

    // no payment channel is wired up here
    private void recharge(double money, String title){
    }
}
