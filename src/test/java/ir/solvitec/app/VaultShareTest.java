/*
 * Tests the bridge's vault storage and its share, clipboard, external-open and exit calls. The
 * vault test reads MediaStore files through the media content provider that Device registers. The
 * share test declares a share target and a chooser in the package manager so that checked activity
 * starts can resolve them. Results reach the page in the callback format from NetTest.cb.
 */
package ir.solvitec.app;

import static ir.solvitec.app.NetTest.cb;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import ir.solvitec.device.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultShareTest {
    Device d;
    final Application app = RuntimeEnvironment.getApplication();

    @Before public void start() throws Exception { d = Device.start(); }

    @Test public void theVaultIsSavedEncryptedInOneFileAndReadBack() throws Exception {
        // An empty vault answers with an empty string.
        assertEquals(cb("v0", ""), d.run("AuraBridge.vaultGet(\"v0\")"));
        d.run("AuraBridge.vaultSave(\"{\\\"a\\\":1,\\\"b\\\":[2,3]}\")");
        // The second save replaces the first rather than adding to it.
        d.run("AuraBridge.vaultSave(\"{\\\"a\\\":1}\")");
        assertEquals(cb("v1", "{\"a\":1}"), d.run("AuraBridge.vaultGet(\"v1\")"));
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = app.getContentResolver().query(files, new String[]{"_id", "_display_name", "relative_path"}, null, null, null)) {
            // Two rows exist: the vault file and a .txt file.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            // The vault is stored under Documents/SolviTec/ with the VAULT_NAME display name.
            assertEquals(MainActivity.VAULT_NAME + " Documents/SolviTec/", c.getString(1) + " " + c.getString(2));
            String stored = new String(app.getContentResolver().openInputStream(Uri.withAppendedPath(files, c.getString(0))).readAllBytes());
            // The stored bytes are not the plain JSON: no quoted key appears in them.
            assertFalse(stored.isEmpty() || stored.contains("\"a\""));
            c.moveToNext();
            assertTrue(c.getString(1).endsWith(".txt"));
        }
    }

    @Test public void shareCopyOpenAndExit() throws Exception {
        // With activity checks on, a share to a package that has no matching activity cannot
        // start.
        shadowOf(app).checkActivities(true);
        ComponentName tg = new ComponentName("org.telegram", "Share"), chooser = new ComponentName("android", "Chooser");
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND, "text/plain"), choose = new IntentFilter(Intent.ACTION_CHOOSER);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        choose.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(tg);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(tg, send);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
        // Sharing to an installed package sends ACTION_SEND with the text extra straight to that
        // package.
        assertEquals("activity: android.intent.action.SEND null org.telegram Bundle[{android.intent.extra.TEXT=hi}]\n", d.run("AuraBridge.shareTo(\"org.telegram\", \"hi\")"));
        String out = d.run("AuraBridge.shareTo(\"ir.missing\", \"hi\")");
        // For a missing package the page is told false, and a chooser is started instead.
        assertTrue(out, out.startsWith("page js: window.__shareResult&&window.__shareResult(false)\nactivity: android.intent.action.CHOOSER null "));
        // Checks are turned off so that the later VIEW intent needs no matching activity.
        shadowOf(app).checkActivities(false);
        d.run("AuraBridge.copyText(\"copied\")");
        assertEquals("copied", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        assertEquals("activity: android.intent.action.VIEW https://x.example/ \n", d.run("AuraBridge.openExternal(\"https://x.example/\")"));
        d.run("AuraBridge.exitApp()");
        // exitApp finishes the activity.
        assertTrue(d.act.isFinishing());
    }
}
