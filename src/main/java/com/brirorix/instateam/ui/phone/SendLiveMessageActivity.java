/*
 * Composes a text post with an optional photo and sends it as a multipart request to the live feed
 * endpoint. A picked image is first copied into the app cache by copyToCache so it can be uploaded
 * as a File, and tapping its preview drops it. send checks input and connectivity, builds the form
 * parts and, on a success status, stores a LiveMessage built locally in MainApplication and
 * finishes with RESULT_OK. requestPending blocks a second send while one is in flight.
 */
package com.brirorix.instateam.ui.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.brirorix.instateam.R;
import com.brirorix.instateam.api.RequestManager;
import com.brirorix.instateam.log.Logger;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.model.CommonResponse;
import com.brirorix.instateam.model.LiveMessage;
import com.brirorix.instateam.ui.BaseActivity;
import com.brirorix.instateam.ui.MainApplication;
import com.brirorix.instateam.util.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * Posts a live update (text and optionally a photo) to a live event's feed. The posted message is
 * left in MainApplication for LiveEventDetailActivity to add to its list. IS_MEDIA_SELECTED opens
 * the photo picker at once.
 */
public class SendLiveMessageActivity extends BaseActivity {
    private static final String TAG = "SendLiveMessageActivity";
    public static final String STRING_EXTRA_SCHEDULE_ID = TAG + "#STRING_EXTRA_SCHEDULE_ID";
    public static final String TEAM_ID = TAG + "#TEAM_ID";
    public static final String IS_MEDIA_SELECTED = TAG + "#IS_MEDIA_SELECTED";
    private static final int REQUEST_CODE_PICK_IMAGE = 1;
    private static final int STATUS_SUCCESS = 200;

    /** The live feed's post call (not yet among RequestManager's services). */
    interface LiveMessageApi {
        /**
         * Each text field is its own part from the map; file is passed as null when no image is
         * attached.
         */
        @Multipart
        @POST("/team/schedule/conv/post")
        Call<CommonResponse> postLiveMessage(@PartMap Map<String, RequestBody> fields, @Part MultipartBody.Part file);
    }

