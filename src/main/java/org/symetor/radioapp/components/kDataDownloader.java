/*
 * Fetches text from a URL with an HTTP Basic Authorization header and can cache it as a file under
 * the app data directory. When both a path and a file name are given, the constructor fixes the
 * cache file, and download returns the cached copy unless forced, otherwise fetches and rewrites
 * it; if either is null there is no cache and every call goes to the network. readDownloadedFile
 * and getDownloadedFile read that same file as text or as a bitmap. Connection and read failures
 * are logged and give a null result.
 */
package org.symetor.radioapp.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.symetor.radioapp.MainActivity;

public class kDataDownloader {
    
    Bitmap bm = null;
    File fileFile = null;
    File fileDir = null;
    String sdcard_path = null;
    String file_path = null;
    String file_name = null;
    String file_url = null;
    String result ="";
    boolean exists = false;
    /**
     * Connect timeout in milliseconds; it limits only the connect step.
     */
    private final int timeout = 4000;
    
    public kDataDownloader(String file_path , String file_name , String file_url){
        this.file_path =  file_path;
        this.file_name = file_name;
        
        // A cache file is set up only when both the path and the name are non-null.
        if (file_path != null && file_name != null){
            this.sdcard_path = Environment.getDataDirectory().getAbsolutePath() + "/data/" + "com.example.demoapp" + "/files/";
            // A relative path gets a leading slash, so "img" becomes "/img"; an empty path stays
            // empty.
            if (!this.file_path.startsWith("/") && this.file_path.length() > 0)
                this.file_path = "/" + file_path;
            
            this.fileDir = new File(sdcard_path + this.file_path);
            this.fileFile = new File(fileDir.getAbsolutePath(), this.file_name);
        }
        this.file_url = file_url;
    }
    
    public String download(boolean forceDownload, Context context){
        
        // the file exists just return the file
        if (fileExists() && !forceDownload){
            // With no cache configured, fileExists is false, so this branch is taken only for an
            // existing cache file when the caller doesn't force a download.
            return readDownloadedFile();
        }
        else{
            try {
                URL url = new URL(file_url);
                BufferedReader ir;
                // This local result hides the field of the same name, so the field keeps its
                // initial value.
                String result = "";

                if (fileDir != null && fileFile != null) {
                    // The directory is created before any write, and an old file is deleted only
                    // when a download is forced.
                    fileDir.mkdirs();
                    if (fileExists()) {
                        if (forceDownload) {
                            fileFile.delete();
                        }
                    }
                }

                RadioConsts rconsts = new RadioConsts(context);
                // The app password resource is base64-encoded with NO_WRAP, so the header value
                // stays on one line.
                String base64EncodedCredentials = "Basic " + new String(Base64.encode(rconsts.getAppPassword().getBytes(), Base64.NO_WRAP));
                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(timeout);
                con.setRequestProperty("Authorization", base64EncodedCredentials);
                con.setDoInput(true);
                try {
                    // A timeout or unknown host returns null here; other IOExceptions fall to the
                    // outer handlers, which also return null.
                    con.connect();
                } catch (SocketTimeoutException exception) {
                    Log.e("kDataDownloader", "Timeout");
                    return null;
                } catch (UnknownHostException ex) {
                    Log.e("kDataDownloader", "Unknown Host. Have we connection?");
                    return null;
                }

                ir = new BufferedReader(new InputStreamReader(con.getInputStream()), 32768);
                try {
                    String r = ir.readLine();
                    while (r != null) {
                        // Lines are joined without separators, so a response of "a\nb" becomes
                        // "ab".
                        result += r;
                        r = ir.readLine();
                    }
                } finally {
                    ir.close();
                }

                if (fileFile != null && fileDir != null) {
                    FileOutputStream out;
                    try {
                        out = new FileOutputStream(fileFile.getAbsolutePath());
                        try {
                            // Writes the joined text, so the cached file holds no line breaks.
                            out.write(result.getBytes());
                            out.flush();
                        } catch (NullPointerException ex) {
                            Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                            // The finally block still closes the stream before this return.
                            return result;
                        } finally {
                            out.close();
                        }
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (IOException ex) {
                        // a failed cache write still returns the downloaded data
                    }
                }

                // Returned even if writing the cache file failed.
                return result;

            } catch (FileNotFoundException ex) {
                // getInputStream throws FileNotFoundException for a 404 response, which ends up
                // here and returns null.
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (MalformedURLException ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            } catch (IOException ex) {
                Logger.getLogger(MainActivity.class.getName()).log(Level.SEVERE, null, ex);
                return null;
            }
        }       
    }
    
    public Bitmap getDownloadedFile() {
        if (fileFile == null)
            return null;

        // Returns null when there is no cache file or when its contents can't be decoded as an
        // image.
        return BitmapFactory.decodeFile(fileFile.getAbsolutePath());
    }

    public String readDownloadedFile() {
        if (fileDir == null || fileFile == null)
            return null;

        FileInputStream fin = null;

        try {
            fin = new FileInputStream(fileFile);
            
            BufferedReader buf = new BufferedReader(new InputStreamReader(fin), 8192);
            String r = buf.readLine();
            String result = "";

            while (r != null) {
                // Joined without separators, matching how download builds the text it writes.
                result += r;
                r = buf.readLine();
            }

            fin.close();
            return result;

        } catch (FileNotFoundException ex) {
            Logger.getLogger(kDataDownloader.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (IOException ex) {
            Logger.getLogger(kDataDownloader.class.getName()).log(Level.SEVERE, null, ex);
            try {
                // fin is set at this point, because the FileInputStream constructor throws only
                // FileNotFoundException, which the handler above catches.
                fin.close();
            } catch (IOException ignored) {
            }
            return null;
        }
    }
    
    public boolean fileExists() {
        if (fileFile == null)
            return false;

        return fileFile.exists();
    }
}
