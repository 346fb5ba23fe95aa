/*
 * Lets a user sign up and, on success, opens MainActivity logged in as the new customer.
 * createAccount validates four form fields and hands them to CreateAccountTask, which posts them
 * as a form to the signup endpoint on a background thread. The task reads customer_id from the
 * JSON reply and passes it as the "cid" extra. Every message to the user goes through
 * runOnUiThread because doInBackground runs off the main thread.
 */
package com.eltatro.charizma;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.json.JSONObject;

public class create_account extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);
    }

    /**
     * All four checks run before error is tested, so every empty field gets its own error in one
     * pass; text of only spaces counts as filled.
     */
    public void createAccount(View v)
    {
        Boolean error = false;

        try {
            EditText obj_txt_name = findViewById(R.id.txt_account_fullname);
            String name = obj_txt_name.getText().toString();

            EditText obj_txt_email = findViewById(R.id.txt_account_email);
            String email = obj_txt_email.getText().toString();

            EditText obj_txt_pass = findViewById(R.id.txt_account_password);
            String pass = obj_txt_pass.getText().toString();

            EditText obj_txt_phone = findViewById(R.id.txt_account_phone);
            String phone = obj_txt_phone.getText().toString();

            if (name.equals("")) {
                obj_txt_name.setError("Please enter your full name");
                error = true;
            }
            if (email.equals("")) {
                obj_txt_email.setError("Please enter your email address");
                error = true;
            }
            if (phone.equals("")) {
                obj_txt_phone.setError("Please enter your cell number");
                error = true;
            }
            if (pass.equals("")) {
                obj_txt_pass.setError("Please enter your password");
                error = true;
            }

            if (!error) {
                // Argument order must match the params indexes read in doInBackground: name,
                // email, pass, phone.
                new CreateAccountTask().execute(name, email, pass, phone);
            }
        } catch (Exception ex) {
            // Any failure while reading the views or starting the task ends in this generic toast.
            Toast.makeText(this, "Error while processing...", Toast.LENGTH_SHORT).show();
        }
    }

    private class CreateAccountTask extends AsyncTask<String, Integer, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String name = params[0];
            String email = params[1];
            String pass = params[2];
            String phone = params[3];

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(create_account.this, "Signing up...", Toast.LENGTH_SHORT).show();
                }
            });

            // A new client is built per sign-up attempt; execute() below blocks this worker thread
            // until the server replies.
            OkHttpClient client = new OkHttpClient();
            RequestBody body = new FormEncodingBuilder()
                    .add("name", name)
                    .add("email", email)
                    .add("pass", pass)
                    .add("phone", phone)
                    .build();

            Request request = new Request.Builder()
                    .url("https://www.shop.example/app_server/signup.aspx")
                    .post(body)
                    .build();

            try
            {
                Response response = client.newCall(request).execute();
                String jsonData = response.body().string();
                JSONObject Jobject = new JSONObject(jsonData);
                // getString throws if the reply is not JSON or lacks customer_id, which reaches
                // the catch and shows the same error toast as an empty id.
                String c_id = Jobject.getString("customer_id");

                if(c_id != null && !c_id.isEmpty() && !c_id.equals(""))
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(create_account.this, "Logged in...", Toast.LENGTH_LONG).show();
                        }
                    });

                    // MainActivity reads this "cid" extra and saves it in preferences; finish then
                    // closes the sign-up screen.
                    Intent i = new Intent(getBaseContext(), MainActivity.class);
                    i.putExtra("cid", c_id);
                    startActivity(i);
                    finish();
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(create_account.this, "Error while signing up...", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (Exception ex)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(create_account.this, "Error while signing up...", Toast.LENGTH_LONG).show();
                    }
                });
            }

            return null;
        }

        /**
         * No progress is ever published and every outcome is handled inside doInBackground, so
         * these overrides are empty.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {}

        @Override
        protected void onPostExecute(Void result) {}
    }
}
