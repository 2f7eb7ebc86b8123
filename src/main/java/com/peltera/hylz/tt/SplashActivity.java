/*
 * Shows the splash layout for two seconds, then runs an upgrade check and opens MainActivity only
 * after that check reports that it has finished.
 */
package com.peltera.hylz.tt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import net.jaltador.small.UpgradeManager;

public class SplashActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        System.out.println("SplashActivity--->Start");

        setContentView(R.layout.activity_splash);

        RelativeLayout fullScreenLayout = findViewById(R.id.activity_splash);

        // Alpha stays at 1.0 from start to end, so the animation causes no visible fade and serves
        // only as a two-second timer whose end starts the next step.
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 1.0f);
        alphaAnimation.setDuration(2000);
        fullScreenLayout.startAnimation(alphaAnimation);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // MainActivity opens only from onFinish, so if the upgrade check never calls it
                // the app stays on this screen.
                new UpgradeManager(SplashActivity.this).checkUpdate(new UpgradeManager.FinishListener() {
                    @Override
                    public void onFinish() {
                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                        System.out.println("SplashActivity--->End1");
                        startActivity(intent);
                        System.out.println("SplashActivity--->End2");
                        // Finishing the splash removes it from the back stack, so Back from
                        // MainActivity does not return here.
                        finish();
                    }
                });
            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }
}
