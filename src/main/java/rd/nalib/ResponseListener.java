package rd.nalib;

import java.util.ArrayList;

/**
 * Results of NA's calls. Each call answers through one of these, with 0 for success or a
 * negative code.
 */
public interface ResponseListener {
    void onOpenLibNA(int result);

    void onGetReaderListNA(ArrayList<String> readers, int result);

    void onSelectReaderNA(int result);

    void onGetNIDNumberNA(String number, int result);

    void onGetNIDTextNA(String text, int result);

    void onGetNIDPhotoNA(byte[] photo, int result);

    void onUpdateLicenseFileNA(int result);
}
