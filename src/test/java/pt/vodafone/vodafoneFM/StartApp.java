/*
 * Walks the app through a whole session under Robolectric and prints what each screen shows
 * instead of asserting. It opens MainActivity, starts playback from the bottom player, rings and
 * ends a call, destroys the service and visits each drawer section. The service is driven by hand:
 * step() forwards every service intent the app starts to the one ServiceController, so `service`
 * must be set for the app's commands to reach it and null once it is destroyed. A section wait
 * that times out is printed and the walk goes on.
 */
package pt.vodafone.vodafoneFM;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import pt.vodafone.vodafoneFM.services.PlayerService;
import pt.vodafone.vodafoneFM.utils.PlayerState;

/**
 * The README's start command (not part of the test run): MainActivity under Robolectric with the
 * backend stand-in, printing what each screen shows and writing target/start-screen.png where
 * Robolectric's native graphics load (-Drobolectric.graphicsMode=NATIVE, x86_64).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private MainActivity activity;
    /**
     * Null before playback starts and after destroy; step() forwards intents only while it is set.
     */
    private ServiceController<PlayerService> service;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before MainActivity is built, ahead of the call-state changes below.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppHost.setUp();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        step(1000);
        print("First screen (the drawer opens on the first run)");
        chooseRow(0);

        // The bottom player's play button; the host starts the service that the tap asks for.
        activity.findViewById(R.id.bottom_player_image_button_play_pause).performClick();
        // Robolectric records the service intent from the tap instead of starting the service, so
        // the service is built from that intent and given it as its first command.
        Intent start = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        // Waits up to 20 s until the player is playing and has a current stream, so getStream()
        // below is not null.
        AppHost.idleUntil("the stream and its now-playing text", 20000,
                () -> PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingStream
                        && PlayerState.getInstance().getStream() != null);
        step(2000);
        print("Playing the live stream");
        screenshot();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        boolean fetched = AppHost.showsFetchedCover(n, PlayerState.getInstance().getStream().getAlbumImage());
        System.out.println("Notification: " + (n == null ? "none" : n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (fetched ? " (large icon: the song's fetched album cover)" : " (large icon: no fetched album cover)")));

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // The call rings for 300 ms of looper time, and the printed state shows how the player
        // reacted. Setting idle then must bring playback back within 20 s.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        step(300);
        System.out.println("Call ringing: player " + PlayerState.getInstance().getState());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        AppHost.idleUntil("the stream to resume", 20000,
                () -> PlayerState.getInstance().getState() == com.b.a.player.PlayerState.PlayerPlayingStream);
        System.out.println("Call ended: player " + PlayerState.getInstance().getState());
        // Nulled straight after destroy, so step() stops forwarding intents to a destroyed service
        // during the section walk.
        service.destroy();
        service = null;
        step(300);

        String[] sections = {"Rewind", "Programas", "Vídeos", "Agenda", "Playlist"};
        for (int row = 1; row <= 5; row++) {
            chooseRow(row);
            // A one-element array because the lambda cannot assign a local variable, and the
            // printed row count must come out of it.
            final int[] rows = {0};
            try {
                AppHost.idleUntil(sections[row - 1] + " data", 15000, () -> (rows[0] = listRows(activity.findViewById(R.id.container))) > 0);
            } catch (AssertionError e) {
                System.out.println(e.getMessage());
            }
            step(500);
            print(sections[row - 1] + " (" + rows[0] + " rows)");
        }
        chooseRow(0);
    }

    /** Opens the drawer with the action bar's home button and taps the row. */
    private void chooseRow(int row) throws InterruptedException {
        // Opens the drawer through the activity's home item. The row is then tapped through its
        // visible child, so row must be below the drawer's visible child count.
        activity.onMenuItemSelected(0, new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        step(100);
        ListView rows = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        rows.performItemClick(rows.getChildAt(row), row, row);
        step(300);
    }

    /**
     * Runs the main looper with its clock moving, so frames are laid out, and hands the intents
     * that the app sends to the running service, as the system would.
     */
    private void step(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            // idleFor moves the looper clock forward by 50 ms, so delayed messages and animations
            // run, which a plain idle() would leave pending.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Intent next;
            // Drains every intent queued during the slice and delivers each as a start command
            // with flags 0 and start id 1.
            while (service != null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.withIntent(next).startCommand(0, 1);
            }
            // A real pause so network threads can make progress between slices.
            Thread.sleep(10);
        }
    }

    private void print(String heading) {
        System.out.println("== " + heading + " | action-bar title: " + activity.getActionBar().getTitle());
        StringBuilder texts = new StringBuilder();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println(texts);
    }

    private static void collect(View v, StringBuilder out) {
        // Invisible and gone views are skipped along with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append("  ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    private static int listRows(View v) {
        // Depth-first: the first adapter with items wins, and an empty or missing adapter yields 0
        // so the search goes on.
        if (v instanceof AbsListView && ((AbsListView) v).getAdapter() != null) return ((AbsListView) v).getAdapter().getCount();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                int n = listRows(((ViewGroup) v).getChildAt(i));
                if (n > 0) return n;
            }
        }
        return 0;
    }

    private void screenshot() throws Exception {
        // Without native graphics, drawing would not give a real image, so only the texts are
        // printed.
        if (!"NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            System.out.println("(no screenshot: Robolectric's native graphics load on x86_64 only; texts printed)");
            return;
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // A first frame starts the cover's fade-in; the second shows it done.
        root.draw(new Canvas(bitmap));
        step(1000);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
