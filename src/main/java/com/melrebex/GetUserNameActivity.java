/*
 * Asks for a username in the forgot-password flow and looks up that user's security question. A
 * tap on the next button sends the username to the server through DownloadJSONData, but only when
 * a connection is present, and names this activity as the callback. getJSONData then either opens
 * ForgotPasswordActivity with the question and the username or asks for a valid name. When that
 * screen returns result code 200, this one finishes too, so the flow does not come back to it.
 */
package com.melrebex;

import android.content.Intent;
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

public class GetUserNameActivity extends AppCompatActivity implements Callback {

    EditText etUsername;
    Button btnNext;
    /**
     * Set from the field on each tap and read again in getJSONData, so the username handed on is
     * the one last sent, not whatever the field holds when the answer arrives.
     */
    String username;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_user_name);
        getSupportActionBar().setTitle("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        etUsername = (EditText) findViewById(R.id.et_username);
        btnNext = (Button) findViewById(R.id.btn_security_next);
    }
    protected void onStart() {
        super.onStart();
        // The listener is set again on every start, and setOnClickListener replaces the previous
        // one, so a single listener stays active.
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                username = etUsername.getText().toString();
                // The connection check comes before the empty-field check, so offline the
                // no-internet dialog shows even when the field is empty.
                if (ConnectionDetector.checkConnection(getBaseContext())) {
                    if (username.equals(""))
                        Toast.makeText(getBaseContext(), "Enter Username", Toast.LENGTH_SHORT).show();
                    else {
                        HashMap<String, String> parameterMap = new HashMap<>();
                        parameterMap.put("username", username);
                        // The URL is the base address joined with the forgot-password path, and
                        // the one parameter is the username. The answer comes back through
                        // getJSONData on this activity.
                        new DownloadJSONData(getString(R.string.base_URL) + getString(R.string.url_forgotpassword), parameterMap, GetUserNameActivity.this).execute();
                    }
                } else {
                    NoInternetDialog dialog = new NoInternetDialog();
                    dialog.show(GetUserNameActivity.this.getSupportFragmentManager(), "No Internet");
                }
            }
        });
    }

    @Override
    public void getData(String key, String value) {

    }

    /**
     * Runs when the forgot-password request answers. A missing "UserDetails" or "securityquestion"
     * key, as for an unknown username, throws inside the try, and the user is asked for a valid
     * username.
     */
    @Override
    public void getJSONData(String json) {
        JSONObject jsonResult;
        try{
            jsonResult = new JSONObject(json);
            JSONObject userdetails = jsonResult.getJSONObject("UserDetails");
            String securityquestion = userdetails.getString("securityquestion");
            Log.d("question",securityquestion);
            // An empty question is handled like an unknown user: the screen stays and asks again.
            if(securityquestion != null && !securityquestion.equals("")){
                Intent intent = new Intent(GetUserNameActivity.this,ForgotPasswordActivity.class);
                intent.putExtra("securityquestion",securityquestion);
                intent.putExtra("username",username);
                // Request code 1 is the value onActivityResult matches before it looks at the
                // result code.
                startActivityForResult(intent,1);
                overridePendingTransition(R.anim.push_right_in,
                        R.anim.push_left_out);
            }
            else {
                Toast.makeText(getBaseContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
            }

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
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
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 1){
            // Only result 200 closes this screen as well. Any other result, or a plain back from
            // the next screen, leaves it open so another username can be entered.
            if(resultCode == 200){
                finish();
                overridePendingTransition( R.anim.push_left_in,R.anim.push_right_out);
            }
        }
    }
}
