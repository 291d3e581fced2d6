/*
 * A fixture for the cloud tests that surrounds the app with a controllable device. It starts a
 * LocalCloudServer on a temporary folder and points the app's server URL preference at it. It
 * replaces the WorkManager instance with one whose only scheduler is this class, and it fakes
 * Wi-Fi or mobile networks through Robolectric shadows. Because schedule only records work ids,
 * nothing runs until a test calls runWork, which starts each enqueued request inline and idles the
 * main looper. A test builds one host in setUp and must call close in tearDown to restore the
 * previous WorkManager, reset the providers and stop the server.
 */
package app.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.impl.Processor;
import androidx.work.impl.Scheduler;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.audioRec.R;
import com.google.android.material.navigation.NavigationView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import app.audio.files.RecordingsStore;
import app.velretor.PlayerTab;
import app.database.DatabaseAccess;
import app.cloud.drive.GoogleSignInHolder;
import audiorec.com.gui.cloud.ui.AutoUploadToCloudActivity;
import cloudserver.LocalCloudServer;
import preferences.AppPreferences;

/**
 * For the cloud tests: the local cloud server the app's setting points at, WorkManager with its work run on the
 * test's thread when the test says (as on a device whose network constraint holds), the device's network, and
 * recordings on disk.
 */
public final class CloudTestHost implements Scheduler {
    /**
     * Not final: serverDown replaces it with a new server on the same port.
     */
    public LocalCloudServer server;
    private final File folder;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so close can reinstall it as the delegate.
     */
    private final WorkManagerImpl previousWork;
    private final WorkManagerImpl work;
    /**
     * Ids of work the WorkManager handed to this scheduler that are not yet run or cancelled, held
     * in a thread-safe set.
     */
    private final Set<String> scheduled = ConcurrentHashMap.newKeySet();

    public CloudTestHost(File folder) throws IOException {
        previousWork = WorkManagerImpl.getInstance();
        // the app's database outlives the test's application: start from empty upload tables
        DatabaseAccess.getInstance().delete("cloud_upload_pending", null, null);
        DatabaseAccess.getInstance().delete("drive_uploaded_history", null, null);
        // Both executors run their tasks on the calling thread, so work-manager tasks run inline
        // instead of on a background pool.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerTaskExecutor tasks = new WorkManagerTaskExecutor(config.getTaskExecutor());
        WorkDatabase database = WorkDatabase.create(app, config.getTaskExecutor(), true);
        List<Scheduler> schedulers = Collections.singletonList(this);
        // The processor and the manager share the same single-scheduler list, so every enqueue
        // ends in schedule below.
        work = new WorkManagerImpl(app, config, tasks, database, schedulers,
                new Processor(app, config, tasks, database, schedulers));
        // Until close, WorkManagerImpl.getInstance returns this manager, so the app enqueues its
        // uploads into it.
        WorkManagerImpl.setDelegate(work);
        this.folder = folder;
        server = LocalCloudServer.start(folder);
        AppPreferences.getInstance().putString(CloudServer.PREF_CLOUD_SERVER_URL, server.baseUrl());
        // Tests start on Wi-Fi; networkChanges can switch to mobile data.
        network(true);
        // a sign-in client of this test's application (the holder keeps one per process)
        GoogleSignInHolder.InstanceAccess.reset(Robolectric.buildActivity(Activity.class).get());
    }

    /** Disconnects the providers (their state outlives the test's application) and stops the server. */
    public void close() {
        for (CloudProvider provider : CloudProvidersApi.Companion.getProviders()) {
            if (provider.isAvailable(app)) provider.reset();
        }
        WorkManagerImpl.setDelegate(previousWork);
        // Glide keeps the first test application's context and caches
        com.bumptech.glide.Glide.tearDown();
        server.close();
    }

    /** The server goes down, or (down = false) comes back on its port with the files it kept. */
    public void serverDown(boolean down) throws IOException {
        // The restart reuses the old server's port and the same folder.
        if (down) server.close();
        else server = LocalCloudServer.start(folder, server.port());
    }

