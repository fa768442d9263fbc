/*
 * Lists annual magazines fetched from a JSON endpoint and lets the user download each one's
 * document. onStart calls loadDetails once per view, which posts the saved username and password
 * behind a progress dialog. getJSONData turns the magazines array into AnnualMagazine items and
 * hands them to AnnualMagazineListAdapter. Each row loads its cover with Picasso, and its download
 * button stores the path and name in downloadUrl and fileName. askPermission then starts
 * DownloadDocumentManager at once or requests storage permission, and in that case
 * onRequestPermissionsResult starts it. Since both fields are shared, a download always uses the
 * row clicked last.
 */
package com.melrebex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadDocumentManager;
import com.melrebex.utility.DownloadJSONData;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnualMagazineFragment extends Fragment implements Callback
{
    TextView tvNoData;
    RecyclerView recyclerView;

    ArrayList<AnnualMagazine> arrayList;
    String url;
    ProgressDialog pd;
    HashMap<String,String> parameter;
    /**
     * Set by a row's download click and read when the service starts, which may be after the
     * permission dialog returns.
     */
    String downloadUrl, fileName;

    RecyclerView.Adapter adapter;
    boolean loaded=false;
    SharedPreferences sp;
    View view;

    /**
     * Request code that ties requestPermissions to the matching case in onRequestPermissionsResult
     * and gates the service start in askPermission.
     */
    final int RUNTIME_PERMISSION=200;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view=inflater.inflate(R.layout.layout_recyclerview,container,false);

        tvNoData=(TextView)view.findViewById(R.id.tv_no_data_available);
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        // These preferences supply the stored username and password sent with each load; mode 0
        // keeps the file private to the app.
        sp=getActivity().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),0);

        arrayList=new ArrayList<>();
        // A new view starts with an empty list, so the next start loads it again.
        loaded=false;
        parameter=new HashMap<>();
        // Stays hidden until a load fails; getJSONData shows it when parsing throws.
        tvNoData.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each load refills arrayList, so this guard keeps it from being fetched again on every
        // start.
        if(!loaded)
        {
            loadDetails();
        }
    }

    /**
     * Method to load Annual Magazine Details
     */
    public void loadDetails()
    {
        // The endpoint is the base URL resource joined with the magazine path resource.
        url=getResources().getString(R.string.base_URL)+getResources().getString(R.string.url_annualmagazine);

        // With no connection nothing is shown and loaded stays false, so the list is requested
        // again on the next start.
        if(ConnectionDetector.checkConnection(getActivity()))
        {
            pd=new ProgressDialog(getActivity());
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();

            // Missing credentials are sent as empty strings; the map is reused, so each load
            // overwrites these two keys.
            parameter.put("UserName",sp.getString("username",""));
            parameter.put("Password",sp.getString("password",""));

            new DownloadJSONData(url,parameter,this).execute();
        }
    }

    @Override
    public void getData(String jsondata, String success) { }

    @Override
    public void getJSONData(String jsonString)
    {
        try
        {
            // Expects {"magazines":[{"title","coverimage","filepath"}, ...]}. A missing key
            // throws. Then no adapter is set, the no-data text shows and loaded stays false, so
            // the next start tries again on a cleared list.
            arrayList.clear();
            JSONObject jsonObject = new JSONObject(jsonString);
            JSONArray jsonArray=jsonObject.getJSONArray("magazines");

            // Items parsed before a failing one stay in arrayList, but no adapter is set for them,
            // and the next attempt clears them first.
            for (int i=0; i<jsonArray.length();i++)
            {
                JSONObject objectJSON=jsonArray.getJSONObject(i);
                AnnualMagazine listObj=new AnnualMagazine(objectJSON.getString("title"),objectJSON.getString("coverimage"),objectJSON.getString("filepath"));
                arrayList.add(listObj);
            }

            // A fresh adapter wraps the same arrayList, so the list shows whatever the last
            // successful parse put there.
            adapter=new AnnualMagazineListAdapter(arrayList);
            recyclerView.setAdapter(adapter);
            tvNoData.setVisibility(View.GONE);
            loaded=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            tvNoData.setVisibility(View.VISIBLE);
        }
        finally
        {
            // Dismisses only a dialog that exists and is still showing, whether parsing succeeded
            // or threw.
            if (pd!=null && pd.isShowing())pd.dismiss();
        }
    }

    public void askPermission(int PERMISSION_FOR)
    {
        // When permission is already granted the service starts right away, but only for
        // RUNTIME_PERMISSION; any other code does nothing here.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("PERMISSION","DOWNLOADING DOC");
            if (PERMISSION_FOR==RUNTIME_PERMISSION)
            {
                // The service gets the full file path as url, an empty parameter map, and the last
                // path segment as the file name.
                HashMap<String,String> params=new HashMap<>();

                Intent intent=new Intent(getContext(), DownloadDocumentManager.class);
                intent.putExtra("url",downloadUrl);
                intent.putExtra("parameters",params);
                intent.putExtra("filename",fileName);
                getContext().startService(intent);
            }
        }
        else
        {
            Log.d("PERMISSION","REQUEST PERMISSION");
            // The fragment's own requestPermissions delivers the answer to
            // onRequestPermissionsResult below, with the same code.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},PERMISSION_FOR);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case RUNTIME_PERMISSION:
                // An empty result array counts as a denial; on denial only a log line is written
                // and no download starts.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");
                    HashMap<String,String> params=new HashMap<>();

                    Intent intent=new Intent(getContext(), DownloadDocumentManager.class);
                    intent.putExtra("url",downloadUrl);
                    intent.putExtra("parameters",params);
                    intent.putExtra("filename",fileName);
                    getContext().startService(intent);
                }
                else
                    Log.d("AFTER PERMISSION","Permission Denied");
                break;
        }
    }

    /******************************* Annual Magazine CLASS ******************************************/

    class AnnualMagazine
    {
        /**
         * Title, cover image URL and document path of one magazine, taken as they are from the
         * JSON item.
         */
        String title, coverImage, filePath;

        public AnnualMagazine(String title, String coverImage, String filePath)
        {
            this.title=title;
            this.coverImage=coverImage;
            this.filePath=filePath;
        }

        public String getTitle()
        {
            return title;
        }

        public String getCoverImage()
        {
            return coverImage;
        }

        public String getFilePath()
        {
            return filePath;
        }
    }

    /*********************************  ANNUAL MAGAZINE LIST ADAPTER  ********************************/

    class AnnualMagazineListAdapter extends RecyclerView.Adapter<AnnualMagazineListAdapter.ObjectHolder>
    {
        /**
         * Holds the fragment's list itself, not a copy, so getItemCount follows later changes to
         * arrayList.
         */
        private ArrayList<AnnualMagazine> magazineList;

        public AnnualMagazineListAdapter(ArrayList<AnnualMagazine> arrayFrom)
        {
            magazineList=arrayFrom;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int pos)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_annual_magazine, parent, false);

            // Below API 21 the card shadow is removed; this cast needs the layout's root view to
            // be a CardView.
            if (android.os.Build.VERSION.SDK_INT < 21)
            {
                CardView cardView=(CardView)view;
                cardView.setCardElevation(0);
                cardView.setMaxCardElevation(0);
            }

            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(final ObjectHolder holder, int pos)
        {
            final AnnualMagazine annualMagazine=magazineList.get(pos);

            Log.d("COVER IMG",pos+" "+annualMagazine.getCoverImage());

            holder.tvTitle.setText(annualMagazine.getTitle());

            // The spinner stays until Picasso reports back; onSuccess shows the cover, and onError
            // swaps it for the error text.
            holder.progressBar.setVisibility(View.VISIBLE);

            com.squareup.picasso.Callback imageLoaderCallback = new com.squareup.picasso.Callback() {

                @Override
                public void onSuccess()
                {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.ivCoverImg.setVisibility(View.VISIBLE);
                    holder.tvErrorMsg.setVisibility(View.GONE);
                }

                @Override
                public void onError()
                {
                    holder.progressBar.setVisibility(View.GONE);
                    holder.ivCoverImg.setVisibility(View.GONE);
                    holder.tvErrorMsg.setVisibility(View.VISIBLE);
                }
            };

            // fit() sizes the image to the view's measured bounds, and setting the tag keeps a
            // reference to the callback on the view.
            Picasso.with(getContext()).load(annualMagazine.getCoverImage()).fit().into(holder.ivCoverImg, imageLoaderCallback);
            holder.ivCoverImg.setTag(imageLoaderCallback);

            holder.ibDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // downloadUrl is the whole file path; an empty path shows a toast instead of
                    // starting anything.
                    downloadUrl=annualMagazine.getFilePath();

                    if(!(downloadUrl.equals("")))
                    {
                        fileName = annualMagazine.getFilePath();
                        // Keeps the text after the last slash, so "files/annual/mag.pdf" gives
                        // "mag.pdf", and a path without a slash is used whole.
                        String[] str=fileName.split("/");
                        fileName=str[str.length - 1];

                        askPermission(RUNTIME_PERMISSION);
                    }
                    else
                    {
                        Toast.makeText(getContext(), "Document is not availbale!", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return magazineList.size();
        }

        class ObjectHolder extends RecyclerView.ViewHolder
        {
            TextView tvTitle;
            ImageView ivCoverImg;
            TextView tvErrorMsg;
            ProgressBar progressBar;
            ImageButton ibDownload;

            public ObjectHolder(View v)
            {
                super(v);

                // Row views are looked up once per holder and reused on every bind.
                tvTitle=(TextView)v.findViewById(R.id.tv_magazine_title);
                ivCoverImg=(ImageView) v.findViewById(R.id.iv_magazine_coverimg);
                tvErrorMsg=(TextView)v.findViewById(R.id.tv_error_msg);
                progressBar=(ProgressBar)v.findViewById(R.id.progress_thumbnail);
                ibDownload=(ImageButton)v.findViewById(R.id.ib_magazine_download);
            }
        }
    }
}
