/*
 * Drives MainActivity's agenda section, opened with VideosTest.open(4), under Robolectric. AppHost
 * is set up and the PlayerState singleton is reset before each test, so no earlier test's player
 * state carries over. One test checks how the first event's row is laid out and that tapping it
 * asks in a dialog before sending a calendar insert intent. The other two check that a refresh
 * replaces the rows, and that no network gives a toast while a bad reply leaves the list with no
 * adapter. Opening, waiting for loads and shaping replies all go through VideosTest's static
 * helpers.
 */
package pt.vodafone.vodafoneFM.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pt.vodafone.vodafoneFM.AppHost;
import pt.vodafone.vodafoneFM.MainActivity;
import pt.vodafone.vodafoneFM.R;
import pt.vodafone.vodafoneFM.utils.PlayerState;

@RunWith(RobolectricTestRunner.class)
public class AgendaTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        PlayerState.getInstance().reset();
    }

    /**
     * Returns the text of one TextView in a row as a String, so it can be compared with string
     * literals.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void allDaysListedAndTapAddsToCalendar() throws Exception {
        MainActivity activity = VideosTest.open(4);
        ListView list = activity.findViewById(R.id.agenda_lv);
        // Waits up to 10000 ms for the ListView to lay out a first row; until then getChildAt(0)
        // returns null.
        AppHost.idleUntil("rows", 10000, () -> list.getChildCount() > 0);
        // Every event of every day, one row each.
        assertEquals(9, list.getAdapter().getCount());
        // The first event's expected start is 18:00 today in the device time zone, in epoch ms; it
        // is compared exactly with the intent's beginTime below.
        long today1800 = LocalDate.now().atTime(18, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        View row = list.getChildAt(0);
        assertEquals(String.format("%02d", LocalDate.now().getDayOfMonth()), text(row, R.id.list_item_agenda_day));
        // The month label is built with the same pt-PT short-month formatter and upper-cased, so
        // the check holds in any month.
        assertEquals(new SimpleDateFormat("MMM", new Locale("pt", "PT")).format(new Date(today1800)).toUpperCase(),
                text(row, R.id.list_item_agenda_month));
        assertEquals("FESTIVAL MAR ABERTO", text(row, R.id.list_item_agenda_title));
        assertEquals("18:00 | Praia Grande - Sintra", text(row, R.id.list_item_agenda_where));

        // Cancelling with the negative button must start no activity: the dialog stands between
        // the tap and the calendar insert.
        list.performItemClick(row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        list.performItemClick(row, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row shows an upper-case title and "time | place - town", while the intent carries
        // the title in mixed case and the location as "town - place".
        Intent insert = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("vnd.android.cursor.item/event", insert.getType());
        assertEquals("Festival Mar Aberto", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Sintra - Praia Grande", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals(today1800, insert.getLongExtra("beginTime", 0));
        // endTime is one hour after the start: today1800 + 3600000 ms.
        assertEquals(today1800 + 3600000, insert.getLongExtra("endTime", 0));
    }

    @Test
    public void refreshReplacesTheListAlsoAfterAFailedOrEmptyLoad() throws Exception {
        // The first load runs offline and ends with nothing; after reconnecting, each pull must
        // report 9 and not 18, which shows that a refresh replaces the rows rather than appending
        // to them.
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        MainActivity activity = VideosTest.loadEnds(VideosTest.open(4));
        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        assertEquals(9, VideosTest.pull(activity, R.id.agenda_lv));
        assertEquals(9, VideosTest.pull(activity, R.id.agenda_lv));
        // A pull made while the reply is an empty Agendas element still reports 9, and the pull
        // after it reports 9 again.
        assertEquals(9, (int) VideosTest.reply("<Agendas></Agendas>", () -> VideosTest.pull(activity, R.id.agenda_lv)));
        assertEquals(9, VideosTest.pull(activity, R.id.agenda_lv));
    }

    @Test
    public void noNetworkShowsToastAndBadReplyNoList() throws Exception {
        AppHost.network(false, ConnectivityManager.TYPE_WIFI);
        VideosTest.loadEnds(VideosTest.open(4));
        assertEquals("Não foi possível estabelecer uma ligação de dados!", ShadowToast.getTextOfLatestToast());

        AppHost.network(true, ConnectivityManager.TYPE_WIFI);
        MainActivity activity = VideosTest.badReply(() -> VideosTest.loadEnds(VideosTest.open(4)));
        // Online, a bad reply still ends the load, but no adapter is ever set on the list.
        assertNull(((ListView) activity.findViewById(R.id.agenda_lv)).getAdapter());
    }
}
