/*
 * Drives MainActivity and showScp under Robolectric, with every network request sent through the
 * JVM proxy settings to a local HTTP server that is started once for the class and shared by all
 * tests. Each helper performs one user action (launch, drawer pick, list tap, toolbar menu item)
 * and then calls await, which keeps the test in step with the app's background fetch. items, title
 * and page turn screen state into plain strings for the assertions. Only
 * failedFetchToastsOnArticleAndList changes the shared proxy port, and it restores it before it
 * returns.
 */
package space.raldador.myscp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.time.Duration;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import wiki.WikiStub;

/** The app's jobs, run as a user starts them, against the stand-in wiki of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {

    /**
     * Expected items() output for series one: each entry followed by '|', with space runs
     * collapsed, and no SCP-003 entry.
     */
    private static final String SERIES_1 = "SCP-001 钟楼|SCP-002 红色的门|SCP-004 会唱歌的石头|SCP-005 空房间|";
    /**
     * Set in startWiki and stopped in stopWiki; its port also feeds the proxy setting.
     */
    private static HttpServer wiki;

    @BeforeClass
    public static void startWiki() throws IOException {
        // Port 0 lets the OS choose a free port, which is read back from getAddress on the next
        // lines.
        wiki = WikiStub.start(0, Paths.get("stubs/pages"));
        // The JVM's default proxy selector reads these properties, so the app's plain-HTTP
        // requests to the wiki's host reach the local server instead.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(wiki.getAddress().getPort()));
    }

    @AfterClass
    public static void stopWiki() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        wiki.stop(0);
    }

    /** Idles the main looper until the background fetch has posted its result back and closed the progress dialog. */
    private static void await(ProgressDialog progress) throws InterruptedException {
        // At most 400 rounds of 25 ms, about 10 s. The real sleep gives the background fetch time
        // to run, and idleFor runs what it has posted to the main looper, including the dismissal.
        // The loop stops as soon as the dialog is closed.
        for (int i = 0; i < 400 && progress.isShowing(); i++) {
            Thread.sleep(25);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        // If the dialog is still showing after the bound, the test fails here instead of hanging.
        assertFalse("no result from the fetch", progress.isShowing());
    }

    private static MainActivity main() throws InterruptedException {
        // setup() runs the activity through create, start and resume; await then reads
        // progressDialog, so the list fetch must have begun by this point.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(activity.progressDialog);
        return activity;
    }

    private static void pick(MainActivity activity, int drawerItem) throws InterruptedException {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(drawerItem, 0);
        // The field is read after the action, so a newly shown dialog is waited on. If it still
        // holds the already-closed dialog, as when the item starts no fetch, await returns at
        // once.
        await(activity.progressDialog);
    }

    private static String items(MainActivity activity) {
        ListView list = activity.findViewById(R.id.Scp_series_list);
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            items.append(list.getItemAtPosition(i)).append('|');
        }
        // Collapsing spaces makes comparisons ignore how many spaces separate number and title:
        // "SCP-001  钟楼" becomes "SCP-001 钟楼".
        return items.toString().replaceAll(" +", " ");
    }

    /** Taps item n of the list and opens the article screen from the intent that the tap starts. */
    private static showScp open(MainActivity activity, int n) throws InterruptedException {
        // The click goes to the list's item listener. The intent it starts is taken from
        // Robolectric's record of started activities and is then used to build showScp by hand.
        shadowOf((ListView) activity.findViewById(R.id.Scp_series_list)).performItemClick(n);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        showScp article = Robolectric.buildActivity(showScp.class, intent).setup().get();
        await(article.progressDialog);
        return article;
    }

    private static void menu(showScp article, int item) throws InterruptedException {
        ((Toolbar) article.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        await(article.progressDialog);
    }

    private static String title(showScp article) {
        // Collapses spaces as items() does, so a title can be matched against list entries.
        return article.getSupportActionBar().getTitle().toString().replaceAll(" +", " ");
    }

    private static String page(showScp article) {
        // Only content passed to loadDataWithBaseURL shows up here. A page loaded any other way
        // would leave this empty or stale.
        return shadowOf((WebView) article.findViewById(R.id.scp_web)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void launcherListsSeriesOneWithoutForbiddenItems() throws Exception {
        assertEquals(SERIES_1, items(main()));
    }

    @Test
    public void homeButtonOpensDrawerWhoseItemsSwitchSeries() throws Exception {
        MainActivity activity = main();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The home button is found by type, not by id, so every ImageButton child of the toolbar
        // is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Canvas screen = new Canvas(Bitmap.createBitmap(drawer.getWidth(), drawer.getHeight(), Bitmap.Config.ARGB_8888));
        // Runs 40 frames of 20 ms (800 ms of clock time) and draws each one into an offscreen
        // bitmap the size of the drawer, so the opening animation can finish before isDrawerOpen
        // is checked.
        for (int frame = 0; frame < 40; frame++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(screen);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        pick(activity, R.id.scp_2);
        assertEquals("SCP-1000 林中小屋|SCP-1002 无尽的楼梯|", items(activity));
        pick(activity, R.id.scp_3);
        assertEquals("SCP-2000 沉睡的机器|SCP-2001 纸鹤|", items(activity));
        pick(activity, R.id.scp_cn);
        assertEquals("SCP-CN-002 旧井|SCP-CN-003 灯笼|", items(activity));
        // Switching back last checks that series one reloads to the same list that was shown at
        // launch.
        pick(activity, R.id.scp_1);
        assertEquals(SERIES_1, items(activity));
    }

    @Test
    public void tappedItemShowsItsArticle() throws Exception {
        showScp article = open(main(), 0);
        assertEquals("SCP-001 钟楼", title(article));
        assertTrue(page(article).contains("一座无人敲响却每日报时的钟楼。"));
    }

    @Test
    public void nextShowsTheFollowingItem() throws Exception {
        showScp article = open(main(), 1);
        menu(article, R.id.next);
        assertEquals("SCP-004 会唱歌的石头", title(article));
        assertTrue(page(article).contains("一块在雨天哼唱的石头。"));
    }

    @Test
    public void randomShowsAnItemOfTheSeries() throws Exception {
        MainActivity activity = main();
        showScp article = open(activity, 0);
        // Keeping the old dialog lets assertNotSame show that random started a new fetch with its
        // own progress dialog.
        Object before = article.progressDialog;
        menu(article, R.id.random);
        assertNotSame(before, article.progressDialog);
        // Padding both sides with '|' means only a whole entry can match. For example, "SCP-002
        // 红色的门" must appear as "|SCP-002 红色的门|", not as part of another entry.
        assertTrue(("|" + items(activity)).contains("|" + title(article) + "|"));
        String number = title(article).split(" ")[0];
        // Random may land on an item whose page the server lacks (SCP-005, see the missing-page
        // test), so the not-found text also passes.
        assertTrue(page(article).contains(number) || page(article).contains("此页面不存在！"));
    }

    @Test
    public void aboutShowsItsDialog() throws Exception {
        MainActivity activity = main();
        pick(activity, R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("关于程序", ((TextView) about.findViewById(R.id.alertTitle)).getText().toString());
        assertTrue(((TextView) about.findViewById(android.R.id.message)).getText().toString().contains("OkHttp"));
        about.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the main-looper work queued by the button click, including the toast.
        shadowOf(getMainLooper()).idle();
        assertEquals("这种渣东西你也要看代码？等我重构的吧～", ShadowToast.getTextOfLatestToast());

        // The dialog is opened a second time to check that the positive button closes it.
        pick(activity, R.id.about);
        about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("知道了", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(about.isShowing());
    }

    @Test
    public void missingPageSaysSoAndNextAtTheLastItemToasts() throws Exception {
        // Index 3 is SCP-005, the last entry of series one, which has no page file. At the last
        // item, next toasts instead of loading.
        showScp article = open(main(), 3);
        assertTrue(page(article).contains("此页面不存在！"));
        menu(article, R.id.next);
        assertEquals("这已经是本系列最后一项！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedFetchToastsOnArticleAndList() throws Exception {
        MainActivity activity = main();
        String port = System.getProperty("http.proxyPort");
        // Binding port 0 and then closing the socket yields a port with nothing listening on it,
        // so requests through the proxy fail to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            open(activity, 0);
            assertEquals("联网失败，请检查网络连接！", ShadowToast.getTextOfLatestToast());
            // A fresh MainActivity fails its list fetch and shows a different toast text from the
            // article's.
            main();
            assertEquals("联网失败，请检查网络连接哦", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that later tests in the same JVM still reach the server even
            // if an assertion above fails.
            System.setProperty("http.proxyPort", port);
        }
    }
}
