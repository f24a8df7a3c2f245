/*
 * Logs in with a mobile number and password. onClick validates that both fields are non-empty and
 * checks connectivity before starting LoginTask. LoginTask posts the credentials, a fixed user
 * type, and the stored device id to the login endpoint without auth. It then parses the reply on
 * the UI thread. On success with no user_type, it saves the API key, society details and feature
 * flags in PreferenceStore, opens MainActivity, and finishes this activity.
 */
package tech.torvotec.securityapp.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import tech.torvotec.securityapp.ApiClient;
import tech.torvotec.securityapp.MainActivity;
import tech.torvotec.securityapp.PreferenceStore;
import tech.torvotec.securityapp.R;
import tech.torvotec.securityapp.comman.DeviceUtility;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    EditText  userNameInput,passwordInput;
    private Button loginButton;
    String tag = "LoginActivity";
    private PreferenceStore session;


    private void initViews() {
        userNameInput = findViewById(R.id.input_userName);
        passwordInput = findViewById(R.id.input_pass);
        loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(this);
    }

    /**
     * The first empty field decides the toast, with the username checked before the password. The
     * method returns true only when both fields hold text.
     */
    private boolean validateInputs() {
        String error="";
        if (userNameInput.getText().toString().equals("")) {
            error = "Please Enter Username";
        } else if (passwordInput.getText().toString().equals("")) {
            error = "Please Enter Password";
        } else {
            return true;
        }
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v == loginButton) {
            if (validateInputs()) {
                if (DeviceUtility.isNetworkConnected(this)) {
                    new LoginTask().execute();
                } else {
                    Toast.makeText(this, R.string.please_check_your_internet, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
        DeviceUtility.registerDeviceToken(this);
        initViews();
        session = PreferenceStore.getInstance(this);


    }

    class LoginTask extends AsyncTask {
        ProgressDialog progressDialog;
        /**
         * The field values are copied in onPreExecute on the UI thread, so doInBackground never
         * reads the views.
         */
        String mobileNo = "", password = "";


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(LoginActivity.this);
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.show();
            mobileNo = userNameInput.getText().toString();
            password = passwordInput.getText().toString();
        }

        @Override
        protected String doInBackground(Object... objects) {
            String result = null;
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("mobile_no", mobileNo);
                jsonObject.put("password", password);
                jsonObject.put("user_type_id", "4");
                // The device id is read from PreferenceStore under "deviceId".
                jsonObject.put("device_id", PreferenceStore.getInstance(LoginActivity.this)
                        .getString("deviceId"));
                ApiClient apiClient = new ApiClient();
                result = apiClient.postWithoutAuth("https://backend.example/api/v1/app_login",
                        jsonObject.toString());
                Log.d(tag, "doInBackground: login response received");
                // A successful request returns from inside the try block, which skips the dismiss
                // call further down.
                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (SocketTimeoutException e) {
                // This catch is ordered before IOException because SocketTimeoutException is a
                // subclass of it.
                return "socket timeout";
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached only after a JSONException or a non-timeout IOException. result is still
            // null here, so onPostExecute shows the generic error.
            progressDialog.dismiss();
            return result;

        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String s = (String) object;
            if (s == null) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, "Something Went Wrong Please Try Again Later",
                        Toast
                                .LENGTH_SHORT).show();
                return;
            }
            if (s.equals("socket timeout")) {
                progressDialog.dismiss();
                Toast.makeText(LoginActivity.this, R.string.internet_slow, Toast
                        .LENGTH_SHORT).show();
                return;
            }

            try {
                JSONObject jsonObject = new JSONObject(s);
                Toast toast;
                if (jsonObject.getBoolean("success")) {
                    // isNull is true when user_type is absent or JSON null. Only then does login
                    // proceed; any other user_type value gets the invalid-credential toast.
                    if (jsonObject.isNull("user_type")) {
                        // These writes happen in order. If a later key is missing, the
                        // JSONException leaves the earlier values saved, for example apikey, while
                        // MainActivity is not opened.
                        session.putString("apikey", jsonObject.getString("apikey"));

                        session.putString("society_id", jsonObject.getString("society_id"));
                        session.putString("society_name", jsonObject.getString("society_name"));
                        session.setIntercomEnabled(jsonObject.getBoolean("society_intercom_enabled"));
                        int imageOptional = jsonObject.getInt("visitor_image_optional");
                        // Any non-zero value enables the flag: 1 becomes true and 0 becomes false.
                        session.setVisitorImageOptional(imageOptional != 0);

                        toast = Toast.makeText(LoginActivity.this, jsonObject.getString("message"),
                                Toast.LENGTH_SHORT);
                        toast.show();

                        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                        startActivity(intent);
                        // Finishing removes login from the back stack, so Back from MainActivity
                        // does not return here.
                        finish();
                    } else {
                        toast = Toast.makeText(LoginActivity.this, R.string.invalid_credential, Toast
                                .LENGTH_SHORT);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(LoginActivity.this, jsonObject.getString("message"),
                            Toast.LENGTH_SHORT);
                    toast.show();
                }


            } catch (JSONException e) {
                // This covers an unparsable body or a missing field. The user sees the generic
                // message, and the dismiss call below still runs.
                e.printStackTrace();
                Toast.makeText(LoginActivity.this, "Something Went Wrong Please Try Again Later",
                        Toast
                                .LENGTH_SHORT).show();
            }

            // The early returns above dismiss the dialog themselves. Every other path, including
            // the JSON error path, reaches this line.
            progressDialog.dismiss();

        }
    }
}
