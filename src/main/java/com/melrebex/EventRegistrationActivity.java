package com.melrebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Registers the logged-in member at the event's "reglink", or unregisters one who already was, and
 * shows the server's answer. MemberEventFragment reloads its list when this returns.
 */
public class EventRegistrationActivity extends AppCompatActivity implements Callback {

    TextView tvMessage;
    ProgressDialog pd;
    SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_registration);
        getSupportActionBar().setTitle("Event Registration");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        sp = getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        tvMessage = (TextView) findViewById(R.id.tv_registration_msg);

        // Posted once: a recreated screen keeps its answer instead of toggling the registration again.
        if (savedInstanceState != null) {
            return;
        }
        if (ConnectionDetector.checkConnection(this)) {
            HashMap<String, String> parameters = new HashMap<>();
            parameters.put("UserName", sp.getString("username", ""));
            parameters.put("Password", sp.getString("password", ""));
            parameters.put("memberid", sp.getString("memberid", ""));
            pd = new ProgressDialog(this);
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();
            new DownloadJSONData(getIntent().getStringExtra("reglink"), parameters, this).execute();
        } else {
            new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
        }
    }

    @Override
    public void getData(String key, String value) {

    }

    @Override
    public void getJSONData(String json) {
        try {
            Log.d("response", json);
            tvMessage.setText(new JSONObject(json).getString("msg"));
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
