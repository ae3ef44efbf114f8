/*
 * Puts three card-reader backends behind one facade: a USB one, a classic Bluetooth one and a
 * Bluetooth LE one. An app drives it through numbered result codes and ResponseListener callbacks.
 * The expected order is setListenerNA, then openLibNA, which checks the file, builds the
 * reader-picker dialog, registers the Bluetooth receiver and sets LibOpen. Next comes
 * getReaderListNA, whose Scan and broadcast receiver fill shared device lists that
 * setArrayReaderList reports by name; selectReaderNA then attaches one of those names and sets
 * deviceType. Card calls such as connectCardNA and getNIDNumberNA switch on deviceType to reach
 * the attached backend, and set atwork while they run so the BLE keep-alive thread stays idle.
 * Methods that ask for a permission return 0 at once and deliver their real result later through
 * the listener, while the others return their code directly.
 */
package rd.nalib;

import norviTo.DLX;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belbeRio.readerdk.Tool.DK;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import permissions.PermissionHandler;
import permissions.Permissions;

public class NA {
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * The backends are static, so every NA instance shares them and each granted openLibNA
     * replaces them. deviceType picks which one the instance methods use.
     */
    @SuppressLint({"StaticFieldLeak"})
    private static AutoReadNID_BTLe mAutoReadNIDBTLe = null;
    @SuppressLint({"StaticFieldLeak"})
    private static AutoReadNID_BT mAutoReadNIDBT = null;
    @SuppressLint({"StaticFieldLeak"})
    private static AutoReadNID mAutoReadNID = null;

    /**
     * Bit flags that Scan tests against the listOption passed to getReaderListNA. For example 1 |
     * 2 | 16 | 128 = 147 asks for USB and Bluetooth readers, a live scan and the popup dialog, and
     * adding 64 ends the search at the first reader found.
     */
    private static int sL_USB = 1;
    private static int sL_BT = 2;
    private static int sL_RESERVED2 = 4;
    private static int sL_RESERVED3 = 8;
    private static int sL_SCAN = 16;
    private static int sL_RESERVED5 = 32;
    private static int sL_FIRST = 64;
    private static int sL_POPUP = 128;

    /**
     * Formats the creation date for getLicenseInfoNA as year-month-day.
     */
    @SuppressLint({"SimpleDateFormat"})
    private final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * The reader attached by selectReaderNA, or null. The receiver skips a discovered device with
     * this name, so Scan adds this entry to the list itself.
     */
    DeviceReader CurrentDeviceConnected = null;
    private TextView tv_rescan;
    private ProgressBar pb;
    /**
     * Rows shown by the dialog adapter. They are kept index-aligned with arrayDeviceReaderbyGet,
     * because the dialog click handler looks a device up by the clicked position.
     */
    private ArrayList<RowItem> arraylist;
    /**
     * Scan sets these two from the popup and first flags. The receiver reads them later, after
     * Scan has already returned.
     */
    private boolean popup = false;
    private boolean first = false;
    /**
     * True while a card call is using the backend. The BLE keep-alive thread started by
     * selectReaderNA skips its call while this is set.
     */
    private boolean atwork = false;
    private AlertDialog DlgList;
    /**
     * Keeps the BLE keep-alive thread looping. Both deselect methods clear it, and the thread then
     * stops calling the backend and exits after its current sleep.
     */
    private boolean attach = false;
    private UsbManager mUsbManager;
    /**
     * 0 means no reader is attached. 1, 2 and 3 pick the USB, Bluetooth or BLE backend that every
     * card call forwards to.
     */
    private int deviceType = 0;
    /**
     * The last listOption, kept so the dialog's rescan link can repeat the same scan.
     */
    private int ListOption;
    /**
     * Cleared when a scan starts, and set when a row is tapped, Close is pressed, a first-mode
     * reader is found or getReaderListNA's UI task ends. Scan's repeated-discovery loop stops as
     * soon as it is set.
     */
    private boolean BreakScan = true;
    /**
     * Map name of the attached reader, or empty when nothing is attached. It is compared with new
     * selections to decide whether to detach first, and with the names of disconnected Bluetooth
     * devices.
     */
    private String ReaderConnected = "";
    /**
     * Set only at the very end of openLibNA's UI setup, so true also means the dialog, its views
     * and the adapter exist. Public methods return or report -10 while it is false.
     */
    private boolean LibOpen = false;
    private Activity activity;
    private TextView tv_headerdialog;
    private Handler mHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    private ConfigApp mConfigApp;
    private ScanCallback scanCallback;
    /**
     * Devices already added during the current discovery, so repeated FOUND broadcasts for one
     * device add only one row.
     */
    private ArrayList<BluetoothDevice> arrayForBlueToothDevice = new ArrayList<>();
    private BluetoothLeScanner scanner;
    /**
     * Backs the dialog list with arraylist as its data.
     */
    private ArrayAdapter<RowItem> adapter;
    /**
     * Readers found by the latest scan, cleared at the start of each Scan.
     */
    private ArrayList<DeviceReader> arrayDeviceReaderbyGet = new ArrayList<>();
    /**
     * The readers selectReaderNA searches by map name. setArrayReaderList appends each reported
     * reader to it.
     */
    private ArrayList<DeviceReader> arrayDeviceReaderforReturn = new ArrayList<>();
    /**
     * Map name the user tapped in the dialog. setArrayReaderList moves it to the front of the
     * reported list, and each Scan resets it to empty.
     */
    private String defaultReader = "";
    /**
     * Set when discovery finds a reader in first mode. The discovery-finished handler then hides
     * the rescan link.
     */
    private boolean fFristFound = false;
    private ResponseListener responseListener;
    /**
     * Turns each Bluetooth broadcast into a small id first, so one switch handles them all. State
     * changes, discovery start and connect events are received but lead to no action.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int id;
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "android.bluetooth.adapter.action.DISCOVERY_STARTED": {
                        id = 0;
                        break;
                    }
                    case "android.bluetooth.adapter.action.DISCOVERY_FINISHED": {
                        id = 1;
                        break;
                    }
                    case "android.bluetooth.device.action.FOUND": {
                        id = 2;
                        break;
                    }
                    case "android.bluetooth.device.action.ACL_CONNECTED": {
                        id = 3;
                        break;
                    }
                    case "android.bluetooth.device.action.ACL_DISCONNECTED": {
                        id = 4;
                        break;
                    }
                    default:
                        id = -1;
                        break;
                }
            } else {
                id = -1;
            }

            switch (id) {
                case 0:
                    break;
                // Discovery finished. Without the popup the found readers are reported now. With
                // the popup only the header and spinner change, and the list is reported when the
                // dialog is dismissed.
                case 1:

                    if (!popup) //disable popup
                    {
                        setArrayReaderList();
                    }
                    if (popup) //popup
                    {
                        if (arrayDeviceReaderbyGet.size() > 0) {
                            tv_headerdialog.setText("Please select a reader.");
                        } else {
                            tv_headerdialog.setText("Reader not found.");
                        }

                        pb.setVisibility(View.INVISIBLE);
                        // The rescan link is offered only when discovery ended without a
                        // first-mode hit.
                        if (!fFristFound)
                            tv_rescan.setVisibility(View.VISIBLE);
                        else
                            tv_rescan.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:

                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String deviceName = device.getName();
                    // A nameless device gets a placeholder, so the name checks below never meet
                    // null.
                    if (deviceName == null)
                        deviceName = "UnknownDevice";
                    // The attached reader is skipped because Scan has already added it to the list
                    // itself.
                    if (CurrentDeviceConnected != null && CurrentDeviceConnected.getDeviceName().compareTo(deviceName) == 0)
                        break;
                    // A device is taken only if its name contains FT and it was not already added
                    // in this discovery. It must also be bonded, or have its name listed in
                    // BLEBondList.xml as checked by getBond.
                    if (!arrayForBlueToothDevice.contains(device) && deviceName.contains("FT")) {
                        if ((device.getBondState() == BluetoothDevice.BOND_BONDED) || getBond(deviceName)) {
                            DeviceReader deviceReader = new DeviceReader(device, 2);
                            // The device list, row list and adapter are updated together, keeping
                            // positions aligned for the dialog click handler.
                            arrayDeviceReaderbyGet.add(deviceReader);
                            RowItem Item = new RowItem(R.mipmap.bt, deviceReader.getMapName());
                            arraylist.add(Item);
                            adapter.notifyDataSetChanged();
                            arrayForBlueToothDevice.add(device);
                            // In first mode the first match ends the search and discovery is
                            // cancelled. With the popup, the dialog closes after 500 ms and its
                            // dismiss listener reports the list; without it the list is reported
                            // directly.
                            if (first) {
                                mBluetoothAdapter.cancelDiscovery();
                                fFristFound = true;
                                if (popup) {
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (popup && DlgList != null) {
                                                DlgList.dismiss();
                                            }
                                        }
                                    }, 500);

                                } else {
                                    setArrayReaderList();
                                }
                                BreakScan = true;
                            }
                        }
                    }

                    break;
                case 3:

                    break;
                case 4:
                    // A disconnect from the device whose name equals ReaderConnected drops the
                    // attachment through deselectReader, which does not power the reader off.
                    BluetoothDevice deviceDis = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (deviceDis.getName() != null && deviceDis.getName().compareTo(ReaderConnected) == 0) {
                        deselectReader();
                    }
                    break;
            }
        }
    };

    /**
     * Stores only the activity and the USB service. The Bluetooth receiver, dialog and backends
     * are set up later by openLibNA.
     */
    public NA(Activity activity) {

        this.activity = activity;
        Context c = activity.getApplicationContext();

        mUsbManager = (UsbManager) c.getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
    }

