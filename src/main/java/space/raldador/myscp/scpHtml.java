/*
 * Fetches the page at global.scpUrl on whatever thread runs the Callable, returning the same
 * result shape as getScpHtml.
 */
package space.raldador.myscp;

import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

class scpHtml implements Callable<String[]> {
    @Override
    public String[] call() {
        String[] scpa;
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(global.scpUrl)
                .build();
        try{
            Response response = client.newCall(request).execute();
            String responseData = response.body().string();
            // Index 0 is the status, "0" for success or "1" after any exception; index 1 is the
            // body or an error message.
            scpa=new String[]{"0",responseData};
        } catch (Exception e){
            scpa=new String[]{"1","联网错误!"};
        }
        return scpa;
    }
}
