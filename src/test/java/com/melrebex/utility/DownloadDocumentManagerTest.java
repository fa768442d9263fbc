package com.melrebex.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.melrebex.R;
import com.melrebex.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class DownloadDocumentManagerTest {
    Context context;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestSupport.startBackend();
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        context = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the service as Android does and waits for the notification that ends the download. */
    private Notification download(String document, String fileName) throws Exception {
        Intent intent = new Intent(context, DownloadDocumentManager.class)
                .putExtra("url", context.getString(R.string.base_URL) + "docs/" + document)
                .putExtra("parameters", new HashMap<String, String>())
                .putExtra("filename", fileName);
        int id = DownloadDocumentManager.currentID;
        Robolectric.buildService(DownloadDocumentManager.class, intent).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> DownloadDocumentManager.currentID > id);
        return shadowOf(notifications).getNotification(id);
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void documentLandsInDownloadsUnderAFreeOrAnnouncedName() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Notification first = download("tax-update-agenda.txt", "tax-update-agenda.txt");
        assertEquals("Download Complete", text(first));
        File file = new File(downloads, "tax-update-agenda.txt");
        assertTrue(file.length() > 4000);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith("tax-update-agenda.txt"));

        assertEquals("Download Complete", text(download("tax-update-agenda.txt", "tax-update-agenda.txt")));
        assertEquals(file.length(), new File(downloads, "tax-update-agenda(1).txt").length());

        Notification named = download("audit-associate.txt", "");
        assertEquals("audit-associate.txt", String.valueOf(named.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(new File(downloads, "audit-associate.txt").exists());
    }

    @Test
    public void missingDocumentPostsAFailureNotification() throws Exception {
        assertEquals("Download Failed", text(download("missing.txt", "missing.txt")));
    }
}