    private EditText messageText;
    private ImageView attachmentView;
    /**
     * The cached copy of the picked image, or null; send adds a file part only when it is set.
     */
    private File attachment;
    /**
     * Set before enqueueing and cleared in both callbacks, so extra send taps are ignored while a
     * post is pending.
     */
    private boolean requestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logLine(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_live_message);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        messageText = (EditText) findViewById(R.id.EditText_message);
        messageText.setHint(R.string.enter_message);
        attachmentView = (ImageView) findViewById(R.id.ImageView_attachment);
        // Hidden until an image has been copied successfully.
        attachmentView.setVisibility(View.GONE);
        attachmentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the preview removes the image from the post.
                attachment = null;
                attachmentView.setVisibility(View.GONE);
            }
        });
        // Only on first creation, so a recreated activity does not open the picker a second time.
        if (savedInstanceState == null && getIntent().getBooleanExtra(IS_MEDIA_SELECTED, false)) {
            pickImage();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.attach_media_menu_item, menu);
        MenuItem media = menu.findItem(R.id.menu_media);
        // The shared attach menu also has a media item this screen does not offer; the null check
        // covers a menu without it.
        if (media != null) {
            media.setVisible(false);
        }
        getMenuInflater().inflate(R.menu.menu_for_send_message, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_attach) {
            pickImage();
            return true;
        } else if (item.getItemId() == R.id.menu_send_message) {
            send();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // A chooser lets the user pick the app that supplies the image.
        startActivityForResult(Intent.createChooser(intent, getString(R.string.attach_image)), REQUEST_CODE_PICK_IMAGE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelling, or a result without a URI, leaves any earlier attachment as it was.
        if (requestCode == REQUEST_CODE_PICK_IMAGE && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            // A failed copy sets attachment to null, so an earlier image is dropped too and the
            // error is shown.
            attachment = copyToCache(data.getData());
            if (attachment != null) {
                attachmentView.setImageURI(Uri.fromFile(attachment));
                attachmentView.setVisibility(View.VISIBLE);
            } else {
                showMessageRes(R.string.attachment_failed);
            }
        }
    }

    /** Copies the picked image into the cache so it can be sent as a file. */
    private File copyToCache(Uri uri) {
        // The timestamp keeps successive picks apart; the name always ends in .jpg, and send
        // declares image/jpeg whatever was picked.
        File file = new File(getCacheDir(), "live_message_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            // ContentResolver can return null here; that counts as a failed copy.
            if (in == null) {
                return null;
            }
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int read;
                // Copies in 8 KB chunks until read returns -1 at end of stream.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // Closing in finally releases both streams even when a read or write throws; the
                // exception is then caught below.
                in.close();
                out.close();
            }
            return file;
        } catch (Exception e) {
            Logger.recordMessage(TAG, e.getMessage());
            return null;
        }
    }

    private void send() {
        if (requestPending) {
            return;
        }
        // Trimmed so whitespace-only text counts as empty; a post needs text or an image, but may
        // have just one.
        final String message = messageText.getText().toString().trim();
        if (TextUtils.isEmpty(message) && attachment == null) {
            showMessageRes(R.string.enter_message);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            showMessageRes(R.string.network_error);
            return;
        }
        MediaType text = MediaType.parse("text/plain");
        Map<String, RequestBody> fields = new HashMap<String, RequestBody>();
        fields.put("scheduleId", RequestBody.create(text, getIntent().getStringExtra(STRING_EXTRA_SCHEDULE_ID)));
        fields.put("message", RequestBody.create(text, message));
        // teamId is only sent when the caller passed a non-empty one.
        String teamId = getIntent().getStringExtra(TEAM_ID);
        if (!TextUtils.isEmpty(teamId)) {
            fields.put("teamId", RequestBody.create(text, teamId));
        }
        // The file part name is "file" with the cached file's name as its filename.
        MultipartBody.Part file = attachment == null ? null : MultipartBody.Part.createFormData("file",
                attachment.getName(), RequestBody.create(MediaType.parse("image/jpeg"), attachment));
        requestPending = true;
        showProgressIndicator();
        Call<CommonResponse> call = RequestManager.getInstance().getRestAdapter(this)
                .create(LiveMessageApi.class).postLiveMessage(fields, file);
        networkCalls.add(call);
        call.enqueue(new Callback<CommonResponse>() {
            @Override
            public void onResponse(Call<CommonResponse> call, Response<CommonResponse> response) {
                requestPending = false;
                networkCalls.remove(call);
                if (isFinishing()) {
                    return;
                }
                hideProgressIndicator();
                CommonResponse body = response.body();
                if (body != null && body.status == STATUS_SUCCESS) {
                    LiveMessage posted = new LiveMessage();
                    posted.message = message;
                    // Filled from the device clock and the signed-in user's stored id and first
                    // name, not from the server response.
                    posted.postedAt = System.currentTimeMillis();
                    posted.postedById = PreferenceStore.getUserMemberId();
                    posted.postedBy = PreferenceStore.getUserProfile().firstName;
                    posted.postedMessage = true;
                    ((MainApplication) getApplication()).setLiveMessage(posted);
                    setResult(Activity.RESULT_OK);
                    finish();
                } else if (body != null && body.error != null && !TextUtils.isEmpty(body.error.msg)) {
                    showMessageText(body.error.msg);
                } else {
                    showMessageRes(R.string.network_error);
                }
            }

            @Override
            public void onFailure(Call<CommonResponse> call, Throwable t) {
                requestPending = false;
                networkCalls.remove(call);
                if (!isFinishing()) {
                    hideProgressIndicator();
                    // A canceled call shows no error, only hides the progress indicator.
                    if (!call.isCanceled()) {
                        showMessageRes(R.string.network_error);
                    }
                }
            }
        });
    }
}
