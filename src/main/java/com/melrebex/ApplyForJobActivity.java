package com.melrebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Sends the logged-in member's application, with a covering note, for the vacancy in the "id"
 * extra.
 */
public class ApplyForJobActivity extends AppCompatActivity implements Callback {

    EditText etCoverNote;
    Button btnApply;
    ProgressDialog pd;
    SharedPreferences sp;
    String vacancyId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_for_job);
        getSupportActionBar().setTitle("Apply For Job");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        vacancyId = getIntent().getStringExtra("id");
        etCoverNote = (EditText) findViewById(R.id.et_cover_note);
        btnApply = (Button) findViewById(R.id.btn_apply);
        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String coverNote = etCoverNote.getText().toString();
                if (coverNote.equals("")) {
                    etCoverNote.setError("Enter Covering Note");
                } else if (ConnectionDetector.checkConnection(ApplyForJobActivity.this)) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("UserName", sp.getString("username", ""));
                    parameters.put("Password", sp.getString("password", ""));
                    parameters.put("memberid", sp.getString("memberid", ""));
                    parameters.put("ArticleId", vacancyId);
                    parameters.put("CoverNote", coverNote);
                    pd = new ProgressDialog(ApplyForJobActivity.this);
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                    new DownloadJSONData(getString(R.string.base_URL) + getString(R.string.url_apply_job), parameters, ApplyForJobActivity.this).execute();
                } else {
                    new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
                }
            }
        });
    }

    @Override
    public void getData(String key, String value) {

    }

    @Override
    public void getJSONData(String json) {
        try {
            Log.d("response", json);
            JSONObject jsonObject = new JSONObject(json);
            Toast.makeText(getBaseContext(), jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
            if (jsonObject.getString("status").equalsIgnoreCase("success")) {
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pd != null && pd.isShowing()) pd.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }
}
