/*
 * Displays one SCP article in a WebView and lets the toolbar step to the next entry or a random
 * one in the list MainActivity loaded. onCreate and the menu actions set global.scpUrl, show a
 * progress dialog and start mRunnable. mRunnable downloads the page, extracts the article into
 * global.scpArticle and posts to mHandler, and refreshUI then sets the title from
 * global.scp[global.position] and loads the content. global.position must index global.scp, and
 * global.scpSize must match its length.
 */
package space.raldador.myscp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class showScp extends AppCompatActivity{

    Toolbar toolbar;
    ProgressDialog progressDialog;
    /**
     * Carries the background result back to the UI thread, where refreshUI may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage (Message msg) {//此方法在ui线程运行
            super.handleMessage(msg);
            refreshUI();
        }
    };
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            String scpHtml;
            getScpHtml task= new getScpHtml();
            ExecutorService executor = Executors.newCachedThreadPool();
            Future<String[]> result = executor.submit(task);
            executor.shutdown();
            try{
                // Status "0" means the body arrived. The article is the text between the
                // page-content div tag (23 characters, hence +23) and the wikidot_bottom comment,
                // prefixed with a UTF-8 meta tag. A missing marker makes substring throw, which
                // leaves scpArticle null just like a failed download.
                if(result.get()[0].equals("0")){
                    scpHtml=result.get()[1];
                    if(scpHtml.contains("此页面不存在！")){
                        global.scpArticle="<meta charset=\"utf-8\">\n" +"<p> 此页面不存在！</p>";
                    }else {
                        global.scpArticle = "<meta charset=\"utf-8\">\n" + scpHtml.substring(scpHtml.indexOf("<div id=\"page-content\">") + 23, scpHtml.indexOf("<!-- wikidot_bottom"));
                    }
                }else{
                    global.scpArticle=null;
                }
            }catch (Exception e){
                global.scpArticle=null;
            }
            mHandler.sendMessage(mHandler.obtainMessage());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_scp);
        toolbar=findViewById(R.id.toolbar);
        Intent showScp = getIntent();
        String showTitle=showScp.getStringExtra("scp_n");
        // The extra has the form "SCP-002   title"; everything before the three spaces becomes the
        // page path, giving .../SCP-002.
        global.scpUrl ="http://scp-wiki-cn.wikidot.com/"+showTitle.substring(0,showTitle.indexOf("   "));
        setSupportActionBar(toolbar);
        progressDialog=ProgressDialog.show(showScp.this, "请稍后", "正在获取数据……", false);
        new Thread(mRunnable).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbars,menu);
        return true;
    }

    /**
     * Downloads the page again and applies the same extraction as mRunnable, blocking until done.
     * If the status is "1", the error text lacks the markers and substring throws to the caller.
     */
    private String getScp() throws Exception{
        String webContent;
        ExecutorService executor = Executors.newCachedThreadPool();
        getScpHtml task = new getScpHtml();
        Future<String[]> result = executor.submit(task);
        executor.shutdown();
        String scpHtml;
        scpHtml=result.get()[1];
        if(scpHtml.contains("此页面不存在！")){
            webContent="<meta charset=\"utf-8\">\n" +"<p> 此页面不存在！</p>";
        }else {
            webContent = "<meta charset=\"utf-8\">\n" + scpHtml.substring(scpHtml.indexOf("<div id=\"page-content\">") + 23, scpHtml.indexOf("<!-- wikidot_bottom"));
        }
        return webContent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.next:
                // Stops at the last index: with 50 entries, position 49 only shows a toast.
                if(global.position < global.scpSize-1){
                    global.position++;
                    global.scpUrl="http://scp-wiki-cn.wikidot.com/"+global.scp[global.position].substring(0,global.scp[global.position].indexOf("   "));
                    new Thread(mRunnable).start();
                    progressDialog=ProgressDialog.show(showScp.this, "请稍后", "正在获取数据……", false);
                } else{
                    Toast.makeText(this,"这已经是本系列最后一项！",Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.random:
                Random rand =new Random();
                // nextInt(scpSize) yields 0 to scpSize-1, so the index stays inside the list as
                // long as scpSize matches global.scp.
                global.position=rand.nextInt(global.scpSize);
                global.scpUrl="http://scp-wiki-cn.wikidot.com/"+global.scp[global.position].substring(0,global.scp[global.position].indexOf("   "));
                new Thread(mRunnable).start();
                progressDialog=ProgressDialog.show(showScp.this, "请稍后", "正在获取数据……", false);
        }
        return true;
    }
    /**
     * Replaces the three-space separator with one space for the title. When scpArticle is
     * non-null, the WebView content comes from getScp rather than from scpArticle, and getScp's
     * exceptions are only printed. The dialog is dismissed last in both branches.
     */
    private void refreshUI(){
        toolbar.setTitle(global.scp[global.position].replace("   "," "));
        setSupportActionBar(toolbar);
        WebView scpWeb = findViewById(R.id.scp_web);
        WebSettings scpWebSet = scpWeb.getSettings();
        scpWebSet.setJavaScriptEnabled(true);
        scpWeb.setWebViewClient(new WebViewClient());
        if(global.scpArticle!=null){
        try{
            scpWeb.loadDataWithBaseURL(null,getScp(),"text/html","UTF-8",null);
        }catch (Exception e){
            e.printStackTrace();
        }}else{
            Toast.makeText(this,"联网失败，请检查网络连接！",Toast.LENGTH_LONG).show();
        }
        progressDialog.dismiss();
    }
}
