/*
 * Static state shared by MainActivity, showScp and the download tasks.
 */
package space.raldador.myscp;

public class global {
    public static String[] scp;
    public static String scpArticle;
    public static int scpSize,position;
    public static String scpUrl;
}
