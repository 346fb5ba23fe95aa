/*
 * Signs a customer in, or lets the user continue as a guest or move to sign-up. btnLogin checks
 * the two fields and starts LoginTask, which posts email, password and a fixed key to the login
 * endpoint off the main thread. A non-empty customer_id in the JSON reply goes to MainActivity as
 * "cid" and this screen closes; a guest starts MainActivity with "nologin".
 */
package com.eltatro.charizma;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

public class login extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView or Android throws, so title removal
        // and the fullscreen flag come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_login);
    }

    public void btnLogin(View v)
    {
        EditText obj_txt_email = findViewById(R.id.txtEmail);
        String email = obj_txt_email.getText().toString();

        // matches("") is true only for the empty string; the password is checked only once the
        // email passes, so at most one field shows an error.
        if(email.matches("")) {
            obj_txt_email.setError("Please enter valid email address");
        }
        else {
            EditText obj_txt_pass = findViewById(R.id.txtPass);
            String pass = obj_txt_pass.getText().toString();

            if(pass.matches("")) {
                obj_txt_pass.setError("Please your account password");
            }
            else {
                new LoginTask().execute(email, pass);
            }
        }
    }

    /**
     * Guest entry: "nologin" is the same value MainActivity falls back to when no id arrives.
     */
    public void btnClick(View v)
    {
        Intent i = new Intent(getBaseContext(), MainActivity.class);
        i.putExtra("cid", "nologin");
        startActivity(i);
        finish();
    }

    /**
     * This screen is not finished, so Back from sign-up returns here.
     */
    public void btnSignup(View v)
    {
        Intent i = new Intent(getBaseContext(), create_account.class);
        startActivity(i);
    }

    private class LoginTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            // params follow the execute order in btnLogin: email, then password.
            final String email = params[0];
            String pass = params[1];

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(login.this, "Logging in...", Toast.LENGTH_SHORT).show();
                }
            });

            OkHttpClient client = new OkHttpClient();
            // The server field is "password", with a "key" of "login" alongside; execute() below
            // blocks this worker thread.
            RequestBody body = new FormEncodingBuilder()
                    .add("email", email)
                    .add("password", pass)
                    .add("key", "login")
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.shop.example/app_server/login.aspx")
                    .post(body)
                    .build();

            try
            {
                Response response = client.newCall(request).execute();
                String jsonData = response.body().string();
                JSONObject Jobject = new JSONObject(jsonData);
                // A reply that is not JSON or lacks customer_id throws into the catch, showing the
                // same failure toast as an empty id.
                String c_id = Jobject.getString("customer_id");

                if(c_id != null && !c_id.isEmpty())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(login.this, "Logged in...", Toast.LENGTH_LONG).show();
                        }
                    });

                    Intent i = new Intent(getBaseContext(), MainActivity.class);

                    i.putExtra("cid", c_id);

                    startActivity(i);
                    // finish removes the login screen once MainActivity has been started.
                    finish();
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(login.this, "Login Failed...", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (Exception ex)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(login.this, "Login Failed...", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * Progress is never published and results are handled in doInBackground, so these are
         * empty.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Void result) {}
    }
}
