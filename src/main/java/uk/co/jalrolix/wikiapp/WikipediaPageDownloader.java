/*
 * Saves a web page for offline reading: download fetches the page with the WebView's user agent,
 * parses it with Jsoup, and creates a new folder under the given directory. It saves each image,
 * stylesheet and script into that folder through writeToFile and points the page's attributes at
 * the local names. writeIndexPage then writes the rewritten HTML as index.html. The result is the
 * folder name, relative to the directory, or "" when the fetch, the parse or the index write
 * fails.
 */
package uk.co.jalrolix.wikiapp;

import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WikipediaPageDownloader {
    public static String download(String url, File directory, WebView mWebView) {
                
            File saveLocation = directory;
            
            if(!saveLocation.exists()) 
                saveLocation.mkdirs();

            Document doc = null;
            
            Log.i("Tagemi", "open connection");
            
            // Redirects are followed, and only a 200 response with a body is parsed; any other
            // status leaves doc null, so "" is returned.
            AndroidHttpClient client = AndroidHttpClient.newInstance(mWebView.getSettings().getUserAgentString());
            HttpGet request = new HttpGet(url);
             
            HttpClientParams.setRedirecting(client.getParams(), true);
            
            HttpResponse response;
            try{
                response = client.execute(request);
                if(response.getStatusLine().getStatusCode() == 200){
                    HttpEntity entity = response.getEntity();
                    if(entity != null){
                        InputStream content = entity.getContent();
                        doc = Jsoup.parse(content, "UTF-8", "");
                    }
                 }
            }catch (IllegalArgumentException e){
                e.getStackTrace();
                request.abort();
            }catch(IOException e){
                e.getStackTrace();
                request.abort();
            }finally{
                // Runs on success and on both caught errors, so the client is always closed before
                // parsing starts.
                client.close();
                Log.i("Tagemi", "close connection");
            }
            if(doc != null) {
                Log.i("Tagemi", "inizio parser");
                /**
                 * ****************PARSING ROUTINE****************
                 */

                Elements media = doc.select("img[src]");
                Elements imports = doc.select("link[href]");
                Elements script = doc.select("script[src]");
                File fileDir = null;
                // The folder name is the page title plus the current milliseconds, so saving the
                // same page twice gives two folders.
                String fileName = doc.head().getElementsByTag("title").text();
                fileName += System.currentTimeMillis();
                String docEncoding = doc.outputSettings().charset().name();
                
                fileDir = new File(saveLocation, fileName);
                
                // mkdir fails, for example, when the title holds a path separator; the fallback
                // name is then built from the document's base URI plus the time, and mkdirs
                // creates any missing parents.
                if(!fileDir.mkdir()){
                    fileName = doc.baseUri()+System.currentTimeMillis();
                    fileDir = new File(saveLocation, fileName);
                    fileDir.mkdirs();
                }
                // Must come before the loops below, because absUrl resolves relative src and href
                // values against this page URL.
                doc.setBaseUri(url);

                for (Element src : media) {
                    String sUrl = src.attr("src");

                    if (sUrl.startsWith("//")) {
                        sUrl = "http:".concat(sUrl);
                    }
                    
                    // The local name is the text after the last "/"; for "/w/b.png?v=2", newName
                    // is "b.png?v=2" and the saved file is "b.png".
                    int sindex = sUrl.lastIndexOf("/");
                    
                    String newName = sUrl;
                    
                    if (sUrl != null && !sUrl.trim().equals("") && sindex != -1) {
                        newName = sUrl.substring(sUrl.lastIndexOf("/")+1);
                    }
                    
                    int index = newName.indexOf("?");
                    String sfileName;
                    
                    if(index != -1) {
                        sfileName = newName.substring(0, index);
                    } else {
                        sfileName = newName;
                    }
                    
                    File sfile = new File(fileDir, sfileName);
                    
                    // absUrl gives "" when an attribute can't be resolved; writeToFile then fails
                    // quietly and no file is written.
                    writeToFile(src.absUrl("src"), sfile);
                    
                    src.attr("src", newName);
                }

                for (Element src : imports) {
                    // Only links whose rel is "stylesheet", in any letter case, are saved; other
                    // link elements keep their original href.
                    if ("stylesheet".equals(src.attr("rel").toLowerCase())) {
                        String sUrl = src.attr("href");
                        
                        if(sUrl.startsWith("//")){
                            sUrl = "http:".concat(sUrl);
                        }
                        
                        int sindex = sUrl.lastIndexOf("/");
                        
                        String newName = sUrl;
                        
                        if (sUrl != null && !sUrl.trim().equals("") && sindex != -1) {
                            newName = sUrl.substring(sUrl.lastIndexOf("/")+1);
                        }
                        
                        int index = newName.indexOf("?");
                        String sfileName;
                        
                        if(index != -1) {
                            sfileName = newName.substring(0, index);
                        } else {
                            sfileName = newName;
                        }
                        
                        long time = new Date().getTime();
                        // Names without a .css ending get a timestamp and the extension;
                        // "load.php?x=1" is saved as "load.php" followed by the milliseconds and
                        // ".css".
                        if (!sfileName.endsWith(".css")) {
                            sfileName = sfileName + time + ".css";
                        }
                        
                        File sfile = new File(fileDir, sfileName);
                    
                        writeToFile(src.absUrl("href"), sfile);
                        
                        src.attr("href", sfileName);
                    }
                }
                
                for (Element src : script) {
                    
                    String sUrl = src.attr("src");

                    if (sUrl.startsWith("//")) {
                        sUrl = "http:".concat(sUrl);
                    }

                    // A blank src leaves the name empty, so the file becomes just the milliseconds
                    // plus ".js".
                    String newName = "";
                    
                    if (sUrl != null && !sUrl.trim().equals("")) {
                        if (sUrl.indexOf("/") != -1)
                            newName = sUrl.substring(sUrl.lastIndexOf("/")+1);
                        else
                            newName = sUrl;
                    }
                    
                    int index = newName.indexOf("?");
                    String sfileName;
                    
                    if(index != -1) {
                        sfileName = newName.substring(0, index);
                    } else {
                        sfileName = newName;
                    }
                    
                    long time = new Date().getTime();
                    if (!sfileName.endsWith(".js"))
                        sfileName = sfileName + time + ".js";

                    File sfile = new File(fileDir, sfileName);
                    
                    writeToFile(src.absUrl("src"), sfile);
                    
                    src.attr("src", sfileName);
                }
                
                // Encodes the HTML with the charset from the document's output settings, read
                // before the rewriting.
                writeIndexPage(doc.html(), fileDir, docEncoding);
                // writeIndexPage deletes index.html when the write fails, so a missing file here
                // marks that failure.
                if (!new File(fileDir, "index.html").exists())
                    return "";
                
                return fileName;
            } else {
                return "";
            }
    }
    

    /**
     * Any exception during writing deletes the partial file instead of being thrown; the caller
     * finds out by checking whether index.html exists.
     */
    private static void writeIndexPage(String html, File fileDir, String sEncoding) {
        Log.i("Tagemi", "inizio write index page");
        File file = new File(fileDir, "index.html");
        Writer writer = null;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            writer = new BufferedWriter(new OutputStreamWriter(fos, sEncoding));
            writer.write(html);
            writer.flush();
        } catch (Exception e) {
            // a failed write leaves no index page
            file.delete();
        } finally {
            if (writer != null)
                try {
                    writer.close();
                } catch (IOException e) {
                }
        }
        Log.i("Tagemi", "fine write index page");
    }
    
    

    /**
     * Copies the URL's content into the file one byte at a time through a buffered stream. Every
     * exception, including a malformed or empty URL, is swallowed, so a failed download can leave
     * no file or a partial one. Both streams are closed in finally whether or not the copy
     * finished.
     */
    private static void writeToFile(String sUrl, File sfile) {
        Log.i("Tagemi", "inizio write to file");
        BufferedInputStream in = null;
        FileOutputStream file = null;
        try {
            URL url = new URL(sUrl);
            in = new BufferedInputStream(url.openStream());
            file = new FileOutputStream(sfile);

            int b;
            while ((b = in.read()) != -1) {
                file.write(b);
            }
            file.flush();
        } catch (Exception e) {
        } finally {
            if (file != null)
                try {
                    file.close();
                } catch (IOException e) {
                }
            if (in != null)
                try {
                    in.close();
                } catch (IOException e) {
                }
        }
        Log.i("Tagemi", "fine write to file");
    }

}
