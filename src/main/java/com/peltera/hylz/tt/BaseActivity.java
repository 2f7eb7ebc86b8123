package com.peltera.hylz.tt;

import android.app.Activity;

/**
 * 游戏界面的基类
 */
public class BaseActivity extends Activity {
}
