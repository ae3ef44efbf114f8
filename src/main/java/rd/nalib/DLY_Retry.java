/*
 * Keeps the DLS file in the reader folder current. Embed first installs the copy bundled in the
 * app's assets when no file is stored or the bundled one is newer. run then downloads a candidate
 * file and keeps it only if its create date is later. run returns "02" after a completed
 * comparison, "-18" when downloads keep failing and "-15" without a network. The URL and paths
 * come from the ConfigApp singleton.
 */
package rd.nalib;

import norviTo.DLX;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StrictMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;

class DLY_Retry {
    static final String DATE_FORMAT = "dd-MM-yyyy";
    static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
    ConfigApp mConfigApp;
    Activity activity;
    private int count;

    public DLY_Retry(Activity activity) {
        mConfigApp = ConfigApp.getConfigApp();
        this.activity = activity;
    }

    /**
     * Downloads the URL into rdnidlib.cdls beside the stored file; any exception up to closing the
     * streams returns "-18". Otherwise both files are loaded, their create dates are compared, and
     * "02" is returned whether or not a replacement happened.
     */
    public String CheckUpdateDLS() {
        try {
            /*
             * Creating Directory as Folder on Storage
             */
            File folder = new File(mConfigApp.getNIDReaderFolder());
            // Opening the output file below fails with an exception if this directory cannot be
            // made, which ends in "-18".
            if (!folder.exists()) {
                folder.mkdirs();
            }

            /* Start Contact Url
            */
            URL url = new URL(mConfigApp.getURLDLJ());
            URLConnection conexion = url.openConnection();
            conexion.connect();

            // downlod the file
            InputStream input = new BufferedInputStream(conexion.getInputStream());
            OutputStream output = new FileOutputStream(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls");

            byte data[] = new byte[1024];

            int count;

            /* Transfer DLS File in Storage to Compare with new DLS in Server
            */
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }

            output.flush();
            // closing streams
            output.close();
            input.close();
        } catch (Exception e) {
            return "-18";
        }
        // LoadLIC errors of the two caught types are only printed, so the date comparison still
        // runs.
        DLX cdlx = new DLX();
        DLX dlx = new DLX();
        try {
            cdlx.LoadLIC(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls", mConfigApp.getTailDLJ());
            dlx.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        /* Get Create Date of the current DLS file to compare with the Create Date of
         * the downloaded DLS file
         */
        int Date1 = dlx.getCreateDateTime();
        int Date2 = cdlx.getCreateDateTime();

        File file = new File(mConfigApp.getDLJPath());
        File file2 = new File(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls");

    /* Check whether the downloaded DLS file is newer
     * if Yes, Delete the current DLS file and Rename cdls file
     * to dls file
     */
        if (Date2 > Date1) {
            file.delete();
            file2.renameTo(new File(mConfigApp.getDLJPath()));
        } else {
            file2.delete();
        }
        return "02";
    }

    /**
     * SourceFile is a path relative to the assets root, and DestinationFile is a full file path.
     */
    private void CopyFromAssetsToStorage(Context Context1, String SourceFile, String DestinationFile) throws IOException {
        InputStream IS = Context1.getAssets().open(SourceFile);
        OutputStream OS = new FileOutputStream(DestinationFile);

        CopyStream(IS, OS);

        OS.flush();
        OS.close();
        IS.close();
    }

    /**
     * For a non-empty buffer, InputStream.read returns at least one byte or -1, so the length > 0
     * test ends the copy only at end of stream.
     */
    private void CopyStream(InputStream Input, OutputStream Output) throws IOException {
        byte[] buffer = new byte[5120];
        int length = Input.read(buffer);
        while (length > 0) {
            Output.write(buffer, 0, length);
            length = Input.read(buffer);
        }
    }

    /**
     * Returns false when no stored file exists or when the bundled asset has a later create date;
     * otherwise it returns true, including when an exception escapes. The asset is copied to
     * rdnidlib2.dls only to read its date, and on the normal path that copy is deleted before the
     * dates are compared.
     */
    public boolean DLSCheckNew(){
        try{
            DLX dlx1 = new DLX();
            DLX dlx2 = new DLX();

            File dlj1 = new File(mConfigApp.getDLJPath());
            if (!dlj1.exists()) return false;

            try {
                dlx1.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ() );
                CopyFromAssetsToStorage(activity, mConfigApp.getDLJName().substring(1), mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls");
                dlx2.LoadLIC(mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls", mConfigApp.getTailDLJ());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            File dlj2 = new File(mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls");

            int Date1 = dlx1.getCreateDateTime();
            int Date2 = dlx2.getCreateDateTime();

            dlj2.delete();

            if (Date2 > Date1){
                return false;
            }
        }catch (Exception ex){

        }
        return true;
    }
    /**
     * Reads the active network's state; a connecting network counts as online.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    /**
     * permitAll lifts StrictMode's thread policy, so the blocking download may run on the calling
     * thread. Without a network, nothing is downloaded and "-15" is returned.
     */
    public String run() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        if (isOnline()) {
            String res = CheckUpdateDLS();
            // CheckUpdateDLS runs once before the loop and then up to five more times while the
            // last result was "-18"; a different result at the top of an iteration is returned.
            for (int i = 0; i < 5; i++) {
                if (res.compareTo("-18") != 0) {
                    return res;
                } else {
                    res = CheckUpdateDLS();
                }
            }
            return "-18";
        } else {
            return "-15";
        }
    }

    public void Embed() {
        /*
         * Drop the update time file when no DLS file exists, then copy the
         * bundled DLS file from assets unless the stored one is up to date
         */
        File timeDLS = new File(mConfigApp.getDLSUpdateTime());
        File dlj = new File(mConfigApp.getDLJPath());
        if (!dlj.exists()) timeDLS.delete();
        // DLSCheckNew is false both when no file is stored and when the bundled asset is newer, so
        // in either case the asset is written to the stored path; a failed copy is only printed.
        if (!DLSCheckNew()) {
            try {
                CopyFromAssetsToStorage(activity, mConfigApp.getDLJName().substring(1), mConfigApp.getDLJPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
