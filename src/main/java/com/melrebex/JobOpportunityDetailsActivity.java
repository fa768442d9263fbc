/*
 * Shows one job vacancy taken from the "jobdesc" intent extra and fills the summary fields from
 * it. It then fetches the description, contract duration and document path through
 * DownloadJSONData, and the reply comes back in getJSONData. The Apply button opens
 * ApplyForJobActivity when a member id is stored in the shared preferences. Otherwise it goes
 * through LoginActivity with request code 1 and continues in onActivityResult when that screen
 * returns result 500. The Download button depends on filePath, which is set only after the detail
 * reply is parsed, and then goes through the storage permission check before it starts the
 * DownloadDocumentManager service.
 */
package com.melrebex;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadDocumentManager;
import com.melrebex.utility.DownloadJSONData;

import java.util.HashMap;

import org.json.JSONObject;

public class JobOpportunityDetailsActivity extends AppCompatActivity implements Callback {

    /**
     * Deserialized from the launching intent in onCreate, which reads it at once, so the extra
     * must be present when the activity starts.
     */
    JobVacancyDetail jobVacancyDetail;
    TextView tvCompanyName, tvAddress, tvLocation, tvJobType, tvPostDate, tvNoOfVacancy, tvMinExp,
            tvPosition, tvJobDesc, tvEntryDate, tvDurationOfContract,tvSalary ;

    LinearLayout llContractDuration;
    Button btApplyNow, btDownload;