    /** Dropbox connected earlier: its token stored as the settings screen stores it. */
    public void dropboxConnected() {
        AppPreferences.getInstance().putString("DROP_BOX_AUTH_TOKEN2", "local.token");
    }

    /** The provider's settings screen, as the drawer header or the chooser opens it. */
    public ActivityController<AutoUploadToCloudActivity> openSettings(int providerId) {
        // setup runs the activity through create, start and resume with the provider id in the
        // "cloud_id" extra; idle then runs the posted main-thread work.
        ActivityController<AutoUploadToCloudActivity> screen = Robolectric.buildActivity(AutoUploadToCloudActivity.class,
                new Intent(app, AutoUploadToCloudActivity.class).putExtra("cloud_id", providerId)).setup();
        idle();
        return screen;
    }

    /**
     * J23 on a provider's settings screen: the three options write their settings (keys under the provider's prefix)
     * and warn; the upload history lists the one upload of the recording.
     */
    public static void setOptionsAndCheckHistory(AutoUploadToCloudActivity screen, String keyPrefix, int historyButton,
            File recording) {
        // The advanced toggle reveals the options, and the visibility check confirms the
        // checkboxes are shown before they are clicked.
        screen.findViewById(R.id.advancedTextView).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.deleteOnCloudTooCheckBox).getVisibility());
        screen.findViewById(R.id.deleteLocalFileAfterUploadCheckBox).performClick();
        screen.findViewById(R.id.deleteOnCloudTooCheckBox).performClick();
        screen.findViewById(R.id.uploadOverWiFiCheckBox).performClick();
        idle();
        AppPreferences prefs = AppPreferences.getInstance();
        // Each default is the opposite of the expected value, so a key that was never written
        // fails. For example, the Wi-Fi key is read with default true and must come back false.
        assertTrue(prefs.getBoolean(keyPrefix + "_DELETE_LOCAL_FILE_AFTER_UPLOAD_KEY", false));
        assertTrue(prefs.getBoolean(keyPrefix + "_DELETE_ON_CLOUD_TOO_KEY", false));
        assertFalse(prefs.getBoolean(keyPrefix + "_UPLOAD_ONLY_ON_WIFI_KEY", true));
        // A fragment tagged "warning" must have been added by the clicks.
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("warning").isAdded());

        screen.findViewById(historyButton).performClick();
        idle();
        DialogFragment history = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("upload_history_dialog");
        ListView rows = ((AlertDialog) history.getDialog()).getListView();
        // Exactly one history row, whose name is the recording's absolute path.
        assertEquals(1, rows.getAdapter().getCount());
        // getView with no convertView builds the row straight from the adapter, so it can be
        // inspected.
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals(recording.getAbsolutePath(), text(row.findViewById(R.id.historyName_TextView)));
    }

    /**
     * Issues 15 and 21, with the provider connected: its settings screen uploads the recording, and opened again once
     * the upload has finished and the recording is renamed in the player, sends no second upload.
     */
    public void uploadsOnceThoughSettingsOpenAgain(int providerId) throws IOException {
        existingRecording("Once.wav", 300);
        openSettings(providerId);
        // The first run uploads; uploads keeps the request count to compare with at the end.
        runWork();
        long uploads = uploadRequests();
        assertTrue(uploads > 0);
        PlayerTab.open().rename("Once", "Renamed");
        // the player tab holds frames for the test's clock: one passes, and the settings screen's run at once
        PlayerTab.idle();
        ShadowChoreographer.setPaused(false);
        // Confirms the rename reached the disk before the screen opens again.
        assertTrue(new File(PlayerTab.recordingsDir(), "Renamed.wav").exists());
        openSettings(providerId);
        // runWork waits for new work to be scheduled, so the second opening must enqueue something
        // or this step times out.
        runWork();
        // All of the provider's tagged work must be finished, not just started, before the
        // requests are counted again.
        waitUntil(() -> uploadWork(providerId).stream().allMatch(info -> info.getState().isFinished()));
        // The failure message lists every request the server saw, which shows any second upload.
        assertEquals(server.requests().toString(), uploads, uploadRequests());
    }

    /** Requests to the upload routes (Dropbox /2/files/upload..., Drive /upload/drive/v3/files). */
    private long uploadRequests() {
        // Any request whose text contains "upload" counts, for both providers.
        return server.requests().stream().filter(request -> request.contains("upload")).count();
    }

    /** The device's network changes (the system's broadcast). */
    public void networkChanges(boolean wifi) {
        network(wifi);
        // After the shadow network is swapped, the app's receivers learn of it through the
        // connectivity broadcast, and idle delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Override
    public void schedule(WorkSpec... specs) {
        // Only records ids; no work starts until runWork.
        for (WorkSpec spec : specs) scheduled.add(spec.id);
    }

    @Override
    public void cancel(String id) {
        scheduled.remove(id);
    }

    @Override
    public boolean hasLimitedSchedulingSlots() {
        return false;
    }

    /** Waits (up to 5 s) for scheduled work, runs it all, and returns how many requests ran. */
    public int runWork() {
        // Fails the test if nothing was scheduled within about 5 s.
        waitUntil(() -> !scheduled.isEmpty());
        int ran = 0;
        // Iterates a copy so ids can be removed. Work scheduled while these run, such as a retry,
        // stays in the set for the next runWork.
        for (String id : new ArrayList<>(scheduled)) {
            scheduled.remove(id);
            WorkSpec spec = work.getWorkDatabase().workSpecDao().getWorkSpec(id);
            // Skips ids that are gone from the database or no longer enqueued, such as cancelled
            // or finished work.
            if (spec == null || spec.state != WorkInfo.State.ENQUEUED) continue;
            // a backed-off retry runs now, as once its delay has passed
            work.getWorkDatabase().workSpecDao().setPeriodStartTime(id, 0);
            // Runs inline on this thread; idle then delivers whatever the worker posted to the
            // main looper.
            work.startWork(id);
            idle();
            ran++;
        }
        return ran;
    }

    /** The states of the upload work requests, tagged with the provider id. */
    public List<WorkInfo> uploadWork(int providerId) {
        try {
            // The tag is the provider id as a string, for example "0". get blocks on the future,
            // and any failure becomes an AssertionError.
            return work.getWorkInfosByTag(String.valueOf(providerId)).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The device's network: Wi-Fi, or mobile data. */
    public void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the NetworkInfo type and the NetworkCapabilities transport, so code using
        // either API sees the same kind of network.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        // The capabilities are attached to whatever getActiveNetwork returns after the NetworkInfo
        // change.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), capabilities);
    }

    /** A recording already on the device when the app started (the app reads the folder at its start). */
    public static File existingRecording(String name, int millis) throws IOException {
        // The file is stamped with the current time, and then the store rereads the folder so the
        // file counts as already present.
        File file = PlayerTab.writeWav(name, millis, System.currentTimeMillis());
        RecordingsStore.getInstance().load(RuntimeEnvironment.getApplication());
        return file;
    }

    /** The drawer header's title (child 1) or subtitle (child 2); child 0 is the avatar. */
    public static android.view.View drawerHeader(Activity activity, int child) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        return ((LinearLayout) nav.getHeaderView(0)).getChildAt(child);
    }

    public static String text(android.view.View view) {
        // Casts, so the view must be a TextView.
        return ((TextView) view).getText().toString();
    }

    public static void idle() {
        // Runs every task queued on the paused main looper, including tasks those tasks post,
        // before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for up to about 5 s of background work. */
    public static void waitUntil(BooleanSupplier done) {
        waitUntil(done, () -> "timed out");
    }

    public static void waitUntil(BooleanSupplier done, java.util.function.Supplier<String> message) {
        // At most 250 rounds of idle plus a 20 ms sleep, about 5 s in all; the loop stops as soon
        // as done holds.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle and check, so the assertion sees the final state and reports the message on
        // a timeout.
        idle();
        assertTrue(message.get(), done.getAsBoolean());
    }
}
