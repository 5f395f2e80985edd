package com.brirorix.instateam.events;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import com.brirorix.instateam.R;
import com.brirorix.instateam.log.PreferenceStore;
import com.brirorix.instateam.start.Host;
import com.brirorix.instateam.ui.HomeActivity;
import com.brirorix.instateam.ui.phone.PostSocialMediaActivity;
import com.brirorix.instateam.ui.phone.YouTubeLoginActivity;
import com.brirorix.instateam.youtube.UploadService;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.google.android.material.tabs.TabLayout;
import com.googlecode.mp4parser.BasicContainer;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Job 97: a video posted from the Media tab is uploaded to YouTube with the phone's Google account (a tall screen shows whole lists). */
@Config(qualifiers = "w480dp-h3000dp")
public class VideoUploadTest extends Coach {
    @Before
    public void setUp() {
        host.server.setPlanPaid(teamId); // attachments are a paid plan's feature
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS,
            Manifest.permission.GET_ACCOUNTS);
        shadowOf(AccountManager.get(host.app)).addAccount(new Account("cora@gmail.example", "com.google")); // the phone's Google account
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED); // and its storage
    }

    @After
    public void forgetProviderRoots() throws Exception {
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache"); // the provider keeps this
        roots.setAccessible(true); // test's data folder, which the next test's phone doesn't have: a fresh phone starts without it
        ((java.util.Map<?, ?>) roots.get(null)).clear();
    }

    /**
     * Media tab, video, the terms agreed, the clip picked from the gallery, a title (asked for first) and a
     * description; the upload asks for the phone's Google account, then runs to the stand-in's YouTube upload;
     * the feed shows the post, whose video opens on YouTube under the id of the clip the stand-in keeps.
     */
    @Test
    public void postVideoUploadedToYouTube() throws Exception {
        PreferenceStore.setHelpScreenShown(true); // a returning user: the first launch's tips were seen
        host.launch();
        HomeActivity home = (HomeActivity) host.next();
        host.settle(home);
        Host.tap(((TabLayout) home.findViewById(R.id.tabs)).getTabAt(3).view);
        host.settle(home);
        Host.tap(home.getFragment(3).getView().findViewById(R.id.ImageView_post_video));
        Activity terms = host.next();
        host.settle(terms);
        Host.tap(terms.findViewById(R.id.Button_I_agree));
        EventsTab.back(host, terms, home);
        host.next(); // the team picker opens the post screen for the user's one team
        Activity post = host.next();
        assertTrue(String.valueOf(post), post instanceof PostSocialMediaActivity);
        host.settle(post);
        Host.tap(((ViewGroup) post.findViewById(R.id.LinearLayout_image_container)).getChildAt(0));
        EventsTab.tap(host, post, post.getString(R.string.proceed));
        Intent gallery = shadowOf(host.app).getNextStartedActivity(); // the phone's gallery picks a clip
        File clip = video(host.app.getCacheDir());
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320"); // what the phone's decoder reads
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 1_000_000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        shadowOf(post).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        resume(post);
        Activity preview = host.next();
        Host.tapBar(preview, R.id.menu_done);
        EventsTab.back(host, preview, post);

        Host.tap(post.findViewById(R.id.Button_post_photo));
        String need = post.getString(R.string.please_enter) + " " + post.getString(R.string.video_title);
        assertTrue(Host.texts(post).toString(), host.await(() -> Host.texts(post).contains(need))); // a title first
        EventsTab.tap(host, post, post.getString(R.string.ok));
        ((EditText) post.findViewById(R.id.EditText_youtube_video_link_title)).setText("Winning goal");
        ((EditText) post.findViewById(R.id.EditText_video_description)).setText("From the cup final");
        Host.tap(post.findViewById(R.id.Button_post_photo));
        Activity upload = host.next();
        Activity login = host.next();
        assertTrue(String.valueOf(login), login instanceof YouTubeLoginActivity);
        Host.tap(login.findViewById(R.id.Button_youtube_login));
        Intent picker = shadowOf(host.app).getNextStartedActivity(); // the system's account picker: the user picks the phone's account
        shadowOf(login).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "cora@gmail.example"));
        resume(login);
        EventsTab.back(host, login, upload);
        Intent[] started = new Intent[1];
        assertTrue(host.await(() -> (started[0] = shadowOf(host.app).getNextStartedService()) != null
            && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(UploadService.class.getName())));
        Robolectric.buildIntentService(UploadService.class, started[0]).create().handleIntent(); // the phone runs the upload service
        String done = upload.getString(R.string.uploading_completed) + " " + upload.getString(R.string.upload_available_few_minutes_later);
        assertTrue(Host.texts(upload).toString(), host.await(() -> Host.texts(upload).contains(done)));
        EventsTab.tap(host, upload, upload.getString(R.string.ok));
        EventsTab.back(host, upload, post);
        EventsTab.back(host, post, home);

        assertTrue(Host.texts(home).toString(), Host.texts(home).contains("Winning goal"));
        Host.tap(home.getFragment(3).getView().findViewById(R.id.LinearLayout_media_holder));
        Uri watch = shadowOf(host.app).getNextStartedActivity().getData(); // YouTube's watch page of the uploaded video
        String kept = watch.getQueryParameter("v").substring(3); // yt-<file>: the stand-in's stored upload
        try (java.io.InputStream in = new java.net.URL(host.url + "/files/" + kept + "/video").openStream()) {
            assertArrayEquals(java.nio.file.Files.readAllBytes(clip.toPath()), in.readAllBytes());
        }
    }

    /** The screen comes back to the front, as after another app's screen. */
    void resume(Activity a) {
        for (org.robolectric.android.controller.ActivityController<? extends Activity> c : host.screens) if (c.get() == a) c.pause().resume();
    }

    /** A short MP4 with a video and a sound track, as a phone's camera writes one. */
    static File video(File dir) throws Exception {
        MovieBox moov = new MovieBox();
        moov.addBox(track(640, 360, new VisualSampleEntry("avc1")));
        moov.addBox(track(0, 0, new AudioSampleEntry("mp4a")));
        BasicContainer mp4 = new BasicContainer();
        mp4.addBox(moov);
        File f = new File(dir, "goal.mp4");
        try (FileOutputStream out = new FileOutputStream(f)) {
            mp4.writeContainer(out.getChannel());
        }
        return f;
    }

    static TrackBox track(int width, int height, AbstractSampleEntry entry) {
        TrackHeaderBox tkhd = new TrackHeaderBox();
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        MediaHeaderBox mdhd = new MediaHeaderBox();
        mdhd.setTimescale(1000);
        mdhd.setDuration(2000);
        SampleDescriptionBox stsd = new SampleDescriptionBox();
        stsd.addBox(entry);
        SampleSizeBox stsz = new SampleSizeBox();
        stsz.setSampleSizes(new long[] {4000, 4000});
        SampleTableBox stbl = new SampleTableBox();
        stbl.addBox(stsd);
        stbl.addBox(stsz);
        MediaInformationBox minf = new MediaInformationBox();
        minf.addBox(stbl);
        MediaBox mdia = new MediaBox();
        mdia.addBox(mdhd);
        mdia.addBox(minf);
        TrackBox trak = new TrackBox();
        trak.addBox(tkhd);
        trak.addBox(mdia);
        return trak;
    }
}
