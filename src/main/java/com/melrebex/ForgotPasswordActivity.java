package com.melrebex;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Shows the security question from GetUserNameActivity and resets the password when the answer is
 * right. Result 200 closes GetUserNameActivity too.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements Callback {

    TextView tvQuestion;
    EditText etAnswer, etNewPassword;
    Button btnReset;
    ProgressDialog pd;
    String username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        getSupportActionBar().setTitle("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        username = getIntent().getStringExtra("username");
        tvQuestion = (TextView) findViewById(R.id.tv_security_question);
        etAnswer = (EditText) findViewById(R.id.et_security_answer);
        etNewPassword = (EditText) findViewById(R.id.et_new_password);
        btnReset = (Button) findViewById(R.id.btn_reset_password);
        tvQuestion.setText(getIntent().getStringExtra("securityquestion"));
        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String answer = etAnswer.getText().toString();
                String newPassword = etNewPassword.getText().toString();
                if (answer.equals("")) {
                    etAnswer.setError("Enter Answer");
                } else if (newPassword.equals("")) {
                    etNewPassword.setError("Enter New Password");
                } else if (ConnectionDetector.checkConnection(ForgotPasswordActivity.this)) {
                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("username", username);
                    parameters.put("answer", answer);
                    parameters.put("newpassword", newPassword);
                    pd = new ProgressDialog(ForgotPasswordActivity.this);
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                    new DownloadJSONData(getString(R.string.base_URL) + getString(R.string.url_resetpassword), parameters, ForgotPasswordActivity.this).execute();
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
                setResult(200);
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
