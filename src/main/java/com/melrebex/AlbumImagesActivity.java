/*
 * Shows an album's images in an auto-cycling slider, one page of up to twenty at a time. onCreate
 * reads the album URL and name from the launching intent. On the first start only, onStart calls
 * loadImageDetails, which fetches the album JSON behind a progress dialog. getJSONData collects
 * the image URLs into imgArray, marks the album loaded and calls loadImages to fill the slider
 * with the first page. The View More button calls loadImages again for each later page, and count
 * is the cursor into imgArray shared by those calls.
 */
package com.melrebex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;
import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumImagesActivity extends AppCompatActivity implements Callback
{
    TextView tvTitle;
    TextView tvDate;
    Button btnViewMore;
    View view;
    String url, date, title;
    ProgressDialog progressDialog;
    ArrayList<String> imgArray;
    boolean loaded=false;
    int count=0;

    SliderLayout sliderLayout;
    PagerIndicator pagerIndicator;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_album_images);

        getSupportActionBar().setTitle("Album Photos");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        imgArray=new ArrayList<>();

        // The album JSON is fetched from this URL, and the title is written into tvTitle on each
        // start.
        url=getIntent().getStringExtra("albumurl");
        title=getIntent().getStringExtra("albumname");

        tvTitle=(TextView)findViewById(R.id.tv_albumname);

        btnViewMore=(Button)findViewById(R.id.btn_view_more);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        tvTitle.setText(title);

        sliderLayout = (SliderLayout)findViewById(R.id.sliderlayout);
        pagerIndicator=(PagerIndicator)findViewById(R.id.custom_indicator);
        sliderLayout.setCustomIndicator(pagerIndicator);

        // Loads on the first start only; a later start resumes the cycle that onStop stopped.
        if (loaded == false)
            loadImageDetails();
        else
            sliderLayout.startAutoCycle(4000,4000,true);

        // Each click replaces the slider contents with the next page, because count carries over
        // between calls.
        btnViewMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                loadImages();
            }
        });
    }



    public void loadImageDetails()
    {
        // Without a connection only the no-internet dialog shows and loaded stays false, so the
        // next onStart tries again.
        if (ConnectionDetector.checkConnection(getBaseContext()))
        {
            progressDialog=new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();

            // No request parameters are sent; the response is parsed in getJSONData, which
            // dismisses the dialog shown above.
            new DownloadJSONData(url,null,this).execute();
        }
        else
        {
            new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
        }
    }

    @Override
    public void getData(String data, String fileName) {}

    @Override
    public void getJSONData(String jsonString)
    {
        try
        {
            // Expects an object whose galleryData.mainimage holds an array of image URL strings.
            JSONObject jsonMain=new JSONObject(jsonString);

            JSONObject jsonGalleryData=jsonMain.getJSONObject("galleryData");
            JSONArray jsonArray=jsonGalleryData.getJSONArray("mainimage");

            if(jsonArray.length()>0)
            {
                /* Loading Slider Data
                */

                for(int i=0; i<jsonArray.length(); i++)
                {
                    String imageUrl=jsonArray.getString(i);
                    imgArray.add(imageUrl);
                }
            }
            loaded=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            progressDialog.dismiss();
            // Runs even when parsing fails, so the dialog always closes; with an empty imgArray,
            // loadImages hides View More and adds no slides.
            loadImages();
        }
    }

    /**
     * Method to load 20 images
     */
    public void loadImages()
    {
        // The slider holds one page at a time, so the previous slides are dropped before the next
        // batch is added.
        sliderLayout.removeAllSliders();

        for(int i=0; i<20;i++)
        {
            // Catches a call made when every URL is already shown, such as an empty album.
            if (count>=imgArray.size())
            {
                btnViewMore.setVisibility(View.GONE);
                break;
            }

            String imageUrl=imgArray.get(count);

            DefaultSliderView sliderView=new DefaultSliderView(getBaseContext());
            sliderView.setScaleType(BaseSliderView.ScaleType.CenterInside);
            Log.d("IMAGE URL->",imageUrl);
            sliderView.image(imageUrl);
            sliderLayout.addSlider(sliderView);

            count++;

            // Hides View More as soon as the last URL is added, so the button never leads to an
            // empty page. With 45 URLs the calls show 0–19, then 20–39, then 40–44, and the button
            // is hidden when count reaches 45. With exactly 20 URLs it is hidden after the first
            // page.
            if (count>=imgArray.size())
            {
                btnViewMore.setVisibility(View.GONE);
                break;
            }
        }
        sliderLayout.setDuration(4000);
        sliderLayout.startAutoCycle(4000,4000,true);
    }

    /*
        Functionality for Back Menu Button ******************
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // overridePendingTransition applies to the finish just before it, so it has to follow
        // finish.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    protected void onStop()
    {
        // Stops cycling while the activity is hidden; onStart restarts it once loaded is true.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }
}
