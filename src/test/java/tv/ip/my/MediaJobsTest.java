package tv.ip.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.VirtualDisplay;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Environment;
import android.os.Handler;
import android.view.Surface;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaCodec;

import app.chat.AppContext;
import app.client.core.screen.ProjectionProcessRunner;
import app.screen.ScreenRecorder;
import app.chat.FileTransferController;
import app.chat.UserAccount;
import app.channel.model.MediaUploadItem;
import app.database.ChatDatabase;
import app.media.FileUtils;
import app.ui.listeners.BaseActivity;
import stubs.backend.BackendStandIn;
import stubs.services.StreamServicesStandIn;
import tv.ip.my.activities.MyInitActivity;
import tv.ip.my.activities.MyMainActivity;
import tv.ip.my.activities.MyMediaLibraryListActivity;
import tv.ip.my.activities.MyPlaylistActivity;
import tv.ip.my.controller.FileTransferDeleteFileReceiver;
import tv.ip.my.screenRecorder.RecorderService;
import tv.ip.my.screenRecorder.ScreenCaptureRequestActivity;
import tv.ip.myheart.stub.EngineStub;
import tv.ip.school.box.R;

/**
 * Screen sharing into a channel, playlists and the media library on the cloud stream service
 * and files received in a session: the app runs as the registered user "alice"; its engine connects
 * to the engine stand-in, where the service bot stand-in answers as "css" and the test plays the peer "bob".
 * MediaProjection has no Robolectric shadow: the two small shadows below stand in for the system server's part.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {

    private BackendStandIn backend;
    private StreamServicesStandIn css;

    @Before
    public void setUp() {
        ProjectionShadow.surface = null;
        // the device's video encoders (the bytes go through as they are)
        for (String mime : new String[]{MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_VIDEO_HEVC}) {
            ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(1 << 21, 1 << 21, (in, out) -> out.put(in)));
        }
        backend = TestApp.startBackend();
        String[] device = backend.registerUser("5511999990000", "alice", "Alice");
        new UserAccount("alice", device[0], device[1], "55", "11999990000", false, true);
        css = new StreamServicesStandIn();
        css.addFile("f1", "Aula 1", 125);
        css.addFile("f2", "Aula 2", 3725);
        EngineStub.setServiceBot("css", css);
    }

    @After
    public void tearDown() {
        ShadowMediaCodec.clearCodecs();
        backend.stop();
        TestApp.endProcess();
    }

    @Test
    public void libraryFileJoinsPlaylistAndPlays() {
        MyMainActivity main = launchMain();
        ActivityController<MyPlaylistActivity> pc = Robolectric.buildActivity(MyPlaylistActivity.class,
                new Intent(main, MyPlaylistActivity.class)).setup();
        MyPlaylistActivity playlist = pc.get();
        waitFor(() -> css.commands().stream().anyMatch(c -> c.startsWith("PLAYLISTS LISTFILES")) && idle());
        assertEquals(0, playlist.playlistAdapter.getCount());

        // the menu opens the library, which lists the service's files; the row's mark adds one
        shadowOf(playlist).clickMenuItem(R.id.btn_menu_add_playlist);
        MyMediaLibraryListActivity library = Robolectric.buildActivity(MyMediaLibraryListActivity.class,
                shadowOf(playlist).getNextStartedActivity()).setup().get();
        waitFor(() -> library.adapter.getCount() == 2);
        View row = library.adapter.getView(1, null, library.listView);
        assertEquals("Aula 2", ((TextView) row.findViewById(R.id.listText)).getText().toString());
        row.findViewById(R.id.btn_unselected).performClick();
        waitFor(() -> css.playlist().equals(Arrays.asList("f2")));
        library.finish();

        // back on the playlist: it lists the file and plays it on the channel
        pc.pause().resume();
        waitFor(() -> playlist.playlistAdapter.getCount() == 1);
        View item = playlist.playlistAdapter.getView(0, null, playlist.listView);
        assertEquals("Aula 2", ((TextView) item.findViewById(R.id.listText)).getText().toString());
        assertTrue(playlist.playButton.isEnabled());
        playlist.playButton.performClick();
        waitFor(() -> playlist.stopButton.getVisibility() == View.VISIBLE);
        assertEquals("playing", css.state());
        assertEquals(View.GONE, playlist.playButton.getVisibility());
    }

    /** A video picked in the library (small enough to go as it is) is uploaded and joins the service's library
     *  under its name; the upload leaves the pending list. */
    @Test
    public void pickedVideoIsUploadedIntoTheLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PickedVideo.class, "picked");
        android.net.Uri uri = android.net.Uri.parse("content://picked/7");
        shadowOf(app.getContentResolver()).registerInputStream(uri, new java.io.ByteArrayInputStream(new byte[2048]));
        String copy = new File(FileUtils.getTempDirectory(app), "Aula 3.mp4").getPath();
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata(copy, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, "42000");
        // uploads allowed on this device (the setting nothing in the tree sets; attachments are off without it)
        ChatDatabase.instance.setBoolSetting("GLOBAL_DB_DISABLE_SEND_CHAT_ATTACHMENTS_KEY", false);
        AppContext.instance.settings.loadSettings();
        MyMainActivity main = launchMain();
        MyPlaylistActivity playlist = Robolectric.buildActivity(MyPlaylistActivity.class, new Intent(main, MyPlaylistActivity.class)).setup().get();
        shadowOf(playlist).clickMenuItem(R.id.btn_menu_add_playlist);
        MyMediaLibraryListActivity library = Robolectric.buildActivity(MyMediaLibraryListActivity.class,
                shadowOf(playlist).getNextStartedActivity()).setup().get();
        waitFor(() -> library.adapter.getCount() == 2);

        shadowOf(library).clickMenuItem(R.id.btn_menu_upload);
        Intent pick = shadowOf(library).getNextStartedActivityForResult().intent;
        shadowOf(library).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        waitFor(() -> css.commands().stream().anyMatch(c -> c.startsWith("FILES CREATE"))
                && AppContext.instance.apiClient.items.isEmpty() && library.adapter.getCount() == 3
                && library.adapter.getItem(2).state == MediaUploadItem.UploadState.CLS_SAVED);
        View row = library.adapter.getView(2, null, library.listView);
        assertEquals("Aula 3", ((TextView) row.findViewById(R.id.listText)).getText().toString());
        assertTrue(css.apply("bob", "FILES LIST 0 x").contains("\"name\":\"Aula 3\",\"duration\":42"));
    }

    /** The gallery's content provider: the picked video's name and size. */
    public static class PickedVideo extends android.content.ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) {
            android.database.MatrixCursor c = new android.database.MatrixCursor(new String[]{
                    android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE});
            c.addRow(new Object[]{"Aula 3.mp4", 2048});
            return c;
        }
        @Override public String getType(android.net.Uri u) { return "video/mp4"; }
        @Override public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return null; }
        @Override public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        @Override public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void reorderWithStaleVersionOffersRefresh() {
        css.addFile("f3", "Aula 3", 60);
        MyMainActivity main = launchMain();
        for (String id : new String[]{"f1", "f2", "f3"}) {
            css.apply("bob", "PLAYLISTS ADDFILE 0  active :id=\"" + id + "\"");
        }
        MyPlaylistActivity playlist = Robolectric.buildActivity(MyPlaylistActivity.class,
                new Intent(main, MyPlaylistActivity.class)).setup().get();
        waitFor(() -> playlist.playlistAdapter.getCount() == 3);
        // another user changes the playlist; then this user drags the first row to the end
        css.apply("bob", "PLAYLISTS RMFILE 0  active :id=\"f3\"");
        css.apply("bob", "PLAYLISTS ADDFILE 0  active :id=\"f3\"");
        playlist.onItemDragged(0);
        playlist.mediaList.add(2, playlist.mediaList.remove(0));
        playlist.onItemMoved(2);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Playlist desatualizada", shadowOf(dialog).getTitle().toString());
        assertEquals(Arrays.asList("f1", "f2", "f3"), css.playlist());
    }

    /** The channel recorded on the server: the seconds recorded (not those paused) are saved with it under a
     *  dated title, and the dialog that follows adds it to the playlist. */
    @Test
    public void channelRecordingIsSavedAndJoinsPlaylist() throws Exception {
        BaseActivity channel = openChannel();
        channel.startRecording();
        waitFor(() -> channel.progressView.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(3, java.util.concurrent.TimeUnit.SECONDS);
        channel.pauseRecording(true);
        waitFor(() -> channel.progressView.getVisibility() == View.GONE);
        long recorded = channel.recordingDuration;
        shadowOf(Looper.getMainLooper()).idleFor(5, java.util.concurrent.TimeUnit.SECONDS);
        channel.stopRecording(true);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Deseja adicionar a gravação à sua playlist?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> css.playlist().equals(Arrays.asList("rec1")));
        org.json.JSONObject saved = new org.json.JSONArray(css.apply("bob", "FILES LIST 0 x").substring(5)).getJSONObject(2);
        assertTrue(recorded >= 3);
        assertEquals(recorded, saved.getLong("duration"));
        assertTrue(saved.getString("name").endsWith(" aula"));
    }

    @Test
    @Config(shadows = {ProjectionManagerShadow.class, ProjectionShadow.class})
    public void screenShareRecordsIntoChannel() throws Exception {
        BaseActivity channel = openChannel();
        Application app = RuntimeEnvironment.getApplication();
        channel.setVideoSource(BaseActivity.VideoSource.SCREEN, true);

        // the service asks for the capture; the user allows it
        ServiceController<RecorderService> service = startRecorder(null);
        ScreenCaptureRequestActivity ask = Robolectric.buildActivity(ScreenCaptureRequestActivity.class,
                nextStarted(ScreenCaptureRequestActivity.class)).setup().get();
        Intent consent = shadowOf(ask).getNextStartedActivityForResult().intent;
        shadowOf(ask).receiveResult(consent, Activity.RESULT_OK, new Intent("granted"));
        assertTrue(ask.isFinishing());
        startRecorder(service);

        RecorderService recorder = service.get();
        assertEquals(RecorderService.RecorderState.RECORDING, recorder.state);
        assertTrue(AppContext.instance.recording);
        ScreenRecorder screen = ((ProjectionProcessRunner) recorder.processRunner).screenRecorder;
        assertEquals(screen.imageReader.getSurface(), ProjectionShadow.surface);
        android.app.Notification shown = shadowOf(recorder).getLastForegroundNotification();
        assertEquals("Screen sharing", shown.extras.getString(android.app.Notification.EXTRA_TITLE));
        assertEquals("Sharing your screen on " + AppContext.instance.channelId,
                shown.extras.getString(android.app.Notification.EXTRA_TEXT));

        // back to the camera: the recording ends
        channel.setVideoSource(BaseActivity.VideoSource.CAMERA, false);
        startRecorder(service);
        assertTrue(shadowOf(recorder).isStoppedBySelf());
        assertTrue(!AppContext.instance.recording);
    }

    /** A refused capture goes back to the camera and closes the recorder; nothing is recorded. */
    @Test
    @Config(shadows = {ProjectionManagerShadow.class, ProjectionShadow.class})
    public void refusedScreenCaptureReturnsToCamera() throws Exception {
        BaseActivity channel = openChannel();
        Application app = RuntimeEnvironment.getApplication();
        channel.setVideoSource(BaseActivity.VideoSource.SCREEN_CAMERA, false);
        ServiceController<RecorderService> service = startRecorder(null);
        ScreenCaptureRequestActivity ask = Robolectric.buildActivity(ScreenCaptureRequestActivity.class,
                nextStarted(ScreenCaptureRequestActivity.class)).setup().get();
        shadowOf(ask).receiveResult(shadowOf(ask).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        startRecorder(service);
        idle();
        assertEquals(BaseActivity.VideoSource.CAMERA, channel.getVideoSource());
        startRecorder(service);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(!AppContext.instance.recording);
        assertEquals(null, ProjectionShadow.surface);
    }

    /** The next activity started anywhere in the app of the given class. */
    private static Intent nextStarted(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    /** Hands RecorderService every start the app asked for since the last call, as Android does. */
    private static ServiceController<RecorderService> startRecorder(ServiceController<RecorderService> service) {
        Application app = RuntimeEnvironment.getApplication();
        Intent next;
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            if (!RecorderService.class.getName().equals(next.getComponent().getClassName())) {
                continue; // the main screen's own service
            }
            if (service == null) {
                service = Robolectric.buildService(RecorderService.class, next).create();
            }
            service.withIntent(next).startCommand(0, 1);
            idle();
        }
        return service;
    }

    /** MediaProjectionManager without the system server: a granted result gives a projection. */
    @Implements(MediaProjectionManager.class)
    public static class ProjectionManagerShadow {
        @Implementation
        protected MediaProjection getMediaProjection(int resultCode, Intent data) throws Exception {
            if (resultCode != Activity.RESULT_OK || data == null) {
                return null;
            }
            Class<?> binder = Class.forName("android.media.projection.IMediaProjection");
            Object impl = Proxy.newProxyInstance(binder.getClassLoader(), new Class<?>[]{binder}, (proxy, method, args) -> {
                Class<?> type = method.getReturnType();
                return type == boolean.class ? false : type == int.class ? 0 : null;
            });
            return MediaProjection.class.getConstructor(Context.class, binder)
                    .newInstance(RuntimeEnvironment.getApplication(), impl);
        }
    }

    /** MediaProjection's mirror: keeps the surface the screen is mirrored into. */
    @Implements(MediaProjection.class)
    public static class ProjectionShadow {
        static Surface surface;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                                                      Surface target, VirtualDisplay.Callback callback, Handler handler) {
            surface = target;
            return null;
        }
    }

    @Test
    public void fileSentInSessionLandsInDownloads() throws Exception {
        List<String> toBob = new CopyOnWriteArrayList<>();
        EngineStub.setServiceBot("bob", (sender, text) -> {
            toBob.add(text);
            return null;
        });
        BaseActivity channel = openChannel();

        // bob announces an archive (an info file naming the payload "42") and sends its packets to the
        // session's port, one of them lost on the way
        byte[] archive = zip("notas.info", "_file_id = \"42\"\n_file_name = u\"notas.txt\"\n_file_dir = ur\"aulas/semana1\"\n"
                + "_expiration = \"2030-01-02T03:04:05+0000\"\n", "42", "prova na sexta");
        int port;
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        EngineStub.offerFile(7, archive, 64);
        EngineStub.sendPrivateAs("bob", "alice", "FTPSTART\u00017\u0001239.1.2.3\u0001" + port + "\u0001" + archive.length
                + "\u000164\u0001aula.zip");
        waitFor(() -> channel.fileTransferController != null);
        try (DatagramSocket bob = new DatagramSocket()) {
            for (int i = 0; i * 64 < archive.length; i++) {
                if (i == 1) continue;
                byte[] packet = EngineStub.filePacket(7, i, archive, 64);
                bob.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), port));
            }
        }

        File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "aulas/semana1/notas.txt");
        waitFor(() -> received.exists() && ShadowAlertDialog.getLatestAlertDialog() != null && !toBob.isEmpty());
        assertEquals("prova na sexta", new String(Files.readAllBytes(received.toPath()), StandardCharsets.UTF_8));
        assertTrue(EngineStub.requests().stream().anyMatch(r -> r.endsWith("requestFileTransferPkts 7 1 1")));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .endsWith("aula.zip foi concluída com sucesso. O arquivo encontra-se na pasta Downloads."));
        assertEquals(Arrays.asList("FTPENDRCV\u00017"), toBob);
        assertEquals("100%", channel.transferPercentText.getText().toString());
    }

    /** The expiry alarm deletes the file and its row, and the folders it leaves empty; a changed expiry re-arms it. */
    @Test
    public void expiredTransferIsDeletedAndChangedExpiryRearms() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File dir = new File(app.getCacheDir(), "ft");
        dir.mkdirs();
        Files.write(new File(dir, "9").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "i").toPath(), ("_file_id = \"9\"\n_file_name = u\"a.txt\"\n_file_dir = ur\"t\\\\u\"\n"
                + "_expiration = 2030-01-02T03:04\n").getBytes(StandardCharsets.UTF_8));
        FileTransferController.processDownloadedFile(new FileTransferController(app, null), dir.getPath(), "i");
        File moved = new File(downloads, "t/u/a.txt");
        assertTrue(moved.exists());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(1893553440000L, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();

        // an alarm of an older expiry only re-arms the current one
        Intent stale = new Intent(fired).putExtra("expiration", 5L);
        alarms.cancel(alarm.operation);
        new FileTransferDeleteFileReceiver().onReceive(app, stale);
        assertEquals(1893553440000L, shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
        assertTrue(moved.exists());

        new FileTransferDeleteFileReceiver().onReceive(app, fired);
        waitFor(() -> !new File(downloads, "t").exists());
        assertTrue(downloads.exists());
        assertEquals(null, ChatDatabase.instance.getFileTransfer(moved.getAbsolutePath()));
    }

    // ---------------------------------------------------------------- helpers

    private static byte[] zip(String... namesAndTexts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The launcher as Android starts it, on to the main screen, until the engine is connected. */
    private static MyMainActivity launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity init = Robolectric.buildActivity(MyInitActivity.class, intent).setup().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(MyMainActivity.class.getName(), next.getComponent().getClassName());
        MyMainActivity main = Robolectric.buildActivity(MyMainActivity.class, next).setup().get();
        waitFor(() -> AppContext.instance.connected);
        return main;
    }

    /** The main screen opens the channel "aula", as the channel list does. */
    private static BaseActivity openChannel() throws Exception {
        MyMainActivity main = launchMain();
        main.openChannel("aula");
        Intent open = shadowOf(main).getNextStartedActivity();
        BaseActivity channel = (BaseActivity) Robolectric.buildActivity(
                Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        idle();
        return channel;
    }

    private static boolean idle() {
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 5 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
