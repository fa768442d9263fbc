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

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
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
    private Notification download(String url, String fileName) throws Exception {
        Intent intent = new Intent(context, DownloadDocumentManager.class)
                .putExtra("url", url)
                .putExtra("parameters", new HashMap<String, String>())
                .putExtra("filename", fileName);
        int id = DownloadDocumentManager.currentID;
        Robolectric.buildService(DownloadDocumentManager.class, intent).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> DownloadDocumentManager.currentID > id);
        return shadowOf(notifications).getNotification(id);
    }

    private String docs() {
        return context.getString(R.string.base_URL) + "docs/";
    }

    private static String text(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    private static String title(Notification notification) {
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void documentsLandWholeInDownloadsUnderAFreeOrAnnouncedName() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Notification first = download(docs() + "tax-update-agenda.txt", "tax-update-agenda.txt");
        assertEquals("Download Complete", text(first));
        File file = new File(downloads, "tax-update-agenda.txt");
        assertTrue(file.length() > 4000);
        assertTrue(new String(java.nio.file.Files.readAllBytes(file.toPath())).startsWith("tax-update-agenda.txt"));

        assertEquals("Download Complete", text(download(docs() + "tax-update-agenda.txt", "tax-update-agenda.txt")));
        assertEquals(file.length(), new File(downloads, "tax-update-agenda(1).txt").length());

        assertEquals("audit-associate.txt", title(download(docs() + "audit-associate.txt", "")));
        assertTrue(new File(downloads, "audit-associate.txt").exists());

        String server = serveFiles();
        assertEquals("Download Complete", text(download(server + "big.bin", "big.bin")));
        assertEquals(22000000, new File(downloads, "big.bin").length());
        assertEquals("Download Complete", text(download(server + "chunked.txt", "chunked.txt")));
        assertEquals(3000, new File(downloads, "chunked.txt").length());

        for (String name : new String[]{"notes", "minutes.2026.txt", "notes", "minutes.2026.txt"})
            assertEquals("Download Complete", text(download(server + name, name)));
        assertTrue(new File(downloads, "notes(1)").exists());
        assertTrue(new File(downloads, "minutes.2026(1).txt").exists());

        assertEquals("report.txt", title(download(server + "report.txt", "")));
        assertEquals("bare.txt", title(download(server + "bare.txt", "")));
        assertTrue(new File(downloads, "bare.txt").exists());
    }

    @Test
    public void missingDocumentPostsAFailureNotification() throws Exception {
        assertEquals("Download Failed", text(download(docs() + "missing.txt", "missing.txt")));
    }

    /**
     * A local server whose "big" file is 22 MB, whose "chunked" file has no length, and whose "bare"
     * file has no Content-Disposition. The others announce their name and size there.
     */
    private static String serveFiles() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            long length = name.startsWith("big") ? 22000000 : 3000;
            exchange.getResponseHeaders().set("Content-Type", "text/plain");
            if (!name.startsWith("bare"))
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + "\"; size=" + length);
            boolean head = exchange.getRequestMethod().equals("HEAD");
            exchange.sendResponseHeaders(200, head ? -1 : name.startsWith("chunked") ? 0 : length);
            try (OutputStream out = exchange.getResponseBody()) {
                for (long sent = 0; exchange.getRequestMethod().equals("GET") && sent < length; sent += 1000)
                    out.write(new byte[1000]);
            }
        });
        server.start();
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }
}
