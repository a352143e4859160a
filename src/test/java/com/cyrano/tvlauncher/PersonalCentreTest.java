/*
 * Checks the login dialog that EmpowerActivity opens on start. Confirming it trims and saves the
 * name and password in the preferences, then finishes the screen. Cancelling leaves the saved pair
 * untouched. The saved account then travels, RC4-encrypted, in the key header of the live screen's
 * play-address request, which a local HTTP server captures.
 */
package com.cyrano.tvlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.cyrano.tvlauncher.utils.Constant;
import com.cyrano.tvlauncher.utils.Rc4;
import com.cyrano.tvlauncher.vod.VodTVLivePlayActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;

/** Job 13: the personal centre's login keeps the account that play requests send. */
public class PersonalCentreTest extends AppRun {

    @Test
    public void loginKeepsTheAccountThatPlayRequestsSend() throws Exception {
        // setup() runs the lifecycle through resume, which is what opens the login dialog read on
        // the next line.
        Activity centre = Robolectric.buildActivity(EmpowerActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.user_name_et)).setText(" alice ");
        ((EditText) login.findViewById(R.id.user_pass_et)).setText("secret");
        // The padded " alice " checks that the name is trimmed before saving, while the password
        // is kept as typed.
        login.findViewById(R.id.wifi_dialog_bt1).performClick();
        assertEquals("alice", prefs().getString("userName", ""));
        assertEquals("secret", prefs().getString("passWord", ""));
        assertTrue(centre.isFinishing());

        // the play-address request carries the account, RC4-encrypted in its "key" header
        VodTVLivePlayActivity live = startApp();
        String[] key = new String[1];
        // Port 0 lets the system choose a free port; the real port is read back from getAddress
        // when the URL is built.
        HttpServer resolver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        resolver.createContext("/", ex -> {
            key[0] = ex.getRequestHeaders().getFirst("key");
            // Only the header matters, so an empty 404 answers the request and lets it fail.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        resolver.start();
        try {
            setField(live, VodTVLivePlayActivity.class, "Client", "http://127.0.0.1:" + resolver.getAddress().getPort());
            call(live, "fetchPlayUrl", "cctv13_zb2");
            waitFor(() -> key[0] != null);
        } finally {
            // Stopped in finally so a timeout in waitFor does not leave the server bound for later
            // tests.
            resolver.stop(0);
        }
        // Two-step decryption: preference Y, decrypted with Constant.numberkey, gives the key that
        // decrypts the captured header.
        String rc4Key = Rc4.decry_RC4(prefs().getString("Y", ""), Constant.numberkey);
        assertTrue(Rc4.decry_RC4(key[0], rc4Key).startsWith("&account=alice&password=secret&series="));
    }

    @Test
    public void cancelLeavesTheKeptAccountAndTheFieldShowsIt() {
        prefs().edit().putString("userName", "bob").putString("passWord", "pw").apply();
        Activity centre = Robolectric.buildActivity(EmpowerActivity.class).setup().get();
        Dialog login = ShadowDialog.getLatestDialog();
        EditText user = login.findViewById(R.id.user_name_et);
        assertEquals("bob", user.getText().toString());
        user.setText("mallory");
        // register_bt1 cancels here: the edited name must not replace the saved bob/pw pair, yet
        // the screen still finishes.
        login.findViewById(R.id.register_bt1).performClick();
        assertEquals("bob", prefs().getString("userName", ""));
        assertEquals("pw", prefs().getString("passWord", ""));
        assertTrue(centre.isFinishing());
    }
}
