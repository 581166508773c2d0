/*
 * Runs getScpSerie on a one-shot executor and blocks the caller until the series list is ready.
 */
package space.raldador.myscp;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class getScpSeries {

    public String[] bg(){

        getScpSerie task = new getScpSerie();
        ExecutorService executor = Executors.newCachedThreadPool();
        Future<String[]> result = executor.submit(task);
        executor.shutdown();

        String[] sSeries;
        try{
            sSeries = result.get();
        }catch (Exception e){
            e.printStackTrace();
            // On failure the caller gets a one-element list instead of null; a null from the task
            // itself is passed through unchanged.
            sSeries = new String[]{"Error!"};
        }
        return sSeries;
    }

}
