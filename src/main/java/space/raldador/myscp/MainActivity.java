/*
 * Shows a drawer-driven list of SCP entries for one series and opens the chosen entry in showScp.
 * Choosing a series sets the series suffix, shows a progress dialog and starts mRunnable on a new
 * thread. The runnable runs getScpSerie, stores the parsed titles in global.scp and
 * global.scpSize, then posts to mHandler, whose handleMessage calls refreshUI on the UI thread.
 * global.scp and global.position are shared with showScp, which reads them to step through or pick
 * from the same list.
 */
package space.raldador.myscp;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class MainActivity extends AppCompatActivity{

    private DrawerLayout mDrawerLayout;
    /**
     * URL suffix of the chosen series: empty for series one, or "-2", "-3", "-CN". mRunnable
     * appends it to the series page address.
     */
    private String series;
    private String savedText;
    private ListView seriesListView;
    ProgressDialog progressDialog;
    /**
     * Receives the empty message mRunnable sends after loading; refreshUI runs here because it
     * touches views and dismisses progressDialog.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage (Message msg) {//此方法在ui线程运行
            super.handleMessage(msg);
            refreshUI();
        }
    };
    /**
     * Runs off the UI thread because result.get() blocks until the download and parse finish.
     * Example: series "-2" gives a URL ending in scp-series-2, which getScpSerie matches exactly
     * and parses with parseSeries2. An exception or a null result leaves global.scp null, and
     * global.scpSize then keeps its previous value.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            getScpSerie task = new getScpSerie();
            ExecutorService executor = Executors.newCachedThreadPool();
            global.scpUrl = "http://scp-wiki-cn.wikidot.com/scp-series" + series;
            Future<String[]> result = executor.submit(task);
            executor.shutdown();
            try{
                global.scp=result.get();
            }catch (Exception e){
                global.scp=null;
            }
            if(global.scp!=null)
                global.scpSize=global.scp.length;
            // The message is sent whether or not loading succeeded, so refreshUI always closes the
            // dialog and then chooses between the list and the error toast.
            mHandler.sendMessage(mHandler.obtainMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_menu);
        }
        // Start with series one, matching the scp_1 item checked below.
        series="";
        progressDialog=ProgressDialog.show(MainActivity.this, "请稍后", "正在获取数据……", false);
        new Thread(mRunnable).start();
        navView.setCheckedItem(R.id.scp_1);
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                mDrawerLayout.closeDrawers();
                // Each series item repeats the same steps with a different suffix; the about item
                // only opens a dialog and leaves the list unchanged.
                switch (item.getItemId()) {
                    case R.id.scp_1:
                        series="";
                        new Thread(mRunnable).start();
                        progressDialog=ProgressDialog.show(MainActivity.this, "请稍后", "正在获取数据……", false);
                        break;
                    case R.id.scp_2:
                        series="-2";
                        new Thread(mRunnable).start();
                        progressDialog=ProgressDialog.show(MainActivity.this, "请稍后", "正在获取数据……", false);
                        break;
                    case R.id.scp_3:
                        series="-3";
                        new Thread(mRunnable).start();
                        progressDialog=ProgressDialog.show(MainActivity.this, "请稍后", "正在获取数据……", false);
                        break;
                    case R.id.scp_cn:
                        series="-CN";
                        new Thread(mRunnable).start();
                        progressDialog=ProgressDialog.show(MainActivity.this, "请稍后", "正在获取数据……", false);
                        break;
                    case R.id.about :
                        showAboutDialog();
                        break;
                    default:
                         break;
                }
                return true;
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home button shows the menu icon set in onCreate and opens the drawer from the
            // start edge; every item is reported as handled.
            case android.R.id.home:
                mDrawerLayout.openDrawer(GravityCompat.START);
                break;
            default:
        }
        return true;
    }
    /**
     * Dismisses the dialog first, then either rebuilds the adapter from global.scp or shows a
     * network-failure toast. Clicking a row stores its index in global.position and passes that
     * row's text as the scp_n extra, e.g. "SCP-002   title", which showScp cuts at the three
     * spaces to build its URL.
     */
    private void refreshUI(){
        progressDialog.dismiss();
        if(global.scp!=null){
            seriesListView = findViewById(R.id.Scp_series_list);
            ArrayAdapter<String> scpAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, global.scp);
            seriesListView.setAdapter(scpAdapter);
            seriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    global.position=position;
                    Intent intent = new Intent(MainActivity.this, showScp.class);
                    intent.putExtra("scp_n", global.scp[position]);
                    startActivity(intent);
                }
            });
        }else{
            Toast.makeText(this,"联网失败，请检查网络连接哦",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a cancelable about dialog; the source-code button only shows a toast and the confirm
     * button just closes it.
     */
    private void showAboutDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
        dialog.setTitle("关于程序");
        dialog.setMessage("程序内容以及使用的素材均来自互联网\n致谢以下开源项目\nOkHttp");
        dialog.setCancelable(true);
        dialog.setNegativeButton("查看源码", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(MainActivity.this,"这种渣东西你也要看代码？等我重构的吧～",Toast.LENGTH_LONG).show();
            }
        });
        dialog.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }
}
