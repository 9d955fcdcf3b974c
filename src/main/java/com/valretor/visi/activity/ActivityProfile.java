/*
 * Runs a profile screen. onCreate fills the views from stored preferences, loads the avatar with
 * Ion, and wires the buttons to edit dialogs and other activities. A new photo flows through
 * pickImage, checkPermissions, the image picker, onActivityResult and ImageLoadTask, which decodes
 * it off the main thread. It then goes to onImageLoaded and uploadPhoto, which posts a signed
 * multipart request and, on success, stores the new image URL and broadcasts a refresh command.
 * Profile, password and PIN edits go through VisiUtils.enqueueApiRequest and share the
 * progressDialog and activity fields set in onCreate, so onCreate must run before any of them.
 */
package com.valretor.visi.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpResponse;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.koushikdutta.ion.IonRequestBuilder;
import com.makeramen.roundedimageview.RoundedImageView;
import com.valretor.visi.R;
import com.valretor.visi.utils.ImageUtils;
import com.valretor.visi.utils.VisiUtils;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityProfile extends AppCompatActivity {
    /**
     * Indeterminate, non-cancelable dialog built once in onCreate. updateProfile, changePin and
     * changePassword show it before enqueueing a request and dismiss it first thing in their
     * callbacks.
     */
    private MaterialDialog progressDialog;
    /**
     * Set to this in onCreate and used as the context by the anonymous listeners and by
     * ImageLoadTask, so it is null until onCreate has run.
     */
    ActivityProfile activity;
    /**
     * Shared ImageUtils instance that launches the picker, post-processes the decoded bitmap and
     * supplies the temp file whose path uploadPhoto sends.
     */
    private final ImageUtils imagePicker = ImageUtils.getInstance();

    /**
     * Shows a determinate progress dialog, then posts the file at imagePath with the mitra id,
     * token, a timestamp transaction id and a signature built from those three values. The dialog
     * is closed in the callback before any result dialog appears.
     */
    private void uploadPhoto(String imagePath) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.content("Loading...");
        // Determinate bar with a maximum of 100, matching the percentage computed in onProgress.
        builder.progress(false, 100, true);
        builder.cancelable(false);
        final MaterialDialog uploadDialog = builder.build();
        uploadDialog.setProgress(0);
        uploadDialog.show();

        // The same trxID feeds both the trxid part and buildSign, so the signature is computed
        // over exactly the values that are sent.
        String trxID = VisiUtils.getCompactTimestamp();
        String idmitra = VisiUtils.getPref(activity, "mitraid");
        String pkey = VisiUtils.getPref(activity, "token");

        IonRequestBuilder uploader = Ion.with(activity);
        IonRequestBuilder builder1 = uploader.load("https://service.example/api/memberapi.php?debug=1&act=setfoto");
        builder1.uploadProgressHandler(new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // The multiplication is done in long before the cast, so large byte counts do not
                // overflow int. For example, 512000 of 2048000 bytes gives 51200000 / 2048000 =
                // 25.
                int progress = (int) (downloaded * 100 / total);
                uploadDialog.setProgress(progress);
            }
        }).setTimeout(15000)
                .addMultipartParts(new com.koushikdutta.async.http.body.StringPart("idmitra", idmitra))
                .addMultipartParts(new com.koushikdutta.async.http.body.StringPart("pkey", pkey))
                .addMultipartParts(new com.koushikdutta.async.http.body.StringPart("trxid", trxID))
                .addMultipartParts(new com.koushikdutta.async.http.body.StringPart("sign", VisiUtils.buildSign(trxID, idmitra, pkey)))
                .setMultipartFile("file", new File(imagePath))
                .asString()
                .setCallback(new com.koushikdutta.async.future.FutureCallback<String>() {
                    @Override
                    public void onCompleted(Exception e, String result) {
                        // Dismissed first so that every branch below, error or success, shows its
                        // message without the progress dialog still on top.
                        uploadDialog.dismiss();
                        if (e != null) {
                            // A null exception message is replaced with a generic text, so the
                            // dialog is not given null.
                            String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                            VisiUtils.showOkDialog(activity, msg);
                        } else {
                            try {
                                JSONObject jsonObject = new JSONObject(result);
                                String header;
                                // The server marks success with the string "1" in "ok". Any other
                                // value shows errmsg, and an empty errmsg becomes "Undefined
                                // error". A missing key throws JSONException, which is handled by
                                // the catch below.
                                if (!jsonObject.getString("ok").equals("1")) {
                                    header = jsonObject.getString("errmsg");
                                    if (header.isEmpty()) header = "Undefined error";
                                    VisiUtils.showOkDialog(activity, header);
                                } else {
                                    // On success the reply must carry both imageurl and okmsg. The
                                    // URL is saved to preferences even when empty, but the avatar
                                    // reload and the broadcast happen only for a non-empty value.
                                    String newImageUrl = jsonObject.getString("imageurl");
                                    header = jsonObject.getString("okmsg");
                                    VisiUtils.savePref(activity, "imageurl", newImageUrl);
                                    if (!newImageUrl.isEmpty()) {
                                        RoundedImageView imageView = (RoundedImageView) findViewById(R.id.image);
                                        // The server's value is appended to the host as a path.
                                        // The fresh timestamp query makes each load a distinct
                                        // URL, so Ion fetches the new picture instead of reusing a
                                        // cached one.
                                        Ion.with(imageView)
                                                .placeholder(R.drawable.image_choose)
                                                .error(R.drawable.image_choose)
                                                .load("http://service.example" + newImageUrl + "?ts=" + VisiUtils.getCompactTimestamp());

                                        // ask listeners to refresh user info
                                        Intent intent = new Intent("doCmd");
                                        // Receivers listening for action "doCmd" with cmd
                                        // "refresh" reload user info. LocalBroadcastManager
                                        // delivers only within this app's process.
                                        intent.putExtra("cmd", "refresh");

                                        //send broadcast
                                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                    }
                                    // The success message is shown whether or not a new URL came
                                    // back.
                                    VisiUtils.showOkDialog(activity, header);
                                }
                            } catch (JSONException e1) {
                                // A parse failure or a missing key is reported with the
                                // exception's own message.
                                String msg = e1.getMessage();
                                if (msg.isEmpty()) msg = "Undefined error";
                                VisiUtils.showOkDialog(activity, msg);
                            }
                        }
                    }
                });
    }

    /**
     * Installs my_toolbar as the action bar with a back arrow. With home-as-up enabled, tapping
     * the arrow delivers android.R.id.home to onOptionsItemSelected, which finishes the activity.
     * It must run after setContentView so the toolbar view exists.
     */
    private void setupToolbar() {
        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        setSupportActionBar(myToolbar);

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar can return null, so the title and up settings are applied only when
        // it is present.
        if (ab != null) {
            ab.setTitle("Profile");
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Returns true when the picker may start. Below API 23 there are no runtime permissions, so it
     * returns true. Otherwise, if either storage write or camera is not granted, it starts a
     * request (through a rationale dialog when the system asks for one) and returns false, so
     * pickImage does not open the picker on this tap.
     */
    private boolean checkPermissions() {
        boolean allOk = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Both permissions are requested together even when only one of them is missing.
                final String[] mPermissionsRequired = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA
                };
                // Whether to show a rationale is decided by the camera permission alone, while the
                // message shown comes from the storage rationale string.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                    showPermissionRationale(getString(R.string.permission_storage_rationale), mPermissionsRequired);
                } else {
                    requestPermissions(mPermissionsRequired);
                }
                allOk = false;
            }
        }
        return allOk;
    }

    private void requestPermissions(String[] permissions) {
        // Request code 40000 identifies this request in the permission-result callback.
        ActivityCompat.requestPermissions(activity, permissions, 40000);
    }

    /**
     * Runs on the main thread from onPostExecute. The bitmap is not uploaded itself; a non-null
     * result only signals that decoding and processing worked, and the upload reads the path of
     * imagePicker's temp file instead.
     */
    private void onImageLoaded(Bitmap bitmap) {
        if (bitmap != null) {
            uploadPhoto(imagePicker.getTempFile().getAbsolutePath());
        } else {
            VisiUtils.showOkDialog(activity, "Can't get image");
        }
    }

    /**
     * Only a positive button is set, so the permissions are requested only when the user presses
     * OK. Dismissing the dialog any other way leaves them unrequested.
     */
    private void showPermissionRationale(String rationale, final String[] permissions) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle("Permission Needed")
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        requestPermissions(permissions);
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Decodes the picked content Uri off the main thread and passes the result to onImageLoaded on
     * the main thread. Only params[0] is read.
     */
    private class ImageLoadTask extends AsyncTask<Uri, Void, Bitmap> {
        /**
         * Holds the intermediate result. loadImage creates a fresh task each time, so this value
         * is never shared between picks.
         */
        Bitmap bitmap;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Bitmap doInBackground(Uri... params) {
            try {
                // openInputStream may return null. In that case the field stays null, and
                // onImageLoaded reports "Can't get image".
                InputStream is = activity.getContentResolver().openInputStream(params[0]);
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                    // The stream is closed right after decoding. processBitmap then transforms the
                    // decoded bitmap, using the activity as context.
                    is.close();
                    bitmap = imagePicker.processBitmap(activity, bitmap);
                }
            } catch (Exception e) {
                // Any exception, such as an unreadable Uri or a failure inside processBitmap, ends
                // as null, so the user sees the error dialog instead of a crash.
                bitmap = null;
            } catch (OutOfMemoryError err) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch.
                // Decoding a large camera photo can exhaust the heap.
                bitmap = null;
                System.gc(); // try to purge unused images from memory
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // onPostExecute runs on the main thread, so onImageLoaded can show dialogs and start
            // the upload directly.
            onImageLoaded(result);
        }
    }

    private void loadImage(Uri data) {
        // A new task is created on each call because an AsyncTask instance can execute only once.
        new ImageLoadTask().execute(data);
    }

    // called once an image has been picked
    public void onImagePicked(Uri uri) {
        // Called from onActivityResult with the chosen image's Uri.
        loadImage(uri);
    }

    /**
     * Sends the name, shop name and address as the saveprofile request. If the reply's ok is "1",
     * it saves the three values, updates the name view and broadcasts a refresh; otherwise it
     * shows errmsg. The edit dialog has already trimmed the inputs and rejected an empty name.
     */
    private void updateProfile(final String name, final String namaloket, final String alamat) {
        progressDialog.show();
        HashMap<String, String> param  = new HashMap<>();
        param.put("nama", name);
        param.put("namaloket", namaloket);
        param.put("alamat", alamat);
        VisiUtils.enqueueApiRequest(activity, "saveprofile", param, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject jsonObject) {
                // Dismissed at the start of the callback so the spinner closes on every outcome.
                progressDialog.dismiss();
                if (e != null) {
                    VisiUtils.showOkDialog(activity, e.getMessage());
                } else {
                    try {
                        String responseCode = jsonObject.getString("ok");
                        if (!responseCode.equals("1")) {
                            String error_msg = jsonObject.getString("errmsg");
                            VisiUtils.showOkDialog(activity, error_msg);
                        } else {
                            // Preferences are written only after the server confirms, keeping
                            // local copies in step with the server. The name view below reads the
                            // name back from preferences, not from the parameter.
                            VisiUtils.savePref(activity, "nama", name);
                            VisiUtils.savePref(activity, "namaloket", namaloket);
                            VisiUtils.savePref(activity, "alamat", alamat);

                            final String okmsg = jsonObject.getString("okmsg");
                            // UI work is posted with runOnUiThread because this HTTP client
                            // callback may arrive off the main thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    VisiUtils.showOkDialog(activity, okmsg);

                                    TextView nama = (TextView) findViewById(R.id.nama);
                                    nama.setText(VisiUtils.getPref(activity, "nama"));

                                    // ask listeners to refresh user info
                                    Intent intent = new Intent("doCmd");
                                    intent.putExtra("cmd", "refresh");

                                    //send broadcast
                                    LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
                                }
                            });
                        }
                    } catch (JSONException e1) {
                        // Any missing key in the reply collapses into one generic message.
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    /**
     * Sends newpin as the changepin request and shows either okmsg or errmsg depending on ok.
     * Nothing is stored locally. The PIN dialog has already checked the length and the repeated
     * entry.
     */
    public void changePin(final String pin) {
        progressDialog.show();
        HashMap<String, String> param  = new HashMap<>();
        param.put("newpin", pin);
        VisiUtils.enqueueApiRequest(activity, "changepin", param, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject jsonObject) {
                progressDialog.dismiss();
                if (e != null) {
                    // A null exception message becomes a generic text before it is shown.
                    String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                    VisiUtils.showOkDialog(activity, msg);
                } else {
                    try {
                        String header;
                        // Uses the same "ok" equals "1" convention as the other calls; only the
                        // message key shown differs.
                        if (!jsonObject.getString("ok").equals("1")) {
                            header = jsonObject.getString("errmsg");
                        } else {
                            header = jsonObject.getString("okmsg");
                        }
                        VisiUtils.showOkDialog(activity, header);
                    } catch (JSONException e1) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    /**
     * Works like changePin with oldpwd and newpwd as the changepass request. The new-password
     * confirmation is checked in the dialog, so the server receives the new value only once.
     */
    public void changePassword(String oldPwd, String newPwd) {
        progressDialog.show();
        HashMap<String, String> param  = new HashMap<>();
        param.put("oldpwd", oldPwd);
        param.put("newpwd", newPwd);
        VisiUtils.enqueueApiRequest(activity, "changepass", param, new AsyncHttpClient.JSONObjectCallback() {
            @Override
            public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject jsonObject) {
                progressDialog.dismiss();
                if (e != null) {
                    String msg = e.getMessage() == null ? "Error connecting" : e.getMessage();
                    VisiUtils.showOkDialog(activity, msg);
                } else {
                    try {
                        String header;
                        if (!jsonObject.getString("ok").equals("1")) {
                            header = jsonObject.getString("errmsg");
                        } else {
                            header = jsonObject.getString("okmsg");
                        }
                        VisiUtils.showOkDialog(activity, header);
                    } catch (JSONException e1) {
                        VisiUtils.showOkDialog(activity, "Invalid server response");
                    }
                }
            }
        });
    }

    // bring up image picker dialog
    public void pickImage() {
        // The picker opens only when permissions are already granted. Request code 20000 must
        // match the check in onActivityResult.
        if (checkPermissions())
            imagePicker.startImagePicker(this, 20000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first so the base class can dispatch results it owns, for example to
        // fragments.
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick returns a result other than RESULT_OK and is ignored, as are other
        // request codes.
        if (requestCode == 20000 && resultCode == RESULT_OK) {
            onImagePicked(data.getData());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a slide to the right. It is called after
        // super.onBackPressed has begun finishing the activity.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before every findViewById call below.
        setContentView(R.layout.activity_profile);

        // Assigned before anything that reads preferences through activity or builds a dialog with
        // it.
        activity = this;
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.content("Processing...");
        // progress(true, 0) makes the dialog indeterminate, and progressIndeterminateStyle(false)
        // selects the circular spinner.
        builder.progress(true, 0);
        builder.progressIndeterminateStyle(false);
        builder.cancelable(false);
        progressDialog = builder.build();

        TextView nama = (TextView) findViewById(R.id.nama);
        nama.setText(VisiUtils.getPref(activity, "nama"));

        TextView txt_id = (TextView) findViewById(R.id.mitraid);
        txt_id.setText(VisiUtils.getPref(activity, "mitraid"));

        RoundedImageView imageView = (RoundedImageView) findViewById(R.id.image);
        String imageurl = VisiUtils.getPref(activity, "imageurl");
        // Fallback avatar URL built from userid, with a timestamp query to defeat caching, when
        // the stored URL is empty or does not start with "http". uploadPhoto stores the server's
        // value, which it treats as a path; a value such as "/img/5.jpg" fails this test, so the
        // fallback is used on the next launch.
        if (imageurl.isEmpty() || !imageurl.startsWith("http"))
            imageurl = "http://service.example/imguser/" + VisiUtils.getPref(activity, "userid") + ".jpg?ts=" + VisiUtils.getCompactTimestamp();
        Ion.with(imageView)
                .placeholder(R.drawable.image_choose)
                .error(R.drawable.image_choose)
                .load(imageurl);

        TextView saldo = (TextView) findViewById(R.id.saldo);
        // The stored balance text is shown as it is; "%s" leaves it unchanged.
        saldo.setText(String.format("%s", VisiUtils.getPref(activity, "saldo")));
        TextView hp = (TextView) findViewById(R.id.hp);
        hp.setText(VisiUtils.getPref(activity, "msisdn"));
        TextView email = (TextView) findViewById(R.id.email);
        email.setText(VisiUtils.getPref(activity, "email"));

        // Tapping the avatar starts the photo-change flow.
        findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickImage();
            }
        });

        findViewById(R.id.imgbtnedit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit icon reuses the avatar's listener through performClick, so both stay in
                // step.
                findViewById(R.id.image).performClick();
            }
        });

        Button btndeposit = (Button) findViewById(R.id.btndepo);
        btndeposit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), DepositActivity.class);
                startActivity(intent);
            }
        });

        Drawable depo = getResources().getDrawable(R.drawable.depo_icon);
        // Places the deposit icon at its intrinsic size on the left of the button.
        btndeposit.setCompoundDrawablesWithIntrinsicBounds(depo, null, null, null);

        findViewById(R.id.btnsaldo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The balance area forwards to the deposit button's listener.
                findViewById(R.id.btndepo).performClick();
            }
        });

        findViewById(R.id.btntrx).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, HistoryActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnmutasi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, MutasiActivity.class);
                startActivity(intent);
            }
        });

        findViewById(R.id.btnlogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On yes, logout clears only the stored token and finishes this screen; no just
                // dismisses the dialog.
                VisiUtils.showYesNoDialog(activity, "Logout aplikasi?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        VisiUtils.savePref(activity, "token", "");
                        finish();
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }
        });

        findViewById(R.id.btnupdateinfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.title("Update Profile");
                // The true argument wraps the custom layout in a scroll view.
                builder.customView(R.layout.edit_profile, true);
                builder.positiveText("Update");
                builder.negativeText("Batal");
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View dialogLayout = dialog.getCustomView();
                        // Without a custom view there are no fields to read, so nothing is sent.
                        if (dialogLayout == null) return;

                        AppCompatEditText txtFullname = (AppCompatEditText) dialogLayout.findViewById(R.id.txtfullname);
                        AppCompatEditText txtTokoName = (AppCompatEditText) dialogLayout.findViewById(R.id.txtTokoName);
                        AppCompatEditText txtAddress = (AppCompatEditText) dialogLayout.findViewById(R.id.txtAddress);

                        String fullname = txtFullname.getText().toString().trim();
                        String namaloket = txtTokoName.getText().toString().trim();
                        String alamat = txtAddress.getText().toString().trim();

                        // Only the full name is required; the shop name and address may be empty.
                        if (fullname.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Data tidak lengkap");
                            return;
                        }

                        updateProfile(fullname, namaloket, alamat);
                    }
                });

                // The dialog is built before it is shown so its fields can be prefilled from
                // preferences. If it has no custom view, it is never shown.
                MaterialDialog updateProfileDialog = builder.build();
                View dialogLayout = updateProfileDialog.getCustomView();
                if (dialogLayout == null) return;

                TextView txt;
                txt = (TextView) dialogLayout.findViewById(R.id.txtAddress);
                txt.setText(VisiUtils.getPref(activity,"alamat"));
                txt = (TextView) dialogLayout.findViewById(R.id.txtfullname);
                txt.setText(VisiUtils.getPref(activity,"nama"));
                txt = (TextView) dialogLayout.findViewById(R.id.txtTokoName);
                txt.setText(VisiUtils.getPref(activity,"namaloket"));

                updateProfileDialog.show();
            }
        });

        findViewById(R.id.btnchangepwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.title("Ganti Password");
                builder.customView(R.layout.edit_password, true);
                builder.positiveText("Ganti");
                builder.negativeText("Batal");
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View dialogLayout = dialog.getCustomView();
                        if (dialogLayout == null) return;

                        AppCompatEditText txtOldPwd = (AppCompatEditText) dialogLayout.findViewById(R.id.txtoldpwd);
                        AppCompatEditText txtNewPwd = (AppCompatEditText) dialogLayout.findViewById(R.id.txtnewpwd);
                        AppCompatEditText txtRePwd = (AppCompatEditText) dialogLayout.findViewById(R.id.txtrepwd);

                        String oldPwd = txtOldPwd.getText().toString().trim();
                        String newPwd = txtNewPwd.getText().toString().trim();
                        String rePwd = txtRePwd.getText().toString().trim();

                        // The old and new passwords must be non-empty. An empty repeat entry is
                        // caught by the equality check below.
                        if (oldPwd.isEmpty() || newPwd.isEmpty()) {
                            VisiUtils.showOkDialog(activity, "Password tidak lengkap");
                            return;
                        }


                        // Comparison is done after trimming, so stray spaces do not cause a
                        // mismatch.
                        if (!newPwd.equals(rePwd)) {
                            VisiUtils.showOkDialog(activity, "Kedua password baru harus sama");
                            return;
                        }

                        changePassword(oldPwd, newPwd);
                    }
                });

                MaterialDialog changePwdDialog = builder.build();
                changePwdDialog.show();
            }
        });

        findViewById(R.id.btnchangepin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
                builder.title("Ganti PIN Transaksi");
                builder.customView(R.layout.edit_pin, true);
                builder.positiveText("Ganti");
                builder.negativeText("Batal");
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        View dialogLayout = dialog.getCustomView();
                        if (dialogLayout == null) return;

                        AppCompatEditText txtnewpin = (AppCompatEditText) dialogLayout.findViewById(R.id.txtnewpin);
                        AppCompatEditText txtrepin = (AppCompatEditText) dialogLayout.findViewById(R.id.txtrepin);

                        String newPin = txtnewpin.getText().toString().trim();
                        String rePin = txtrepin.getText().toString().trim();

                        // Length counts characters after trimming, so "123" is rejected and "1234"
                        // passes. Nothing here checks that they are digits.
                        if (newPin.length() < 4) {
                            VisiUtils.showOkDialog(activity, "PIN minimal 4 digit");
                            return;
                        }

                        if (!newPin.equals(rePin)) {
                            VisiUtils.showOkDialog(activity, "Kedua PIN baru harus sama");
                            return;
                        }

                        changePin(newPin);
                    }
                });

                MaterialDialog newPinDialog = builder.build();
                newPinDialog.show();
            }
        });

        // Runs last, after all listeners are set.
        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == android.R.id.home) {
            // The toolbar arrow finishes the activity without the custom slide animation that
            // onBackPressed adds.
            finish();
        } else {
            // Any other menu item just shows its title as a toast.
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
