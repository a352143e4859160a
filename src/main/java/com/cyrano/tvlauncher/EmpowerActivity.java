/*
 * The personal centre: shows the login dialog. Its login button keeps the entered account in the
 * "cyrano" preferences userName and passWord, which the play-address requests send, and closes.
 */
package com.cyrano.tvlauncher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.cyrano.tvlauncher.view.LoginDialog;

public class EmpowerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final SharedPreferences sp = getSharedPreferences("cyrano", MODE_PRIVATE);
        final LoginDialog.Builder builder = new LoginDialog.Builder(this);
        builder.setPositiveButton("登录", (dialog, which) -> {
            sp.edit().putString("userName", builder.getUserNameEdeText().getText().toString().trim())
                    .putString("passWord", builder.getPassEdeText().getText().toString().trim())
                    .apply();
            dialog.dismiss();
            finish();
        });
        builder.setNeutralButton("取消", (dialog, which) -> {
            dialog.dismiss();
            finish();
        });
        LoginDialog dialog = builder.create();
        builder.getUserNameEdeText().setText(sp.getString("userName", ""));
        dialog.setOnCancelListener(d -> finish());
        dialog.show();
    }
}