    ProgressDialog pd;
    SharedPreferences sp;
    /**
     * Filled from the detail reply in getJSONData and null until that reply is parsed, which is
     * why the Download handler checks filePath first.
     */
    String fileName, filePath;
    /**
     * Request code passed to requestPermissions and matched in askPermission and
     * onRequestPermissionsResult; because it is a final int initialised with a constant, it can
     * serve as a case label.
     */
    final int RUNTIME_PERMISSION = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_job_opportunity_details);
        getSupportActionBar().setTitle("Vacancy Detail");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        jobVacancyDetail = (JobVacancyDetail) getIntent().getSerializableExtra("jobdesc");

        // Same preferences file that LoginActivity writes the credentials and member id into.
        sp = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);

        Log.v("COMPANYNAME","----"+jobVacancyDetail.getName());

        tvCompanyName = (TextView) findViewById(R.id.tv_detail_companyname);
        tvAddress = (TextView) findViewById(R.id.tv_detail_address);
        tvLocation = (TextView) findViewById(R.id.tv_detail_location);
        tvPosition = (TextView) findViewById(R.id.tv_detail_job_title);
        tvPostDate = (TextView) findViewById(R.id.tv_detail_posted_time);
        tvNoOfVacancy = (TextView) findViewById(R.id.tv_detail_noof_vacancy);
        tvSalary= (TextView) findViewById(R.id.tv_detail_salary);
        tvMinExp = (TextView) findViewById(R.id.tv_detail_min_experience);
        tvJobDesc = (TextView) findViewById(R.id.tv_detail_job_desc);
        tvEntryDate = (TextView) findViewById(R.id.tv_detail_entry_date);
        tvJobType = (TextView) findViewById(R.id.tv_detail_job_type);
        tvDurationOfContract = (TextView) findViewById(R.id.tv_detail_contractduration);
        llContractDuration = (LinearLayout) findViewById(R.id.ll_contract_duration);

        btApplyNow = (Button) findViewById(R.id.bt_apply_now);
        btDownload = (Button) findViewById(R.id.bt_download);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Read on every onStart, so coming back from LoginActivity rereads it and the Apply
        // listener below captures the fresh value.
        final String memberid = sp.getString("memberid","");
        // Starts the request before the summary fields are filled; the description and contract
        // fields are set later, when the reply reaches getJSONData. Because this runs in onStart,
        // every return to the screen fetches the details again.
        loadDetail();
        tvCompanyName.setText(jobVacancyDetail.getName());
        tvAddress.setText(jobVacancyDetail.getAddress());
        tvPostDate.setText(jobVacancyDetail.getPostedTime());
        tvPosition.setText(jobVacancyDetail.getPosition());
        tvSalary.setText(jobVacancyDetail.getMaxExp());
        tvMinExp.setText(String.valueOf(jobVacancyDetail.getMinExp()));
        tvNoOfVacancy.setText(String.valueOf(jobVacancyDetail.getNoOfVacancy()));
        tvLocation.setText(jobVacancyDetail.getLocation());
        tvEntryDate.setText(jobVacancyDetail.getEntryDate());
        tvJobType.setText(jobVacancyDetail.getJobType());

        btApplyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored value is the Base64 text written by LoginActivity, and any non-empty
                // value counts as logged in.
                if (!memberid.equals("") && !memberid.isEmpty()) {
                    Intent intent = new Intent(JobOpportunityDetailsActivity.this, ApplyForJobActivity.class);
                    intent.putExtra("id", String.valueOf(jobVacancyDetail.getId()));
                    startActivity(intent);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                } else {
                    Log.d("MEMBERID BLANK-",""+memberid);
                    // Not logged in: the isJobVacancy flag makes a successful login return 500,
                    // which onActivityResult turns into the apply screen.
                    Intent intent = new Intent(JobOpportunityDetailsActivity.this, LoginActivity.class);
                    intent.putExtra("isJobVacancy",true);
                    startActivityForResult(intent,1);
                    overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            }
        });

        btDownload.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
                // filePath is null before the reply is parsed and empty when the server sent no
                // document; in both cases the toast is shown and no download starts.
                if(filePath != null && !filePath.equals("")){
                    askPermission(RUNTIME_PERMISSION);
                }else{
                    Toast.makeText(JobOpportunityDetailsActivity.this, "Document is not availbale!", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Posts the stored credentials and the vacancy id to the detail endpoint. With no connection
     * nothing is sent and no dialog appears.
     */
    public void loadDetail() {
        String jobDetailUrl = getResources().getString(R.string.base_URL) +
                getResources().getString(R.string.url_job_vacancy_detail);

        if (ConnectionDetector.checkConnection(this)) {
            // This non-cancellable dialog blocks the screen until the finally block in getJSONData
            // dismisses it.
            pd = new ProgressDialog(this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();

            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("UserName", sp.getString("username",""));
            parameters.put("Password", sp.getString("password",""));
            parameters.put("ArticleId", String.valueOf(jobVacancyDetail.getId()));
            new DownloadJSONData(jobDetailUrl, parameters, this).execute();
        }
    }

    /**
     * Keys are read in order, and a missing key throws into the catch, so fields after it stay
     * unset; for example, a reply without "filepath" leaves filePath null and Download shows the
     * toast.
     */
    @Override
    public void getJSONData(String response) {
        try {

            JSONObject jsonObject = new JSONObject(response);
            tvJobDesc.setText(jsonObject.getString("jobdescription"));

                // Only the job type "Full Time Position", in any letter case, hides the contract
                // row. Any other type shows the row and reads durationofcontract, so the reply
                // must carry that key.
                if(jobVacancyDetail.jobType.equalsIgnoreCase("Full Time Position")){
                    llContractDuration.setVisibility(View.GONE);
                }else{
                    llContractDuration.setVisibility(View.VISIBLE);
                    tvDurationOfContract.setText(jsonObject.getString("durationofcontract"));
                }

                fileName = jsonObject.getString("filename");
                filePath = jsonObject.getString("filepath");

                // An empty path hides the button entirely, so the toast branch in the Download
                // handler mainly covers a reply that has not arrived yet.
                if(filePath.equalsIgnoreCase("")){
                    btDownload.setVisibility(View.GONE);
                }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Guarded because pd exists only when loadDetail found a connection.
            if (pd != null && pd.isShowing()) pd.dismiss();
        }
    }

    @Override
    public void getData(String response, String urlString) {

    }

    /**
     * If WRITE_EXTERNAL_STORAGE is already granted, starts DownloadDocumentManager at once with
     * the document url, file name and an empty parameter map. Otherwise it asks the user and
     * leaves the start to onRequestPermissionsResult. requestPermissions on Activity exists from
     * API 23, hence the annotation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void askPermission(int type){
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION","DOWNLOADING DOC");
            switch (type){
                case RUNTIME_PERMISSION:
                    HashMap<String, String> parameters = new HashMap<>();
                    Intent downIntent = new Intent(this, DownloadDocumentManager.class);
                    downIntent.putExtra("url",filePath);
                    downIntent.putExtra("parameters", parameters);
                    downIntent.putExtra("filename", fileName);
                    startService(downIntent);

                    break;
            }
        } else {
            Log.d("PERMISSION","REQUEST PERMISSION");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
        }
    }

    //----- overriding method that gets called when user selects or rejects permissions -----
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Repeats the service start from askPermission once the user grants the permission.
        // grantResults can be empty when the request is interrupted, hence the length check.
        switch(requestCode){
            case RUNTIME_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");
                    HashMap<String, String> parameters = new HashMap<>();
                    Intent downIntent = new Intent(this, DownloadDocumentManager.class);
                    downIntent.putExtra("url",filePath);
                    downIntent.putExtra("parameters", parameters);
                    downIntent.putExtra("filename", fileName);
                    startService(downIntent);

                } else {
                    // On denial no download starts and no message is shown to the user.
                    Log.d("AFTER PERMISSION","Permission Denied");
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            // The action bar up arrow takes the same path as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("MEMBER EVENT", "RESULT");
        // Request code 1 is the login launched from Apply. LoginActivity returns 500 for the
        // isJobVacancy caller after a successful login, so the user reaches the apply screen
        // without tapping again. Any other result leaves this screen as it is.
        switch (requestCode) {
            case 1:
                Log.d("JOB VACANCY","1");

                switch (resultCode){
                    case 500:
                        Log.d("JOB VACANCY DETAIL","500");
                        Intent intent = new Intent(this, ApplyForJobActivity.class);
                        intent.putExtra("id", String.valueOf(jobVacancyDetail.getId()));
                        startActivity(intent);
                        overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                        break;
                }
                break;
        }
    }

    /**
     * Finishes and plays the reverse slide, so leaving mirrors the push_right_in entry.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
