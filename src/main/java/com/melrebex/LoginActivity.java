/*
 * Collects a username and password, posts them to the login endpoint through DownloadJSONData and
 * handles the reply in getJSONData. One boolean intent extra, read in onCreate, records which
 * caller opened the screen, and that flag picks the result code: 300 for member registration, 200
 * for profile, 500 for job vacancy, 201 for event registration and 200 for any other caller. On a
 * successful or suspended login, the credentials, name, image path and a Base64-encoded member id
 * are written to the shared preferences file that other screens read. A pending-fees message, when
 * present, is shown in a dialog whose Ok button finishes the activity.
 */
package com.melrebex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melrebex.utility.Callback;
import com.melrebex.utility.ConnectionDetector;
import com.melrebex.utility.DownloadJSONData;
import com.melrebex.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements Callback {

    Button btnLogin;
    EditText etUsername, etPassword;
    Intent intent;
    ProgressDialog pd;
    TextView tvForgotPassword;
    CheckBox cbRememberMe;
    String username, password, loginMsg, memberId, feesPendingMsg;
    /**
     * Caller flags. onCreate sets at most one of them, because the checks form an else-if chain in
     * a fixed order; an intent carrying both eventreg and isprofile is treated as event
     * registration only.
     */
    boolean regevent = false;
    boolean isSubmitVacancy = false;
    boolean isprofile = false;
    boolean isJobVacancy = false;
    boolean isMaterialdownload = false;
    boolean isConstitution = false;
    boolean isMemberReg=false;
    String regLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        intent = getIntent();
        if (intent.hasExtra("eventreg")) {
            regevent = intent.getBooleanExtra("eventreg", false);
            regLink = intent.getStringExtra("reglink");
        } else if (intent.hasExtra("isprofile")) {
            isprofile = intent.getBooleanExtra("isprofile", false);
        } else if (intent.hasExtra("isMemberReg")) {
            isMemberReg = intent.getBooleanExtra("isMemberReg", false);
        } else if (intent.hasExtra("isJobVacancy")) {
            isJobVacancy = intent.getBooleanExtra("isJobVacancy", false);
        } else if (intent.hasExtra("issubmitvacancy")) {
            isSubmitVacancy = intent.getBooleanExtra("issubmitvacancy", false);
        } else if (intent.hasExtra("isMaterialDownload")) {
            isMaterialdownload = intent.getBooleanExtra("isMaterialDownload", false);
        } else if (intent.hasExtra("isconstitution")) {
            // The isconstitution extra is stored in isMaterialdownload, so such callers follow the
            // same path as material download.
            isMaterialdownload = intent.getBooleanExtra("isconstitution", false);
        }

        getSupportActionBar().setTitle("Member Login");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etUsername = (EditText) findViewById(R.id.et_login_username);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        tvForgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
        cbRememberMe = (CheckBox) findViewById(R.id.chk_remember_me);
        btnLogin = (Button) findViewById(R.id.btn_login);
        pd = new ProgressDialog(LoginActivity.this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final SharedPreferences sp = getSharedPreferences(getString(R.string.FILE_CONFIG),Context.MODE_PRIVATE);
        sp.getBoolean("rememberme",false);

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, GetUserNameActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * An empty username is reported before the password, so with both fields empty only the
     * username field shows an error. Text made only of spaces is not empty and is sent as typed.
     */
    public void onClickLoginButton(View view) {
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();

        if (username.equals("")) {
            etUsername.setError("Enter Username");
        } else if (password.equals("")) {
            etPassword.setError("Enter Password");
        } else {
            submitLoginDetails();
        }
    }

    /**
     * The dialog is shown before the connection check. The offline branch dismisses it, and
     * otherwise the finally block in getJSONData does.
     */
    public void submitLoginDetails() {
        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("UserName", username);
        parameters.put("Password", password);
        pd = new ProgressDialog(LoginActivity.this);
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();

        if (ConnectionDetector.checkConnection(LoginActivity.this)) {
            new DownloadJSONData(getString(R.string.base_URL) + getString(R.string.url_login),
                    parameters, this).execute();
        } else {
            pd.dismiss();
            new NoInternetDialog().show(getSupportFragmentManager(), "NoInternet");
        }

    }

    /**
     * For profile and submit-vacancy callers, the up arrow sets result 200 or 202 before
     * finishing, and onBackPressed still runs afterwards.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (isprofile) {
                    this.setResult(200);
                    this.finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                if (isSubmitVacancy) {
                    this.setResult(202);
                    this.finish();
                    overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                }
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Logs, finishes and plays the reverse slide; for a profile caller it also calls
     * setResult(200).
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.d("ON BACK PRESSED","LOGIN");
        if(isprofile){
            this.setResult(200);
            this.finish();
            overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
        }else{
            this.finish();
        }
        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
    }

    @Override
    public void getData(String key, String value) {

    }

    /**
     * Both "success" and "suspendedlogin", in any letter case, store the session. memberid,
     * membername, imagepath and msg must all be present, or getString throws into the catch and
     * nothing is saved.
     */
    @Override
    public void getJSONData(String response) {
        try {
            Log.d("response", response);
            JSONObject jsonObject = new JSONObject(response);
            loginMsg = jsonObject.getString("loginmsg");

            if (loginMsg.equalsIgnoreCase("success") || loginMsg.equalsIgnoreCase("suspendedlogin")) {
                memberId = jsonObject.getString("memberid");
                String fullName = jsonObject.getString("membername");
                String servicePath = jsonObject.getString("imagepath");
                feesPendingMsg = jsonObject.getString("msg");

                SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
                SharedPreferences.Editor spEditor = sharedPreferences.edit();

                spEditor.putString("username", username);
                spEditor.putString("password", password);
                spEditor.putString("fullname", fullName);
                spEditor.putString("serviceimagepath",servicePath);
                // Stored as Base64 with the DEFAULT flag, which ends the output with a line break;
                // for example, id "42" is saved as "NDI=" followed by a newline.
                spEditor.putString("memberid", Base64.encodeToString(memberId.getBytes("UTF-8"), Base64.DEFAULT));
                if (cbRememberMe.isChecked()) {
                    Log.d("REMEMBER ME->","CHECKED");
                    spEditor.putBoolean("rememberme", true);
                }else{
                    Log.d("REMEMBER ME->","UNCHECKED");
                    spEditor.putBoolean("rememberme", false);
                }
                // commit writes synchronously, so the values are stored before the caller's
                // onStart reads them.
                spEditor.commit();

                // Exact-case check: a reply of "SuspendedLogin" saves the session but skips this
                // block. When it matches, result 400 is set unless the caller is submit vacancy,
                // finish is called, and execution still continues into the caller branches below.
                if (loginMsg.equals("suspendedlogin")) {
                    if (!isSubmitVacancy) {
                        this.setResult(400);
                    }
                    this.finish();
                }

                if (isMemberReg) {
                    this.setResult(300);
                    // A non-empty msg holds the pending-fees text. The result code is already set,
                    // and the dialog's Ok button finishes instead of finishing here.
                    if (!feesPendingMsg.equals("")) {
                        alertDialog(feesPendingMsg);
                    } else {
                        this.finish();
                    }

                } else if (isprofile) {
                    this.setResult(200);
                    if (!feesPendingMsg.equals("")) {
                        alertDialog(feesPendingMsg);
                    } else {
                        this.finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }

                } else if (isJobVacancy) {
                    this.setResult(500);
                    if (!feesPendingMsg.equals("")) {
                        alertDialog(feesPendingMsg);
                    } else {
                        this.finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }
                } else if (!regevent) {
                    this.setResult(200);
                    if (!feesPendingMsg.equals("")) {
                        alertDialog(feesPendingMsg);
                    } else {
                        this.finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }

                } else {
                    // Only event registration callers reach this branch.
                    this.setResult(201);
                    if (!feesPendingMsg.equals("")) {
                        alertDialog(feesPendingMsg);
                    } else {
                        this.finish();
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                    }
                }

            }else if (loginMsg.equalsIgnoreCase("failure")) {
                // Failure replies must carry isinactive: 1 means the account is inactive and any
                // other value means wrong credentials. Any other loginmsg only dismisses the
                // dialog.
                if (jsonObject.getInt("isinactive") == 1) {
                    Toast.makeText(getBaseContext(), "Your account is inactive", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getBaseContext(), "Enter Valid Username or Password", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (pd != null && pd.isShowing()) pd.dismiss();
        }
    }

    /**
     * Both branches of the Ok handler finish the activity, so the result code set before the
     * dialog reaches the caller once the user confirms.
     */
    public void alertDialog(String message) {
        android.app.AlertDialog.Builder dialog;
        dialog = new android.app.AlertDialog.Builder(LoginActivity.this);
        dialog.setTitle("Fees Pending Alert")
                .setMessage(message)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (isMemberReg) {
                            LoginActivity.this.finish();
                        } else {
                            LoginActivity.this.finish();
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Closes the login screen with the reverse slide whenever a child returns 200, whatever the
     * request code; other result codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("ACTIVITY RESULT","LOGIN");
        switch (resultCode) {
            case 200:
                Log.d("ACTIVITY RESULT","200");
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_right_out);
                break;

            default:
                break;
        }
    }

}
