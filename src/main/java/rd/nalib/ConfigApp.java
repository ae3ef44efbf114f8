/*
 * Holds a lazily created singleton with the folder, file names, tail string and download URL for
 * the DLS files, which DLY_Retry reads. setNIDReaderFolder must be called before getDLJPath or
 * getDLSUpdateTime; otherwise, by string concatenation, they return paths starting with "null",
 * such as "null/rdnidlib.dls".
 */
package rd.nalib;

import android.os.Environment;

import java.io.File;
import java.util.Date;

public class ConfigApp {
    static ConfigApp _this = null;
    private String mNIDReaderFolder;
    private Date CreateDLJDate;

    private ConfigApp() {
    }

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ConfigApp getConfigApp() {
        if (_this == null) {
            _this = new ConfigApp();
        }
        return _this;
    }

    /**
     * Resolves path under external storage. Returns true when the directory exists or the first
     * mkdirs succeeds. When the first mkdirs fails, it tries mkdirs once more, ignores that result
     * and returns false.
     */
    static boolean createDirIfNotExists(String path) {
        boolean ret = true;

        File file = new File(Environment.getExternalStorageDirectory(), path);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                file.mkdirs();
                ret = false;
            }
        }
        return ret;
    }

    private String AppName = "TDALibs";
    private String URL = "https://docs.google.com/uc?export=download&id=FILE_ID_PLACEHOLDER";
    /**
     * The leading slash lets the name be appended to the folder path; DLY_Retry removes it with
     * substring(1) to get the asset name.
     */
    private String DLJName = "/rdnidlib.dls";
    private String DLSUpdateTime = "/rdnidlib.tls";
    /**
     * Passed as the second argument to every LoadLIC call in DLY_Retry.
     */
    private String TailDLJ = ",MS";

    private void initCofig() {
    }

    public String getURLDLJ() {
        return URL;
    }

    public String getDLJPath() {
        return mNIDReaderFolder+DLJName;
    }
    public String getDLSUpdateTime(){
        return mNIDReaderFolder+DLSUpdateTime;
    }
    public String getTailDLJ(){ return TailDLJ; }
    public String getDLJName(){ return DLJName; }
    /**
     * Setter Getter
     */
    public void setDLJName(String DLJName){this.DLJName=DLJName;}
    public String getNIDReaderFolder() {
        return mNIDReaderFolder;
    }

    public void setNIDReaderFolder(String mNIDReaderFolder) {
        this.mNIDReaderFolder = mNIDReaderFolder;
    }
    public void setCreateDLJDate(Date cDate){
        this.CreateDLJDate = cDate;
    }
}
