/*
 * Downloads a series page from global.scpUrl and turns it into a list of "number   title" strings.
 * call delegates to getHtml, which fetches the body and picks one parser by exact URL match. Each
 * parser cuts out the region between the series header and the content anchor, splits it on </li>,
 * and strips each item up to and past its number link. scpText and scpa hold the latest parse's
 * intermediate values, so one instance should not run two parses at once.
 */
package space.raldador.myscp;

import android.util.Log;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class getScpSerie implements Callable<String[]>{

    String scpText,TAG="getScpSeries";
    String[] scpa;

    /**
     * Series one: the start offset 18 skips the marker text and the eleven characters after it.
     * Item i is taken to be SCP-(i+1), so "SCP-001</a>" (11 characters) plus 2 more are cut off.
     * Items containing the [禁止访问] tag are dropped but still advance the numbering, and the last
     * piece after the final </li> is ignored.
     */
    private String[] parseSeries(String scp){
        ArrayList<String> result = new ArrayList<>();
        scpText=scp.substring(scp.indexOf("001到099")+18,scp.indexOf("<p><a name=\"content\"></a></p>"));
        scpa=scpText.split("</li>");
        for (int i=0;i<scpa.length-1;i++){
            String temp=scpa[i];
            String pos="SCP-"+String.format("%03d",i+1)+"</a>";
            temp =temp.substring(temp.indexOf(pos)+13);
            if(!temp.contains("[禁止访问]")){
                result.add("SCP-"+String.format("%03d",i+1)+"   "+temp);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    private String[] parseSeries2(String scp){
        ArrayList<String> result = new ArrayList<>();
        // Offset 24 is exactly the length of the header marker. Item i is numbered 1000+i, e.g.
        // i=5 gives "SCP-1005", whose 12-character link marker plus 2 is skipped.
        scpText=scp.substring(scp.indexOf("1000 to 1099</span></h1>")+24,scp.indexOf("<p><a name=\"content\"></a></p>"));
        scpa=scpText.split("</li>");
        for (int i=0;i<scpa.length-1;i++){
            String temp=scpa[i];
            String pos="SCP-1"+String.format("%03d",i)+"</a>";
            temp =temp.substring(temp.indexOf(pos)+14);
            if(!temp.contains("[禁止访问]")){
                result.add("SCP-1"+String.format("%03d",i)+"   "+temp);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    private String[] parseSeries3(String scp){
        ArrayList<String> result = new ArrayList<>();
        // Same scheme as parseSeries2, with a 21-character header and numbers starting at 2000.
        scpText=scp.substring(scp.indexOf("2000到2099</span></h1>")+21,scp.indexOf("<p><a name=\"content\"></a></p>"));
        scpa=scpText.split("</li>");
        for (int i=0;i<scpa.length-1;i++){
            String temp=scpa[i];
            String pos="SCP-2"+String.format("%03d",i)+"</a>";
            temp =temp.substring(temp.indexOf(pos)+14);
            if(!temp.contains("[禁止访问]")){
                result.add("SCP-2"+String.format("%03d",i)+"   "+temp);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    private String[] parseSeriesCn(String scp){
        ArrayList<String> result = new ArrayList<>();
        // The 19-character header is skipped, item i becomes SCP-CN-(i+1), and its 14-character
        // marker plus 2 is cut.
        scpText=scp.substring(scp.indexOf("001到099</span></h1>")+19,scp.indexOf("<p><a name=\"content\"></a></p>"));
        scpa=scpText.split("</li>");
        for (int i=0;i<scpa.length-1;i++){
            String temp=scpa[i];
            String pos="SCP-CN-"+String.format("%03d",i+1)+"</a>";
            temp =temp.substring(temp.indexOf(pos)+16);
            if(!temp.contains("[禁止访问]")){
                result.add("SCP-CN-"+String.format("%03d",i+1)+"   "+temp);
            }
        }
        return result.toArray(new String[result.size()]);
    }
    private String[] getHtml(){
        String[] scp=null;
        try{
            //初始化请求客户端以及请求报文
            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(global.scpUrl)
                    .build();
            //执行报文并获取返回内容
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
            // Any URL other than these four leaves scp null, as does any exception, which is only
            // logged.
            if(global.scpUrl.equals("http://scp-wiki-cn.wikidot.com/scp-series")){
                scp = parseSeries(responseData);
            }else if(global.scpUrl.equals("http://scp-wiki-cn.wikidot.com/scp-series-2")){
                scp = parseSeries2(responseData);
            }else if(global.scpUrl.equals("http://scp-wiki-cn.wikidot.com/scp-series-3")){
                scp = parseSeries3(responseData);
            }else if(global.scpUrl.equals("http://scp-wiki-cn.wikidot.com/scp-series-CN")){
                scp = parseSeriesCn(responseData);
            }
        }catch (Exception e){
            Log.e(TAG,"获取内容出错！");
        }
        return scp;
    }

    @Override
    public String[] call() {
        return getHtml();
    }
}