    /**
     * Returns the MD5 of the string's bytes, in the platform default charset, as 32 lowercase hex
     * digits with two per byte. For example, byte 0x0A gives toHexString "a", padded to "0a", and
     * byte -1 becomes 0xFF & -1 = 255, which is "ff". Returns an empty string if MD5 is
     * unavailable.
     */
    private static String md5(final String s) {
        final String MD5 = "MD5";

        try {
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                StringBuilder h = new StringBuilder(Integer.toHexString(0xFF & aMessageDigest));
                while (h.length() < 2)
                    h.insert(0, "0");
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Computes the same digest as md5 but returns the raw 16 bytes, or null if MD5 is unavailable.
     */
    private static byte[] bytemd5(final String s) {
        final String MD5 = "MD5";

        try {
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            return digest.digest();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    @SuppressLint("WakelockTimeout")
    public int openLibNA(final String LICfile) {
        try {
            mConfigApp = ConfigApp.getConfigApp();
            final String LICfiles = LICfile;

            Permissions.check(this.activity.getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Storage permissions is require", new Permissions.Options()
                    .setSettingsDialogTitle("Permission require!")
                    .setRationaleDialogTitle("Require"), new PermissionHandler() {
                @Override
                public void onGranted() {
                    File LicFile = new File(LICfiles);

                    // Checked before any state changes, so a missing file leaves the library
                    // closed and the old backends in place.
                    if (!LicFile.exists()) {
                        responseListener.onOpenLibNA(-12);
                        return;
                    }

                    // The path is split on / to store the file name and its folder separately. For
                    // /sdcard/nid/lic.dls the parts are "", sdcard, nid and lic.dls, giving the
                    // name /lic.dls and the folder /sdcard/nid. The leading empty part is skipped
                    // so the folder does not start with //.
                    String[] ParrentPath = LICfiles.split("/");

                    mConfigApp.setDLJName("/" + ParrentPath[ParrentPath.length - 1]);

                    StringBuilder Path = new StringBuilder();
                    for (int i = 0; i < ParrentPath.length - 1; i++) {
                        if (!(i == 0 && ParrentPath[i].compareTo("") == 0)) {
                            Path.append("/");
                            Path.append(ParrentPath[i]);
                        }
                    }

                    mConfigApp.setNIDReaderFolder(Path.toString());

                    // New backends replace any from an earlier open. Because the fields are
                    // static, all instances see the replacement.
                    mAutoReadNID = new AutoReadNID(activity);
                    mAutoReadNIDBT = new AutoReadNID_BT(activity);
                    mAutoReadNIDBTLe = new AutoReadNID_BTLe(activity);

                    arraylist = new ArrayList<>();

                    // Views and the dialog must be created on the UI thread, so this work is
                    // posted there. LibOpen and the 0 result are set only after it runs.
                    activity.runOnUiThread(new Runnable() {
                        @SuppressLint({"InflateParams"})
                        @Override
                        public void run() {
                            // Rows use the ViewHolder pattern. A new row is inflated once and its
                            // icon and title views are cached in its tag, so recycled rows skip
                            // findViewById.
                            adapter = new ArrayAdapter<RowItem>(activity, R.layout.list_item, arraylist) {

                                @Override
                                @SuppressLint({"InflateParams"})
                                @NonNull
                                public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                                    ViewHolder holder;
                                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                    RowItem rowItem = getItem(position);

                                    if (convertView == null) {
                                        if (inflater != null) {
                                            convertView = inflater.inflate(R.layout.list_item, null);
                                        }
                                        holder = new ViewHolder();

                                        if (convertView != null) {
                                            holder.icon = convertView.findViewById(R.id.icon);
                                            holder.title = convertView.findViewById(R.id.title);
                                            convertView.setTag(holder);
                                        }
                                    } else {
                                        holder = (ViewHolder) convertView.getTag();
                                    }
                                    if (rowItem != null) {
                                        holder.title.setText(rowItem.getTitle());
                                        holder.icon.setImageResource(rowItem.getImageId());
                                    }

                                    return convertView;
                                }

                                class ViewHolder {
                                    TextView title;
                                    ImageView icon;
                                }
                            };

                            // The custom title holds the header text, spinner and rescan link that
                            // Scan and the receiver update while scanning.
                            @SuppressLint("InflateParams") AlertDialog.Builder DlgBuild = new AlertDialog.Builder(activity, R.style.MyDialogTheme);
                            LayoutInflater inflater = activity.getLayoutInflater();
                            @SuppressLint("InflateParams") View titleBar = inflater.inflate(R.layout.dialog_list, null);

                            tv_headerdialog = titleBar.findViewById(R.id.tv_headerdialog);
                            pb = titleBar.findViewById(R.id.pb);

                            tv_rescan = titleBar.findViewById(R.id.tv_rescan);
                            // Rescanning reuses the stored options, so the flags of the original
                            // getReaderListNA call apply again.
                            tv_rescan.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Scan(ListOption);
                                }
                            });

                            DlgBuild.setCustomTitle(titleBar);
                            // Tapping a row makes that reader the default so it is reported first,
                            // then stops the scan. AlertDialog closes itself after an adapter item
                            // is tapped, and the dismiss listener then reports the list.
                            DlgBuild.setAdapter(adapter, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    defaultReader = arrayDeviceReaderbyGet.get(which).getMapName();


                                    // Cancelling discovery here stops further FOUND broadcasts
                                    // from adding rows after a choice has been made.
                                    BreakScan = true;
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                            });

                            DlgList = DlgBuild.create();
                            // The dialog is not cancelable, so it closes only through a row, the
                            // Close button or a first-found timer, and each of these reaches the
                            // dismiss listener.
                            DlgList.setCancelable(false);
                            DlgList.setButton(AlertDialog.BUTTON_NEGATIVE, "Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    BreakScan = true;
                                    mBluetoothAdapter.cancelDiscovery();
                                }
                            });

                            // Every way of closing the dialog reports the current list, and this
                            // is how popup scans deliver their result.
                            DlgList.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    setArrayReaderList();
                                }
                            });

                            DlgList.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // Styles the Close button once the dialog exists, since
                                    // getButton needs the dialog to be shown.
                                    Button bt_Close = DlgList.getButton(AlertDialog.BUTTON_NEGATIVE);
                                    bt_Close.setAllCaps(false);
                                    bt_Close.setTextSize(16);
                                    bt_Close.setTypeface(Typeface.SANS_SERIF);
                                }
                            });

                            // The receiver is registered on the application context for the
                            // Bluetooth actions that its switch maps to ids.
                            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            IntentFilter filter = new IntentFilter();
                            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
                            filter.addAction(BluetoothDevice.ACTION_FOUND);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);

                            activity.getApplicationContext().registerReceiver(mReceiver, filter);
                            LibOpen = true;

                            PowerManager pm = (PowerManager) activity.getApplicationContext().getSystemService(Context.POWER_SERVICE);

                            if (pm != null) {
                                // A partial wake lock keeps the CPU running. Because acquire is
                                // given a timeout, it is released after 10 minutes.
                                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyWakelockTag");

                                wl.acquire(10 * 60 * 1000L /*10 minutes*/);
                            }
                            responseListener.onOpenLibNA(0);
                        }
                    });
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    responseListener.onOpenLibNA(-100);
                }
            });


        } catch (Exception ignored) {
            responseListener.onOpenLibNA(-1);
            return -1;
        }

        return 0;
    }

    /**
     * Powers off and detaches whichever backend deviceType points at, then marks the library
     * closed so that later calls return or report -10.
     */
    public int closeLibNA() {

        switch (deviceType) {
            case 1: {
                mAutoReadNID.PowerOff();
                mAutoReadNID.DeAttach();
                break;
            }
            case 2: {
                mAutoReadNIDBT.PowerOff();
                mAutoReadNIDBT.DeAttach();
                break;
            }
            case 3: {
                mAutoReadNIDBTLe.PowerOff();
                mAutoReadNIDBTLe.DeAttach();
                break;
            }
        }
        LibOpen = false;
        return 0;
    }

    /**
     * Reports -10 with a null list when not open; otherwise it asks for fine location and runs
     * Scan on the UI thread. A negative Scan result is reported with a null list. A successful
     * scan reports through setArrayReaderList, either at once or when discovery or the dialog
     * ends. Returns 0, or -1 if an exception escapes before the request.
     */
    public int getReaderListNA(final int listOption) {

        try {

            // The LibOpen check also guarantees that Scan finds the dialog views and adapter that
            // openLibNA created.
            if (!LibOpen) {
                responseListener.onGetReaderListNA(null, -10);
                return 0;
            }

            ListOption = listOption;

            Permissions.check(this.activity.getApplicationContext(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, "GPS permissions is require", new Permissions.Options()
                    .setSettingsDialogTitle("Permission require!")
                    .setRationaleDialogTitle("Require"), new PermissionHandler() {
                @Override
                public void onGranted() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int res = Scan(ListOption);
                            if (res < 0) {
                                responseListener.onGetReaderListNA(null, res);
                            }

                            // Set after Scan returns. Discovery that Scan started keeps running,
                            // because this flag only stops the repeated-start loop and the
                            // receiver never reads it.
                            BreakScan = true;
                        }
                    });


                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    responseListener.onGetReaderListNA(null, -100);
                }
            });

            return 0;
        } catch (Exception ignored) {
            responseListener.onGetReaderListNA(null, -1);
            return -1;
        }
    }

    /**
     * Attaches the reader whose map name matches one that getReaderListNA reported, and reports
     * the backend's attach code through onSelectReaderNA. An empty name reports -13 and also
     * detaches. An unknown name or type reports -3, Bluetooth off reports -17 for a Bluetooth
     * reader, and a denied permission reports -100.
     */
    public int selectReaderNA(final String reader) {
        try {
            if (!LibOpen) {
                responseListener.onSelectReaderNA(-10);
                return 0;
            }

            Permissions.check(activity.getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Storage permissions is require", new Permissions.Options()
                    .setSettingsDialogTitle("Permission require!")
                    .setRationaleDialogTitle("Require"), new PermissionHandler() {
                @Override
                public void onGranted() {
                    if (reader.compareTo("") == 0) {
                        responseListener.onSelectReaderNA(-13);
                        deselectReader();
                        return;
                    }

                    DeviceReader deviceSelected = null;

                    // The loop has no break, so when two entries share a map name the last one
                    // wins.
                    for (DeviceReader deviceReader : arrayDeviceReaderforReturn) {
                        if (deviceReader.getMapName().compareTo(reader) == 0) {
                            deviceSelected = deviceReader;
                        }
                    }

                    if (deviceSelected == null) {
                        responseListener.onSelectReaderNA(-3);
                        return;
                    }

                    switch (deviceSelected.getType()) {
                        case 1: //usb
                        {
                            UsbDevice usbDevice = deviceSelected.getUsbDevice();
                            // A different reader than the attached one is detached first.
                            // Reselecting the same reader attaches again without detaching.
                            if (ReaderConnected.compareTo(deviceSelected.getMapName()) != 0) {
                                deselectReader();
                            }

                            int res = mAutoReadNID.DoAttachUSB(usbDevice);

                            // deviceType is set before the result check so that deselectReader, on
                            // failure, detaches this backend; it is then cleared to 0.
                            deviceType = 1;

                            if (res != 0) {
                                deselectReader();
                                deviceType = 0;
                            } else {
                                ReaderConnected = deviceSelected.getMapName();
                                CurrentDeviceConnected = deviceSelected;
                            }
                            responseListener.onSelectReaderNA(res);
                            break;
                        }
                        case 2: //bt
                        {
                            // The Bluetooth state is checked before anything is detached, so -17
                            // leaves any current attachment untouched.
                            if (!mBluetoothAdapter.isEnabled()) {
                                responseListener.onSelectReaderNA(-17);
                                return;
                            }
                            BluetoothDevice bluetoothDevice = deviceSelected.getBluetoothDevice();
                            if (ReaderConnected.compareTo(deviceSelected.getMapName()) != 0) {
                                deselectReader();
                            }

                            int res = mAutoReadNIDBT.DoAttachBT(bluetoothDevice);

                            deviceType = 2;

                            if (res != 0) {
                                deselectReader();
                                deviceType = 0;
                            } else {
                                ReaderConnected = deviceSelected.getMapName();
                                CurrentDeviceConnected = deviceSelected;
                            }
                            responseListener.onSelectReaderNA(res);
                            break;
                        }
                        case 3: //ble
                        {
                            if (!mBluetoothAdapter.isEnabled()) {
                                responseListener.onSelectReaderNA(-17);
                                return;
                            }
                            BluetoothDevice bleDevice = deviceSelected.getBluetoothDevice();

                            if (ReaderConnected.compareTo(deviceSelected.getMapName()) != 0) {
                                deselectReader();
                            }

                            int res = mAutoReadNIDBTLe.DoAttachBT(bleDevice);

                            deviceType = 3;
                            if (res != 0) {

                                deselectReader();
                                deviceType = 0;
                            } else {
                                // A successful BLE attach starts a keep-alive thread. Every 175
                                // seconds it calls DLJWork on the device unless a card call has
                                // set atwork. Once a deselect clears attach it stops calling and
                                // exits after its current sleep.
                                attach = true;
                                Thread t = new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        while (attach) {
                                            try {
                                                Thread.sleep(175 * 1000L);
                                                if (!atwork && attach)
                                                    mAutoReadNIDBTLe.DLJWork(bleDevice);
                                            } catch (InterruptedException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                });

                                t.start();

                                ReaderConnected = deviceSelected.getMapName();
                                CurrentDeviceConnected = deviceSelected;
                            }
                            responseListener.onSelectReaderNA(res);
                            break;
                        }
                        default: {
                            responseListener.onSelectReaderNA(-3);
                        }
                    }
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    responseListener.onSelectReaderNA(-100);
                }
            });

        } catch (Exception ignored) {
            responseListener.onSelectReaderNA(-1);
            return -1;
        }

        return 0;
    }

    /**
     * Unlike the private deselectReader, this powers the backend off before detaching. Returns -10
     * when not open, otherwise 0 after clearing the attachment state, which also ends the BLE
     * keep-alive thread.
     */
    public int deselectReaderNA() {
        if (!LibOpen)
            return -10;
        switch (deviceType) {
            case 1: {
                mAutoReadNID.PowerOff();
                mAutoReadNID.DeAttach();
                break;
            }
            case 2: {
                mAutoReadNIDBT.PowerOff();
                mAutoReadNIDBT.DeAttach();
                break;
            }
            case 3: {
                mAutoReadNIDBTLe.PowerOff();
                mAutoReadNIDBTLe.DeAttach();
                break;
            }
        }

        ReaderConnected = "";
        CurrentDeviceConnected = null;
        deviceType = 0;
        attach = false;
        CurrentDeviceConnected = null;
        return 0;
    }

    /**
     * Returns the backend's PowerOn code directly, -10 when not open and -3 when no reader is
     * attached. atwork is set for the duration of the call.
     */
    public int connectCardNA() {
        atwork = true;

        if (!LibOpen) {
            atwork = false;
            return -10;
        }

        if (deviceType == 0) {
            atwork = false;
            return -3;
        }

        int res;

        switch (deviceType) {
            case 1: {
                res = mAutoReadNID.PowerOn();
                break;
            }
            case 2: {
                res = mAutoReadNIDBT.PowerOn();
                break;
            }
            case 3: {
                res = mAutoReadNIDBTLe.PowerOn();
                break;
            }
            default:
                atwork = false;
                return -3;

        }

        atwork = false;
        return res;
    }

    /**
     * Powers off the attached backend and returns 0 whatever PowerOff does; it returns -10 when
     * not open and -3 when no reader is attached. The reader stays attached, so connectCardNA can
     * power it on again.
     */
    public int disconnectCardNA() {

        atwork = true;

        if (!LibOpen) {
            atwork = false;
            return -10;
        }

        if (deviceType == 0) {
            atwork = false;
            return -3;
        }

        switch (deviceType) {
            case 1: {
                mAutoReadNID.PowerOff();
                break;
            }
            case 2: {
                mAutoReadNIDBT.PowerOff();
                break;
            }
            case 3: {
                mAutoReadNIDBTLe.PowerOff();
                break;
            }
        }

        atwork = false;
        return 0;
    }

    /**
     * Reads through the attached backend and reports through onGetNIDNumberNA. Returns 0, or -1
     * after reporting null data when an exception occurs. Not open reports -10 and no reader
     * reports -3, each with empty data.
     */
    public int getNIDNumberNA() {
        try {
            String cardData = "";

            atwork = true;

            if (!LibOpen) {
                atwork = false;
                responseListener.onGetNIDNumberNA(cardData, -10);
                return 0;
            }

            if (deviceType == 0) {
                atwork = false;
                responseListener.onGetNIDNumberNA(cardData, -3);
                return 0;
            }

            switch (deviceType) {
                case 1: {
                    cardData = mAutoReadNID.readNumber();
                    break;
                }
                case 2: {
                    cardData = mAutoReadNIDBT.readNumber();
                    break;
                }
                case 3: {
                    cardData = mAutoReadNIDBTLe.readNumber();
                    break;
                }
                default:
                    atwork = false;
                    responseListener.onGetNIDNumberNA(cardData, -3);
                    return 0;
            }

            // The backend returns either data or an error code as text beginning with a minus.
            // "-5" is reported with code -5, null gives -6, and anything else gives 0. A
            // minus-prefixed text that is not an integer makes parseInt throw, which ends in the
            // -1 path.
            if (cardData != null) {
                if (cardData.startsWith("-")) {
                    responseListener.onGetNIDNumberNA(cardData, Integer.parseInt(cardData));
                } else {
                    atwork = false;
                    responseListener.onGetNIDNumberNA(cardData, 0);
                }
            } else {
                atwork = false;
                responseListener.onGetNIDNumberNA(cardData, -6);
            }


        } catch (Exception e) {
            responseListener.onGetNIDNumberNA(null, -1);
            return -1;
        }
        return 0;
    }

    /**
     * Follows the same flow and codes as getNIDNumberNA, but reads with readDataExtra and reports
     * through onGetNIDTextNA.
     */
    public int getNIDTextNA() {
        try {
            String cardData = "";

            atwork = true;

            if (!LibOpen) {
                atwork = false;
                responseListener.onGetNIDTextNA(cardData, -10);
                return 0;
            }

            if (deviceType == 0) {
                atwork = false;
                responseListener.onGetNIDTextNA(cardData, -3);
                return 0;
            }

            switch (deviceType) {
                case 1: {
                    cardData = mAutoReadNID.readDataExtra();
                    break;
                }
                case 2: {
                    cardData = mAutoReadNIDBT.readDataExtra();
                    break;
                }
                case 3: {
                    cardData = mAutoReadNIDBTLe.readDataExtra();
                    break;
                }
                default:
                    atwork = false;
                    responseListener.onGetNIDTextNA(cardData, -3);
                    return 0;
            }

            if (cardData != null) {
                if (cardData.startsWith("-")) {
                    responseListener.onGetNIDTextNA(cardData, Integer.parseInt(cardData));
                } else {
                    atwork = false;
                    responseListener.onGetNIDTextNA(cardData, 0);
                }
            } else {
                atwork = false;
                responseListener.onGetNIDTextNA(cardData, -6);
            }

        } catch (Exception e) {
            responseListener.onGetNIDTextNA(null, -1);
            return -1;
        }
        return 0;
    }

    /**
     * Copies the backend's photo into a fixed 5120-byte buffer and reports the whole buffer,
     * zero-filled after the photo bytes. A photo longer than 5120 bytes, or a null one, throws and
     * ends in the -1 path with null data.
     */
    public int getNIDPhotoNA() {
        try {
            byte[] cardData = new byte[5 * 1024];

            atwork = true;

            if (!LibOpen) {
                atwork = false;
                responseListener.onGetNIDPhotoNA(cardData, -10);
                return 0;
            }

            if (deviceType == 0) {
                atwork = false;
                responseListener.onGetNIDPhotoNA(cardData, -3);
                return 0;
            }

            switch (deviceType) {
                case 1: {
                    byte[] res = mAutoReadNID.readPhoto();
                    System.arraycopy(res, 0, cardData, 0, res.length);
                    break;
                }
                case 2: {
                    byte[] res = mAutoReadNIDBT.readPhoto();
                    System.arraycopy(res, 0, cardData, 0, res.length);
                    break;
                }
                case 3: {
                    byte[] res = mAutoReadNIDBTLe.readPhoto();
                    System.arraycopy(res, 0, cardData, 0, res.length);
                    break;
                }
                default:
                    atwork = false;
                    responseListener.onGetNIDPhotoNA(cardData, -3);
                    return 0;
            }

            // A buffer whose first byte is 'E' carries an error code in its second byte, which is
            // both reported and returned; the bytes 'E' and -7 give -7. Any other first byte
            // counts as success.
            if (cardData[0] == 'E') {
                int v = cardData[1];
                atwork = false;
                responseListener.onGetNIDPhotoNA(cardData, v);
                return v;
            } else {
                atwork = false;
                responseListener.onGetNIDPhotoNA(cardData, 0);
            }

        } catch (Exception e) {
            responseListener.onGetNIDPhotoNA(null, -1);
            return -1;
        }
        return 0;
    }

    /**
     * Writes the info text into Data[0], so the caller must pass an array with at least one slot.
     * Returns -10 when not open.
     */
    public int getSoftwareInfoNA(String[] Data) {
        if (!LibOpen)
            return -10;

        SoftwareInfo mSoftwareInfo = new SoftwareInfo();
        Data[0] = mSoftwareInfo.getSofwareInfo();
        return 0;
    }

    /**
     * Loads the file through DLX, saves its creation date in ConfigApp and writes the path, a #
     * and the date as yyyy-MM-dd into Data[0]. When DLX gives no date, only the path and # are
     * written. Load exceptions are only printed. Returns -10 when not open or when the file does
     * not exist.
     */
    public int getLicenseInfoNA(String[] Data) {
        if (!LibOpen)
            return -10;

        DLX dlx = new DLX();
        try {
            dlx.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Date date2 = dlx.getCreateDate();
        mConfigApp.setCreateDLJDate(dlx.getCreateDate());

        File dlj = new File(mConfigApp.getDLJPath());

        if (dlj.exists()) {
            if (date2 == null)
                Data[0] = mConfigApp.getDLJPath() + "#";
            else
                Data[0] = mConfigApp.getDLJPath() + "#" + formatter.format(date2);
        } else
            return -10;


        return 0;
    }

    /**
     * Maps the backend's card-insert result. DK.CARD_ABSENT becomes -16,
     * DK.IFD_COMMUNICATION_ERROR or -1 becomes -3, and any other value is returned unchanged.
     * Returns -10 when not open and -3 when no reader is attached.
     */
    public int getCardStatusNA() {
        atwork = true;

        if (!LibOpen) {
            atwork = false;
            return -10;
        }

        if (deviceType == 0) {
            atwork = false;
            return -3;
        }
        int res = 0;

        switch (deviceType) {
            case 1: {
                res = mAutoReadNID.isCardInsertTA();
                break;
            }
            case 2: {
                res = mAutoReadNIDBT.isCardInsertTA();
                break;
            }
            case 3: {
                res = mAutoReadNIDBTLe.isCardInsertTA();
                break;
            }
            default:
                atwork = false;
                return -3;
        }

        if (res == DK.CARD_ABSENT)
            res = -16;
        atwork = false;

        if (res == DK.IFD_COMMUNICATION_ERROR || res == -1)
            res = -3;

        return res;
    }

    /**
     * Derives a 16-byte id from the reader's serial. The serial plus ",MD" is hashed to hex by
     * md5, that hex text is hashed again by bytemd5, and the raw bytes go into Rid, which must
     * hold at least 16 bytes. Returns 16 on success, -10 when not open, and -3 with no reader, an
     * empty serial, a fixed marker text or no MD5.
     */
    public int getRidNA(byte[] Rid) {
        atwork = true;

        if (!LibOpen) {
            atwork = false;
            return -10;
        }

        if (deviceType == 0) {
            atwork = false;
            return -3;
        }
        byte[] res;
        String serial;
        switch (deviceType) {
            case 1: {
                serial = mAutoReadNID.getSerialNumber();
                if (serial.compareTo("") == 0 || serial.compareTo("ไม่พบข้อมูล") == 0)
                    return -3;

                res = bytemd5(md5(serial + ",MD"));
                if (res == null)
                    return -3;
                System.arraycopy(res, 0, Rid, 0, res.length);
                break;
            }
            case 2: {
                serial = mAutoReadNIDBT.getSerialNumber();
                if (serial.compareTo("") == 0 || serial.compareTo("ไม่พบข้อมูล") == 0)
                    return -3;

                res = bytemd5(md5(serial + ",MD"));
                if (res == null)
                    return -3;
                System.arraycopy(res, 0, Rid, 0, res.length);
                break;
            }
            case 3: {
                serial = mAutoReadNIDBTLe.getSerialNumber();
                if (serial.compareTo("") == 0 || serial.compareTo("ไม่พบข้อมูล") == 0)
                    return -3;
                res = bytemd5(md5(serial + ",MD"));
                if (res == null)
                    return -3;
                System.arraycopy(res, 0, Rid, 0, res.length);
                break;
            }
            default:
                atwork = false;
                return -3;
        }

        atwork = false;
        return res.length;
    }

    /**
     * After storage permission is granted, runs UpdateDLA on the permission callback's thread and
     * reports its code through onUpdateLicenseFileNA. Possible codes are 0 or 1 from the update
     * check, -18 after failed downloads, -15 offline and -100 when denied.
     */
    public int updateLicenseFileNA() {
        try {
            if (!LibOpen) {
                responseListener.onUpdateLicenseFileNA(-10);
                return 0;
            }

            Permissions.check(activity.getApplicationContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, "Storage permissions is require", new Permissions.Options()
                    .setSettingsDialogTitle("Permission require!")
                    .setRationaleDialogTitle("Require"), new PermissionHandler() {
                @Override
                public void onGranted() {
                    UpdateDLA updateDLA = new UpdateDLA(activity);
                    responseListener.onUpdateLicenseFileNA(updateDLA.run());
                }

                @Override
                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                    super.onDenied(context, deniedPermissions);
                    responseListener.onUpdateLicenseFileNA(-100);
                }
            });
        } catch (Exception ignored) {
            responseListener.onUpdateLicenseFileNA(-1);
            return -1;
        }
        return 0;
    }

    /**
     * Must be set before openLibNA and the other methods that report through this listener, none
     * of which checks it for null.
     */
    public void setListenerNA(ResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Turns listOption into flags and fills arrayDeviceReaderbyGet and the adapter rows together.
     * Without the scan flag it lists known readers and reports at once. With the scan flag it may
     * show the dialog, add USB readers and start Bluetooth discovery, leaving the report to the
     * receiver or the dialog. Must run on the UI thread after openLibNA's setup.
     */
    private int Scan(int listOption) {
        boolean L_USB = false;
        boolean L_BT = false;
        boolean L_BLE = false;
        boolean L_Scan = false;
        boolean L_Long = false;


        // Resets the previous scan's results and default choice. The header colour is reset
        // because the Bluetooth-off branch may have turned it red.
        tv_headerdialog.setTextColor(Color.BLACK);
        arrayDeviceReaderbyGet.clear();
        adapter.notifyDataSetChanged();
        defaultReader = "";
        arraylist.clear();
        if ((listOption & sL_USB) != 0) {
            L_USB = true;
        }
        if ((listOption & sL_BT) != 0) {
            L_BT = true;
        }
        if ((listOption & sL_SCAN) != 0) {
            L_Scan = true;
        }
        // first and popup are assigned in both branches, so no value carries over from an earlier
        // scan.
        if ((listOption & sL_FIRST) != 0) {
            first = true;
        } else {
            first = false;
        }
        if ((listOption & sL_POPUP) != 0) {
            popup = true;
        } else {
            popup = false;
        }

        // A fresh list means devices seen in a previous discovery are accepted again.
        arrayForBlueToothDevice = new ArrayList<>();
        BreakScan = false;

        // Taken whenever the USB flag is set without the Bluetooth flag. The scan flag is not
        // consulted, and the permitted USB readers are reported at once.
        if (!(L_BLE) && !(L_BT) && L_USB) {
            int count = 0;
            HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
            for (UsbDevice usbDevice : deviceList.values()) {
                try {
                    // Only devices the app already has USB permission for are considered, and only
                    // the class of interface 0 is checked. Exceptions skip the device.
                    if (mUsbManager.hasPermission(usbDevice)) {
                        int interfaceClass = usbDevice.getInterface(0).getInterfaceClass();

                        // interface class 11 is USB smart card (CCID)
                        if (interfaceClass == UsbConstants.USB_CLASS_CSCID) {
                            // count numbers the matching USB readers from 0 and is passed to
                            // DeviceReader with each one.
                            DeviceReader deviceReader = new DeviceReader(usbDevice, 1, count);
                            arrayDeviceReaderbyGet.add(deviceReader);
                            RowItem Item = new RowItem(R.mipmap.usb, deviceReader.getMapName());
                            arraylist.add(Item);
                            adapter.notifyDataSetChanged();
                            count++;
                        }
                    }
                } catch (Exception e) {
                    e.getStackTrace();
                }
            }
            setArrayReaderList();
        } else if (!L_Scan) {
            if (L_USB) {
                int count = 0;
                HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                for (UsbDevice usbDevice : deviceList.values()) {
                    try {
                        if (mUsbManager.hasPermission(usbDevice)) {
                            int interfaceClass = usbDevice.getInterface(0).getInterfaceClass();

                            if (interfaceClass == UsbConstants.USB_CLASS_CSCID) {
                                DeviceReader deviceReader = new DeviceReader(usbDevice, 1, count);
                                arrayDeviceReaderbyGet.add(deviceReader);
                                RowItem Item = new RowItem(R.mipmap.usb, deviceReader.getMapName());
                                arraylist.add(Item);
                                adapter.notifyDataSetChanged();
                                count++;
                            }
                        }
                    } catch (Exception e) {
                        e.getStackTrace();
                    }
                }
            }

            //check
            if (mBluetoothAdapter.isEnabled()) {
                if (L_BT) {
                    Set<BluetoothDevice> bondedDevice = mBluetoothAdapter.getBondedDevices();
                    for (BluetoothDevice bt : bondedDevice) {
                        // A bonded device counts only if its name starts with FT, which is
                        // stricter than the receiver's contains test.
                        if (bt.getName() != null && bt.getName().compareTo("null") != 0) {
                            if (bt.getName().indexOf("FT") == 0) {
                                DeviceReader deviceReader = new DeviceReader(bt, 2);
                                arrayDeviceReaderbyGet.add(deviceReader);
                                RowItem Item = new RowItem(R.mipmap.bt, deviceReader.getMapName());
                                arraylist.add(Item);
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            } else {
                // With Bluetooth off, -17 is returned when USB was not requested; otherwise the
                // USB results are reported.
                if (!L_USB) {
                    return -17;
                }
                setArrayReaderList();
            }

            setArrayReaderList();
        } else //Scan is True
        {
            // The scan flag with no source flag reports an empty list at once.
            if (!L_USB && !L_BT && !L_BLE) {
                setArrayReaderList();
                return 0;
            } else {
                // In popup mode the dialog is shown before searching, so the spinner and header
                // are visible during the scan.
                if (popup) {
                    DlgList.show();
                    tv_headerdialog.setText("Reader scanning…");
                    pb.setVisibility(View.VISIBLE);
                    tv_rescan.setVisibility(View.INVISIBLE);
                }

                int count = 0;
                if (L_USB) {
                    HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
                    for (UsbDevice usbDevice : deviceList.values()) {
                        try {
                            if (mUsbManager.hasPermission(usbDevice)) {
                                int interfaceClass = usbDevice.getInterface(0).getInterfaceClass();
                                if (interfaceClass == UsbConstants.USB_CLASS_CSCID) {
                                    DeviceReader deviceReader = new DeviceReader(usbDevice, 1, count);
                                    arrayDeviceReaderbyGet.add(deviceReader);
                                    RowItem Item = new RowItem(R.mipmap.usb, deviceReader.getMapName());
                                    arraylist.add(Item);
                                    adapter.notifyDataSetChanged();

                                    // In first mode the loop stops at the first USB reader. count
                                    // is still incremented, so the Bluetooth step below sees a hit
                                    // and is skipped.
                                    if (first) {
                                        Handler handler = new Handler();
                                        handler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (popup && DlgList != null) {
                                                    DlgList.dismiss();
                                                }
                                            }
                                        }, 500);

                                        if (!popup) {
                                            setArrayReaderList();
                                        }
                                        count++;
                                        break;
                                    }
                                    count++;
                                }
                            }
                        } catch (Exception e) {
                            e.getStackTrace();
                        }
                    }
                }


                if (mBluetoothAdapter.isEnabled()) {
                    // Bluetooth is searched unless first mode already found a USB reader. With
                    // first set, USB requested and count 1 the test is false. With first unset, or
                    // USB not requested, it is true.
                    if ((first && count == 0 || !L_USB || !first)) {
                        fFristFound = false;
                        // An attached Bluetooth or BLE reader is added here because the receiver
                        // skips its name. In first mode the scan then ends without discovery,
                        // after closing the dialog in 500 ms or reporting directly.
                        if (CurrentDeviceConnected != null && CurrentDeviceConnected.getType() != 1) {
                            if (L_BT) {
                                if (CurrentDeviceConnected.getType() == 2) {
                                    DeviceReader deviceReader = new DeviceReader(CurrentDeviceConnected.getBluetoothDevice(), CurrentDeviceConnected.getType());
                                    arrayDeviceReaderbyGet.add(deviceReader);
                                    RowItem Item = new RowItem(R.mipmap.bt, deviceReader.getMapName());
                                    arraylist.add(Item);
                                    adapter.notifyDataSetChanged();
                                }
                            } else if (L_BLE) {
                                if (CurrentDeviceConnected.getType() == 3) {
                                    DeviceReader deviceReader = new DeviceReader(CurrentDeviceConnected.getBluetoothDevice(), CurrentDeviceConnected.getType());
                                    arrayDeviceReaderbyGet.add(deviceReader);
                                    RowItem Item = new RowItem(R.mipmap.ble, deviceReader.getMapName());
                                    arraylist.add(Item);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                            if (first) {
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (popup && DlgList != null) {
                                            DlgList.dismiss();
                                        }
                                    }
                                }, 500);

                                if (!popup) {
                                    setArrayReaderList();
                                }
                                return 0;
                            }
                        }

                        // Discovery results arrive later through mReceiver, which adds readers and
                        // reports the list when discovery finishes or the dialog closes.
                        if (L_BT) {
                            if (L_Long) {
                                for (int i = 0; i < 10; i++) {
                                    if (BreakScan)
                                        break;
                                    if (mBluetoothAdapter.isEnabled())
                                        mBluetoothAdapter.startDiscovery();
                                }

                            } else {
                                if (mBluetoothAdapter.isEnabled())
                                    mBluetoothAdapter.startDiscovery();
                            }
                        }
                    }
                } else {
                    // With Bluetooth off, the dialog shows a prompt and the rescan link. Without a
                    // popup, -17 is returned if USB was not requested; otherwise the USB results
                    // are reported. With a popup the header is red only when there is no USB
                    // fallback.
                    tv_headerdialog.setText("Please turn Bluetooth on.");
                    pb.setVisibility(View.INVISIBLE);
                    tv_rescan.setVisibility(View.VISIBLE);

                    if (!L_USB) {
                        if (!popup) {
                            return -17;
                        } else {
                            tv_headerdialog.setTextColor(Color.RED);
                        }
                    } else {
                        if (!popup) {
                            setArrayReaderList();
                            return 0;
                        } else {
                            tv_headerdialog.setTextColor(Color.BLACK);
                        }
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Reports the names from arrayDeviceReaderbyGet, with defaultReader first and the rest in scan
     * order, and passes the count as the second argument. For scan names A, B, C with default B it
     * reports B, A, C and 3. Each reported reader is also appended to arrayDeviceReaderforReturn
     * so that selectReaderNA can find it.
     */
    private void setArrayReaderList() {
        ArrayList<String> readerList = new ArrayList<>();

        readerList.clear();
        //first queue default
        for (DeviceReader deviceReader : arrayDeviceReaderbyGet) {
            if (deviceReader.getMapName().compareTo(defaultReader) == 0) {
                readerList.add(deviceReader.getMapName());
                arrayDeviceReaderforReturn.add(deviceReader);
            }
        }

        for (DeviceReader deviceReader : arrayDeviceReaderbyGet) {
            if (deviceReader.getMapName().compareTo(defaultReader) != 0) {
                readerList.add(deviceReader.getMapName());
                arrayDeviceReaderforReturn.add(deviceReader);
            }
        }

        responseListener.onGetReaderListNA(readerList, readerList.size());
    }

    /**
     * Looks for the name in BLEBondList.xml in the reader folder. Starting at the first item
     * element, it walks that node and its following siblings and compares the text of each child
     * named name for exact equality. A missing or malformed file is printed and counts as no
     * match.
     */
    private boolean getBond(String name) {
        try {
            InputStream is = new FileInputStream(mConfigApp.getNIDReaderFolder() + "/BLEBondList.xml");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = null;
            dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(is);
            Node n = doc.getElementsByTagName("item").item(0);

            while (n != null) {
                NodeList nList = n.getChildNodes();
                for (int i = 0; i < nList.getLength(); i++) {
                    Node nNode = nList.item(i);
                    if ("name".equals(nNode.getNodeName())) {
                        if (nNode.getTextContent().compareTo(name) == 0) {
                            return true;
                        }
                    }
                }
                n = n.getNextSibling();
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Internal detach used after failures and disconnects. It detaches without powering off, then
     * clears the attached reader, deviceType and attach, which also ends the BLE keep-alive
     * thread. Returns -10 when not open.
     */
    private int deselectReader() {
        if (!LibOpen) {
            return -10;
        }
        switch (deviceType) {
            case 1: {
                mAutoReadNID.DeAttach();
                break;
            }
            case 2: {
                mAutoReadNIDBT.DeAttach();
                break;
            }
            case 3: {
                mAutoReadNIDBTLe.DeAttach();
                break;
            }
        }

        ReaderConnected = "";
        CurrentDeviceConnected = null;

        deviceType = 0;
        attach = false;
        return 0;
    }

    /**
     * Keeps the file up to date. run first restores it from the bundled asset unless the stored
     * copy is newer. Then, if online, it downloads the remote copy and keeps that copy only when
     * its creation time is later.
     */
    private class UpdateDLA {
        Activity activity;

        /**
         * Reloads the outer mConfigApp, so the paths used below come from the current ConfigApp.
         */
        UpdateDLA(Activity activity) {
            mConfigApp = ConfigApp.getConfigApp();
            this.activity = activity;
        }

        /**
         * Downloads the remote file to rdnidlib.cdls in the reader folder and returns -18 on any
         * failure. It then compares DLX creation times. A newer download replaces the stored file
         * by delete and rename and returns 0; otherwise the download is deleted and 1 is returned.
         */
        int CheckUpdateDLS() {
            try {
                URL url = new URL(mConfigApp.getURLDLJ());
                URLConnection conexion = url.openConnection();
                conexion.connect();
                InputStream input = new BufferedInputStream(conexion.getInputStream());

                OutputStream output = new FileOutputStream(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls");
                byte[] data = new byte[1024];
                int count;

                // Copies in 1 KB chunks until read signals the end of the stream with -1.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                return -18;
            }

            DLX cdlx = new DLX();
            DLX dlx = new DLX();
            try {
                // Load exceptions are only printed, and the comparison below still runs.
                cdlx.LoadLIC(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls", mConfigApp.getTailDLJ());
                dlx.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            int Date1 = dlx.getCreateDateTime();
            int Date2 = cdlx.getCreateDateTime();

            File file = new File(mConfigApp.getDLJPath());
            File file2 = new File(mConfigApp.getNIDReaderFolder() + "/rdnidlib.cdls");

            // Equal times keep the stored file, so an unchanged remote copy returns 1.
            if (Date2 > Date1) {
                file.delete();
                file2.renameTo(new File(mConfigApp.getDLJPath()));
            } else {
                file2.delete();
                return 1;
            }
            return 0;
        }

        /**
         * Copies the bundled rdnidlib.dls asset to the given path, overwriting any file already
         * there.
         */
        private void CopyFromAssetsToStorage(Context Context, String DestinationFile) throws IOException {
            InputStream IS = Context.getAssets().open("rdnidlib.dls");
            OutputStream OS = new FileOutputStream(DestinationFile);
            CopyStream(IS, OS);
            OS.flush();
            OS.close();
            IS.close();
        }

        /**
         * Copies in 5 KB chunks and stops when read returns -1 at the end of the stream.
         */
        private void CopyStream(InputStream Input, OutputStream Output) throws IOException {
            byte[] buffer = new byte[5 * 1024];
            int length = Input.read(buffer);
            while (length > 0) {
                Output.write(buffer, 0, length);
                length = Input.read(buffer);
            }
        }

        // true when the stored license is newer than the bundled asset
        boolean DLSCheckNew() {
            // A missing stored file returns false so that run copies the asset in. Otherwise the
            // asset is unpacked to a temporary rdnidlib2.dls only to read its creation time, and
            // is then deleted.
            try {
                DLX dlx1 = new DLX();
                DLX dlx2 = new DLX();

                File dlj1 = new File(mConfigApp.getDLJPath());
                if (!dlj1.exists()) {
                    return false;
                }

                try {
                    dlx1.LoadLIC(mConfigApp.getDLJPath(), mConfigApp.getTailDLJ());
                    CopyFromAssetsToStorage(activity, mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls");
                    dlx2.LoadLIC(mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls", mConfigApp.getTailDLJ());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                File dlj2 = new File(mConfigApp.getNIDReaderFolder() + "/rdnidlib2.dls");

                int Date1 = dlx1.getCreateDateTime();
                int Date2 = dlx2.getCreateDateTime();

                dlj2.delete();

                // Equal times count as not newer, so run recopies the asset. An exception anywhere
                // returns true and leaves the stored file in place.
                if (Date2 >= Date1) {
                    return false;
                }
            } catch (Exception ignored) {
            }
            return true;
        }

        /**
         * True when the active network is connected or connecting. A missing service or no active
         * network gives false.
         */
        boolean isOnline() {
            boolean connected = false;
            ConnectivityManager cm =
                    (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = null;
            if (cm != null) {
                netInfo = cm.getActiveNetworkInfo();
            }
            connected = netInfo != null && netInfo.isConnectedOrConnecting();
            return connected;
        }

        /**
         * Returns the code passed to onUpdateLicenseFileNA. StrictMode is set to permitAll so that
         * the download can run on the calling thread without StrictMode's network-on-main-thread
         * check throwing.
         */
        int run() {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();
            StrictMode.setThreadPolicy(policy);

            File timeDLS = new File(mConfigApp.getDLSUpdateTime());
            File dlj = new File(mConfigApp.getDLJPath());

            // Without a stored file, the update-time file is removed as well.
            if (!dlj.exists()) {
                timeDLS.delete();
            }

            // The bundled asset replaces the stored file unless the stored one is newer. A copy
            // failure is only printed.
            if (!DLSCheckNew()) {
                try {
                    CopyFromAssetsToStorage(activity.getApplicationContext(), mConfigApp.getDLJPath());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (isOnline()) {
                int res = CheckUpdateDLS();

                int count = 0;

                // A -18 result is retried up to five more times, so at most six downloads are
                // attempted. Six failures in a row return -18 once count reaches 5, and any other
                // code ends the loop and is returned.
                while (true) {
                    if (res != -18)
                        break;
                    res = CheckUpdateDLS();
                    count++;
                    if (count >= 5)
                        return -18;
                }
                return res;
            } else {
                // Not Connect internet
                return -15;
            }
        }
    }
}
