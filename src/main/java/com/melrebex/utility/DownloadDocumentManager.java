/*
 * Downloads the file named by an intent's "url", "filename" and "parameters" extras into the
 * public Downloads directory and shows its progress in a notification. onHandleIntent builds the
 * query url with buildUrl, reads the headers with a HEAD request to get a file name and mime type,
 * picks a file name that is not taken, then streams the body to disk while calling progressChange.
 * The fields file, mimetype, fileLength, nBuilder and notifyManager carry one download's state
 * from onHandleIntent into progressChange. At 100%, progressChange turns the notification into a
 * tappable "Download Complete" one that opens the file, and registers the file with the system
 * DownloadManager. IntentService handles one intent at a time on its worker thread.
 */
package com.melrebex.utility;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.melrebex.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDocumentManager extends IntentService {
    /**
     * Notification id of the current download. It is static, so all instances share it, and it is
     * raised in the finally block so that each download, failed or not, gets its own notification.
     */
    public static int currentID=1;
    File file;
    /**
     * Expected byte count from the content length. It is -1 when the server sends none, and is
     * then replaced by the number of bytes read.
     */
    int fileLength;
    NotificationCompat.Builder nBuilder;
    NotificationManager notifyManager;
    String mimetype;
    String fileName;
    /**
     * Last percentage shown. progressChange skips repeated values, so notify is not called for
     * every 1024-byte chunk.
     */
    private int lastupdate=0;
    public DownloadDocumentManager() {
        super("DownloadDocumentManager");
    }
    android.app.DownloadManager downloadManager;
    /**
     * Holds the url from the last buildUrl call. onHandleIntent reads this field and does not use
     * the return value.
     */
    public static String built_url;
    public String buildUrl(String FILEURL,HashMap<String, String> Parameters ){
        try {
            StringBuilder postData = new StringBuilder(FILEURL+"?");
            for (String param : Parameters.keySet()) {
                try {
                    postData.append(param + "=" + URLEncoder.encode(Parameters.get(param), "UTF-8") + "&");
                }catch (Exception e){
                    e.printStackTrace();

                }
            }
            // Drops the last character: the trailing '&', or the '?' when there are no parameters,
            // so an empty map leaves just FILEURL.
            built_url=postData.substring(0,postData.length()-1);

        } catch (Exception e) {
            e.printStackTrace();

        }
        return built_url;
    }
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each intent is a new download, so its progress starts again from 0, and it has no
        // notification until one is set up for it.
        lastupdate=0;
        nBuilder=null;
        String FILEURL = intent.getStringExtra("url");
        fileName = intent.getStringExtra("filename");
        HashMap<String, String> postDataParams = (HashMap<String, String>) intent.getSerializableExtra("parameters");
        buildUrl(FILEURL,postDataParams);
        Log.d("FILE_URL", built_url);

        try {
            URL myFileUrl = new URL(built_url);
            HttpURLConnection con=(HttpURLConnection)myFileUrl.openConnection();
            // A HEAD request returns only the headers, so the name and type are known before any
            // body is fetched.
            con.setRequestMethod("HEAD");
            Map<String, List<String>> map = con.getHeaderFields();

            for (Map.Entry<String, List<String>> entry : map.entrySet()) {
                for(String val: entry.getValue() ) {
                    Log.d(entry.getKey(), val);
                }
            }

            con.disconnect();
            // An empty "filename" extra means the name is taken from Content-Disposition: quotes
            // are removed and the text after "filename=" up to the next ';' is kept. For example,
            // attachment; filename="a.pdf"; size=10 gives a.pdf.
            if(fileName.equals("")) {
                fileName = con.getHeaderField("Content-Disposition");
                // Without that header, or without a name in it, the url's last path segment is used.
                if(fileName == null || !fileName.contains("filename="))
                    fileName = "filename=" + new File(myFileUrl.getPath()).getName();
                fileName = fileName.replaceAll("\"", "");
                fileName = fileName.split("filename=")[1].split(";")[0].trim();
                Log.d("FILE NAME", "" + fileName);
            }
            // The mime type is used later for both the view intent and the DownloadManager entry.
            mimetype=con.getHeaderField("Content-Type");
            File mydirectory=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

            if(!mydirectory.exists() ) {

                mydirectory.mkdirs();

            }

            // The file name comes from the server or the intent, so the check below runs before
            // anything is created.
            file= new File(mydirectory.getPath(), fileName);
            // A name such as "../x" resolves outside Downloads and throws here. Because nBuilder
            // is still null at this point, the catch block shows no notification.
            if(!isInsideDirectory(mydirectory, file)){
                throw new IOException("Invalid file name: " + fileName);
            }
            if(file.exists()){
                // Pick the first free name of the form name(i).ext, where ext follows the last dot
                // and a name without one gets none.
                String fileNm[]=file.getName().split("\\.(?=[^.]*$)");
                for(int i=1;i>0;i++){
                    file= new File(mydirectory.getPath(),fileNm[0]+"("+i+")"+(fileNm.length>1 ? "."+fileNm[1] : ""));
                    if(!file.exists())break;

                }
            }
            notifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The channel id is the package name, the same one FirebaseMessangingService uses.
            // Creating a channel whose id already exists adds no second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                // Create the notification channel.
                NotificationChannel notificationChannel = new NotificationChannel(getApplicationContext().getPackageName(),
                        "MelreBex", NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.setDescription(getResources().getString(R.string.channel_desc));
                notificationChannel.enableLights(true);
                notificationChannel.enableVibration(true);
                notificationChannel.setShowBadge(true);

                if (notifyManager != null) {
                    notifyManager.createNotificationChannel(notificationChannel);
                }
            }
            // The builder is kept in a field so that progressChange and the catch block update
            // this same notification. Its being non-null also shows that the notification was
            // posted.
            nBuilder = new NotificationCompat.Builder(this,getApplicationContext().getPackageName());
            nBuilder.setContentTitle(fileName)
                    .setContentText("Downloading")
                    .setOngoing(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentInfo("0%");
            nBuilder.setProgress(100, 0, false);
            // The notification is posted as ongoing at 0% before any bytes are read.
            notifyManager.notify(currentID, nBuilder.build());
            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            // Asking for the content length makes conn connect. HttpURLConnection returns -1 when
            // the length is unknown.
            fileLength = conn.getContentLength();
            FileOutputStream fostr=new FileOutputStream(file);
            // The body is read from a new stream opened on myFileUrl itself.
            InputStream inputStream = new BufferedInputStream(myFileUrl.openStream());

            byte[] data = new byte[1024];
            int count;
            long total = 0;
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // Written first, so the file is whole when its progress reaches 100.
                fostr.write(data, 0, count);
                if (fileLength > 0)
                    progressChange((int) (total*100/fileLength));
            }
            fostr.close();
            inputStream.close();
            conn.disconnect();
            // Without a length from the server, the download is complete when its stream ends.
            if (fileLength <= 0) {
                // Setting fileLength to the number of bytes read gives addCompletedDownload the
                // real size.
                fileLength = (int) total;
                progressChange(100);
            }


        }catch (Exception e){
            e.printStackTrace();

            // nBuilder is null when the failure happens before this download's notification is set
            // up, and then no failure notification is shown.
            if (nBuilder != null && notifyManager != null) {
                nBuilder.setContentText("Download Failed")
                        .setProgress(0, 0, false)
                        .setOngoing(false)
                        .setContentInfo("");
                nBuilder.setAutoCancel(true) ;
                notifyManager.notify(currentID, nBuilder.build());
            }

        }
        finally {
            // The finally block runs on success and on failure, so the next intent never reuses
            // this notification id.
            currentID++;

        }

    }




    /**
     * Canonical paths resolve ".." and symbolic links before the compare. Adding the separator
     * stops "/sdcard/Download2/x" from matching the base "/sdcard/Download".
     */
    private static boolean isInsideDirectory(File directory, File target) throws IOException {
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
    }

    /**
     * Only logs before the normal shutdown.
     */
    @Override
    public void onDestroy() {

        Log.e("DESTROY","DESTROY");
        super.onDestroy();

    }

    /**
     * Needs nBuilder, notifyManager and file to be set by onHandleIntent first. Values equal to
     * lastupdate do nothing, so 100 is handled only once per download.
     */
    void progressChange(int progress){
        if(lastupdate!=progress) {

            lastupdate=progress;

            // Below 100 only the bar and the percent text change, on the same notification id.
            if(progress <100){

                nBuilder.setProgress(100, progress, false).setContentInfo(progress+"%");
                notifyManager.notify(currentID, nBuilder.build());
            }
            else{

                Intent i=new Intent(Intent.ACTION_VIEW);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    Uri fileUri = FileProvider.getUriForFile(DownloadDocumentManager.this,
                            getApplicationContext().getPackageName() + ".provider", file);
                    i.setDataAndType(fileUri, mimetype);
                } else {
                    i.setDataAndType(Uri.fromFile(file), mimetype);
                }
                // The view intent's data is this file, so each completed file has its own
                // PendingIntent. FLAG_UPDATE_CURRENT refreshes the extras of a matching one.
                PendingIntent pendingIntent=PendingIntent.getActivity(DownloadDocumentManager.this,0,i,PendingIntent.FLAG_UPDATE_CURRENT);
                nBuilder.setContentText("Download Complete")
                        .setProgress(0, 0, false)
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setOngoing(false)
                        .setContentInfo("");
                nBuilder.setAutoCancel(true);

                nBuilder.setContentIntent(pendingIntent);
                //Build the notification and issues it with notification manager.
                notifyManager.notify(currentID, nBuilder.build());

                //add to download manager
                downloadManager=(android.app.DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                // Adds the file to the system Downloads list. The true lets the media scanner
                // index it, and the last false stops DownloadManager from posting its own
                // notification, since one is already shown.
                downloadManager.addCompletedDownload(file.getName(),"Attachment downloaded from ICAI-Toronto",true,mimetype,file.getAbsolutePath(),fileLength,false);
            }
        }
    }

}
