/*
 * Keeps a Bluetooth LE link to one device: it scans for advertisers, connects over GATT, turns on
 * notifications, and then drives the device with queued commands written to a command
 * characteristic. Replies arrive in onCharacteristicChanged. There they are matched against
 * pendingCommands, and each matched command's listener often enqueues the next step, forming
 * chains such as getMode, setStandardMode, startSend. The same handler sends standard, realtime
 * and saved-data packets to their builders and to the registered listeners. runningMode,
 * reportMode and savedMode track what the device is doing; savedMode is captured on an unexpected
 * disconnect so onReconnected can restart the same report. After such a disconnect a reconnect
 * scan looks for the last device's address for up to one hour.
 */
package com.velnotor.meme;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.velnotor.meme.tree.TreeEnsemble;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

class MemeBleManager {
    /**
     * Static, so every instance shares one ensemble. Each constructor call replaces it, and
     * handleStandardData passes it to standardBuilder.build.
     */
    private static TreeEnsemble dataTree;
    Context appContext;
    BluetoothAdapter bluetoothAdapter;
    BluetoothManager bluetoothManager;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic commandCharacteristic;
    /**
     * Keyed by device address. It holds the addresses already reported to scanListener and is also
     * the lookup that connect uses to turn an address into a device. startScan and the reconnect
     * scan each replace it with an empty map.
     */
    Map<String, BluetoothDevice> foundDevices;
    /**
     * Shared by the user scan and the reconnect scan. A true value makes startReconnectScan return
     * early, and startScan first stops a running reconnect scan, so only one scan owns the flag.
     */
    boolean scanning;
    boolean reconnecting;
    /**
     * Holds BluetoothProfile connection states, written by connect, tryReconnect, the close
     * methods and onConnectionStateChange.
     */
    int connectState;
    /**
     * What the device is currently sending. UNKNOWN means nothing is being sent. reportMode keeps
     * the mode the device was last set to, and savedMode is the runningMode captured at an
     * unexpected disconnect.
     */
    MemeDataMode runningMode;
    private MemeDataMode reportMode;
    MemeDataMode savedMode;
    /**
     * A command stays in this list from enqueueCommands until a reply matches it in
     * onCharacteristicChanged, or until disconnect clears the list.
     */
    List<Command> pendingCommands;
    MemeStandardListener standardListener;
    private MemeConnectListener connectListener;
    private MemeRealtimeListener realtimeListener;
    private MemeResponseListener responseListener;
    private MemeScanListener scanListener;
    private BluetoothDevice connectedDevice;
    private StandardDataBuilder standardBuilder;
    private RealtimeDataBuilder realtimeBuilder;
    private CalibDataBuilder calibBuilder;
    private Timer reconnectTimer;
    /**
     * Counts completed standard records flagged current. maybeUploadAverage acts on every
     * fifteenth one.
     */
    private int updateCount;
    /**
     * Set when averages were fetched while no activity was in the foreground. It makes the next
     * current record fetch and send them again.
     */
    boolean averageRetry;
    /**
     * True between requestCalibStatus and the saved-data reply or error that answers it. Either of
     * those restarts the standard report.
     */
    boolean awaitingSavedData;
    private LinkedList<MemeStandardData> standardHistory;
    /**
     * Set only by disableUpload. It stops log uploads and average fetches; stored averages are
     * still used.
     */
    private boolean localOnly;

    /**
     * Order matters here. The Bluetooth adapter must exist before any scan or connect, and
     * DataRepository.init runs before the getInstance calls that follow it. The tree ensemble is
     * loaded last, before any standard data can be built.
     */
    MemeBleManager(Context context) {
        reconnecting = false;
        runningMode = MemeDataMode.MEME_COM_UNKNOWN;
        reportMode = MemeDataMode.MEME_COM_UNKNOWN;
        savedMode = MemeDataMode.MEME_COM_UNKNOWN;
        pendingCommands = Collections.synchronizedList(new ArrayList<Command>());
        standardBuilder = new StandardDataBuilder();
        realtimeBuilder = new RealtimeDataBuilder();
        calibBuilder = new CalibDataBuilder();
        updateCount = 0;
        averageRetry = false;
        awaitingSavedData = false;
        standardHistory = new LinkedList<>();
        // The application context is stored instead of the argument, so this long-lived object
        // keeps no Activity alive. The later DataRepository and MemeApi calls still receive the
        // original context.
        appContext = context.getApplicationContext();
        BleUtils.checkBleSupported(appContext);
        bluetoothManager = BleUtils.getBluetoothManager(appContext);
        bluetoothAdapter = bluetoothManager.getAdapter();
        DataRepository.init(context);
        DataRepository.getInstance().selectDevice(MemeState.getDeviceName());
        MemeState.setSubCategoryName(DataRepository.getInstance().getSubCategoryName(MemeState.getDeviceName()));
        MemeApi.requestAccessToken(context);
        DataRepository.getInstance().load();
        MemeBleManager.dataTree = new TreeEnsemble();
        MemeBleManager.dataTree.loadTrees(context);
    }

    protected void disableUpload() {
        localOnly = true;
    }

    /**
     * Updates the mode fields from a reply. Only replies whose command result is true count. Each
     * event code is tested separately. Start events go through setRunningMode, which also copies
     * the mode into reportMode. Stop events set runningMode to UNKNOWN and leave reportMode
     * untouched. For example, a realtime stop after a realtime start leaves runningMode UNKNOWN
     * and reportMode REALTIME.
     */
    private void handleResponseEvents(MemeResponse response, MemePacket packet) {
        if (response != null && response.getCommandResult()) {
            int eventCode = response.getEventCode();
            if (MemeMessageType.ADN_START_STOP_SEND_STD_START.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_STANDARD);
            }
            if (MemeMessageType.ADN_START_STOP_SEND_RT_START.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_REALTIME);
            }
            if (MemeMessageType.ADN_START_STOP_SEND_STD_STOP.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
            }
            if (MemeMessageType.ADN_START_STOP_SEND_RT_STOP.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
            }
            if (MemeMessageType.ADN_START_CALIB.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_CALIBRATION);
            }
            if (MemeMessageType.ADN_STOP_CALIB.matchesCode(eventCode)) {
                this.setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
            }
            if (MemeMessageType.AUP_REPORT_MODE_STD.matchesCode(eventCode)) {
                // Report-mode replies write the fields directly rather than through
                // setRunningMode. runningMode is raised when the state says running but is never
                // cleared here when it says stopped.
                final StatePacket statePacket = new StatePacket(packet);
                this.reportMode = MemeDataMode.MEME_COM_STANDARD;
                if (statePacket.isRunning()) {
                    this.runningMode = MemeDataMode.MEME_COM_STANDARD;
                }
            }
            if (MemeMessageType.AUP_REPORT_MODE_RT.matchesCode(eventCode)) {
                final StatePacket statePacket = new StatePacket(packet);
                this.reportMode = MemeDataMode.MEME_COM_REALTIME;
                if (statePacket.isRunning()) {
                    this.runningMode = MemeDataMode.MEME_COM_REALTIME;
                }
            }
            if (MemeMessageType.AUP_REPORT_MODE_CALIB.matchesCode(eventCode)) {
                final StatePacket statePacket = new StatePacket(packet);
                this.reportMode = MemeDataMode.MEME_COM_CALIBRATION;
                if (statePacket.isCalibRunning()) {
                    this.runningMode = MemeDataMode.MEME_COM_CALIBRATION;
                }
            }
            // A set-mode reply changes only reportMode. runningMode waits for the start event or
            // for the first data packet.
            if (MemeMessageType.ADN_SET_MODE.matchesCode(eventCode)) {
                final EventPacket eventPacket = new EventPacket(packet);
                if (eventPacket.isStandardMode()) {
                    this.reportMode = MemeDataMode.MEME_COM_STANDARD;
                }
                if (eventPacket.isRealtimeMode()) {
                    this.reportMode = MemeDataMode.MEME_COM_REALTIME;
                }
                if (eventPacket.isCalibrationMode()) {
                    this.reportMode = MemeDataMode.MEME_COM_CALIBRATION;
                }
            }
            MemeLog.debug("curMode:" + this.reportMode);
            MemeLog.debug("runningMode:" + this.runningMode);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * The checks run in order, so readiness errors win over Bluetooth-off, which wins over having
     * no foreground activity. A call made while a scan is already running returns MEME_OK and
     * keeps the earlier listener.
     */
    public synchronized MemeStatus startScan(final MemeScanListener listener) {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        if (!bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (BleUtils.hasNoForegroundActivity()) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        // A reconnect scan holds the shared scanning flag. It is stopped and its flags cleared
        // here so the user scan below can start.
        if (reconnecting) {
            stopReconnectScan();
            cancelReconnectTimer();
            reconnecting = false;
            scanning = false;
        }
        MemeState.resetState();
        if (!isScanning()) {
            scanning = true;
            scanListener = listener;
            // A fresh map means every device is reported again in this scan, even if an earlier
            // scan reported it.
            foundDevices = new Hashtable<>();
            // Devices the system already holds a connection to are reported first through
            // onDeviceFound. They come from a system query rather than from the radio scan.
            final List<BluetoothDevice> connectedDevices = BleUtils.getConnectedMemeDevices(bluetoothManager);
            for (BluetoothDevice device : connectedDevices) {
                onDeviceFound(device);
            }
            // startLeScan is posted to the UI thread, so it may run after this method has already
            // returned MEME_OK.
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            });
        }
        return MemeStatus.MEME_OK;
    }

    public synchronized MemeStatus stopScan() {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        // The system-connected devices are checked again before the scan stops. Only addresses not
        // yet in foundDevices reach the listener.
        if (this.isScanning()) {
            List<BluetoothDevice> connectedDevices = BleUtils.getConnectedMemeDevices(bluetoothManager);
            for (BluetoothDevice device : connectedDevices) {
                onDeviceFound(device);
            }
            scanning = false;
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            });
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Returns MEME_OK even when already connected or when the address was never found. The
     * connection itself starts later on the UI thread. connectState is set to connecting first,
     * so isConnecting is true before the system callback arrives.
     */
    public synchronized MemeStatus connect(final String address) {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        if (!bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (!isConnected()) {
            BleUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the UI thread. Devices connected at system level are added first, so
                    // an address can be connected without a scan having found it.
                    final List<BluetoothDevice> connectedDevices = BleUtils.getConnectedMemeDevices(bluetoothManager);
                    // foundDevices is null when connect is called before any scan has run.
                    if (foundDevices == null) {
                        foundDevices = new Hashtable<>();
                    }
                    for (BluetoothDevice device : connectedDevices) {
                        if (isUnknownAddress(device.getAddress())) {
                            foundDevices.put(device.getAddress(), device);
                        }
                    }
                    BluetoothDevice device = foundDevices.get(address);
                    // An unknown address leaves connectState unchanged, and no listener callback
                    // fires.
                    if (device != null) {
                        connectState = BluetoothProfile.STATE_CONNECTING;
                        // A direct connection: autoConnect is false. All link events for it arrive
                        // in gattCallback.
                        gatt = device.connectGatt(appContext, false, gattCallback);
                    }
                }
            });
        }
        return MemeStatus.MEME_OK;
    }

    public synchronized MemeStatus setMemeConnectListener(final MemeConnectListener listener) {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        connectListener = listener;
        return MemeStatus.MEME_OK;
    }

    /**
     * Does nothing unless connected. disconnectGatt notifies the connect listener before the
     * listeners are cleared below, so the caller still hears this disconnect. Resetting savedMode
     * and the queue keeps a later reconnect from restarting a report or matching old commands.
     * Setting the hardware version to 0 lets onDescriptorWrite run the full setup on the next
     * connect.
     */
    public synchronized void disconnect() {
        if (!isConnected()) {
            return;
        }
        MemeState.setHwVersion(0);
        disconnectGatt();
        setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        reportMode = MemeDataMode.MEME_COM_UNKNOWN;
        savedMode = MemeDataMode.MEME_COM_UNKNOWN;
        connectListener = null;
        standardListener = null;
        realtimeListener = null;
        pendingCommands.clear();
    }

    public synchronized boolean isConnected() {
        return connectState == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * This listener receives every reply that passes the checksum check, error replies included,
     * before any mode or queue handling.
     */
    synchronized void setResponseListener(final MemeResponseListener listener) {
        responseListener = listener;
    }

    /**
     * Refused while a standard or realtime report is already running. The listener is set before
     * any command, so the first packets reach it. Chain: getMode, then startCalib only when
     * isCalibRunning is set, then setStandardMode, then startSend.
     */
    public synchronized MemeStatus startDataReport(final MemeStandardListener listener) {
        final MemeStatus ret = this.checkDataReportReady();
        if (ret != MemeStatus.MEME_OK) {
            return ret;
        }
        standardListener = listener;
        // The listener runs on the GATT callback thread when the mode reply arrives. Whether
        // calibration is running decides whether startCalib is sent before the mode request.
        final Command getModeCommand = Command.createGetModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final StatePacket statePacket = new StatePacket(packet);
                if (statePacket.isCalibRunning()) {
                    final Command startCalibCommand = Command.createStartCalibWithListener(new Listener() {
                        @Override
                        boolean onResponse(final MemePacket packet) {
                            requestStandardMode();
                            return true;
                        }
                    });
                    enqueueCommands(startCalibCommand);
                    sendPendingCommands();
                } else {
                    requestStandardMode();
                }
                return true;
            }
        });
        this.enqueueCommands(getModeCommand);
        this.sendPendingCommands();
        // MEME_OK only means the chain was queued. A step the device never answers stops the
        // chain, and the caller sees no data.
        return ret;
    }

    /**
     * Same chain as the standard overload, ending in setRealtimeMode instead of setStandardMode.
     */
    public synchronized MemeStatus startDataReport(final MemeRealtimeListener listener) {
        final MemeStatus ret = this.checkDataReportReady();
        if (ret != MemeStatus.MEME_OK) {
            return ret;
        }
        realtimeListener = listener;
        final Command getModeCommand = Command.createGetModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final StatePacket statePacket = new StatePacket(packet);
                if (statePacket.isCalibRunning()) {
                    final Command startCalibCommand = Command.createStartCalibWithListener(new Listener() {
                        @Override
                        boolean onResponse(final MemePacket packet) {
                            requestRealtimeMode();
                            return true;
                        }
                    });
                    enqueueCommands(startCalibCommand);
                    sendPendingCommands();
                } else {
                    requestRealtimeMode();
                }
                return true;
            }
        });
        this.enqueueCommands(getModeCommand);
        this.sendPendingCommands();
        return ret;
    }

    /**
     * runningMode is not changed here. It follows the device's stop event in handleResponseEvents.
     */
    public synchronized void stopDataReport() {
        if (this.isConnected()) {
            this.enqueueCommands(Command.createStopSend());
            this.sendPendingCommands();
        }
    }

    /**
     * A cached value, written by the device-info reply in createSettingsCommand and by completed
     * saved data in handleCalibData.
     */
    public synchronized MemeCalibStatus isCalibrated() {
        return MemeState.getCalibStatus();
    }

    /**
     * startSend is queued only after setStandardMode is answered.
     */
    final void requestStandardMode() {
        final Command setModeCommand = Command.createSetStandardModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final Command startSendCommand = Command.createStartSend();
                enqueueCommands(startSendCommand);
                sendPendingCommands();
                return true;
            }
        });
        // Only the set-mode command is queued now. startSend is added by its listener once the
        // device answers.
        this.enqueueCommands(setModeCommand);
        this.sendPendingCommands();
    }

    /**
     * Same as requestStandardMode, but it selects realtime mode before startSend.
     */
    final void requestRealtimeMode() {
        final Command setModeCommand = Command.createSetRealtimeModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final Command startSendCommand = Command.createStartSend();
                enqueueCommands(startSendCommand);
                sendPendingCommands();
                return true;
            }
        });
        this.enqueueCommands(setModeCommand);
        this.sendPendingCommands();
    }

    /**
     * Skips the mode query, the calibration step, the foreground check and the running-mode check
     * done by startDataReport. It is used by onReconnected and by the saved-data paths.
     */
    private synchronized MemeStatus startStandardReport(final MemeStandardListener listener) {
        final MemeStatus ret = this.checkReady();
        if (ret != MemeStatus.MEME_OK) {
            return ret;
        }
        standardListener = listener;
        requestStandardMode();
        return ret;
    }

    private synchronized MemeStatus startRealtimeReport(final MemeRealtimeListener listener) {
        final MemeStatus ret = this.checkReady();
        if (ret != MemeStatus.MEME_OK) {
            return ret;
        }
        realtimeListener = listener;
        requestRealtimeMode();
        return ret;
    }

    /**
     * The saved-data reply reaches handleCalibData, which restarts the standard report while
     * awaitingSavedData is set.
     */
    private void requestCalibStatus() {
        awaitingSavedData = true;
        // Both commands are queued together, so sendPendingCommands spaces them one second apart
        // with stopSend first.
        this.enqueueCommands(Command.createStopSend(), Command.createGetSaved());
        this.sendPendingCommands();
    }

    /**
     * Writes the current averages to the device in two parts. The chain is stop sending, clear
     * parameters, setSaved1, then setSaved2, then startSend. setSaved2 is queued only if the
     * setSaved1 reply is valid, so an invalid reply ends the chain with sending stopped.
     */
    final void requestAverageReport() {
        final Command command = Command.createSetSaved1WithListener(MemeState.getStdDataAverage(), new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final EventPacket eventPacket = new EventPacket(packet);
                if (eventPacket.isValid()) {
                    final Command secondCommand = Command.createSetSaved2WithListener(MemeState.getStdDataAverage(), new Listener() {
                        @Override
                        boolean onResponse(final MemePacket packet) {
                            final Command startSendCommand = Command.createStartSend();
                            enqueueCommands(startSendCommand);
                            sendPendingCommands();
                            return true;
                        }
                    });
                    enqueueCommands(secondCommand);
                    sendPendingCommands();
                }
                return true;
            }
        });
        // The first three commands are queued at once and sent at 0, 1000 and 2000 ms after the
        // queue head, when the queue holds nothing else.
        this.enqueueCommands(Command.createStopSend(), Command.createClearParams(), command);
        this.sendPendingCommands();
    }

    /**
     * The first failing check decides the status. For example, when the link is down and Bluetooth
     * is off, the result is MEME_ERROR_CONNECTION. A running calibration passes; only standard or
     * realtime sending is refused.
     */
    private MemeStatus checkDataReportReady() {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        if (!this.isConnected()) {
            return MemeStatus.MEME_ERROR_CONNECTION;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        if (BleUtils.hasNoForegroundActivity()) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        if (this.runningMode == MemeDataMode.MEME_COM_STANDARD || this.runningMode == MemeDataMode.MEME_COM_REALTIME) {
            return MemeStatus.MEME_CMD_INVALID;
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Same checks as checkDataReportReady, but with no foreground or running-mode test. Internal
     * restarts can therefore run in the background or over a running report.
     */
    private MemeStatus checkReady() {
        if (!MemeState.isReady()) {
            return MemeState.checkStatus();
        }
        if (!this.isConnected()) {
            return MemeStatus.MEME_ERROR_CONNECTION;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return MemeStatus.MEME_ERROR_BL_OFF;
        }
        return MemeStatus.MEME_OK;
    }

    /**
     * Reports each address once per foundDevices map. scanListener must already be set, which
     * startScan does before any call here.
     */
    private void onDeviceFound(final BluetoothDevice device) {
        String address = device.getAddress();
        if (isUnknownAddress(address)) {
            foundDevices.put(address, device);
            scanListener.memeFoundCallback(address);
        }
    }

    /**
     * Needs foundDevices to be non-null, which startScan, connect and the reconnect paths make
     * sure of before calling.
     */
    private boolean isUnknownAddress(final String address) {
        return !foundDevices.containsKey(address);
    }

    /**
     * Runs after notifications are enabled on a fresh connection. The device is saved before the
     * foreground check, so tryAutoReconnect can find it even when setup stops there. Every branch
     * below ends with connectedListener, so notifyConnect(true) fires only after the last setup
     * command is answered.
     */
    private void onServicesReady(final BluetoothGatt gatt) {
        connectedDevice = gatt.getDevice();
        MemeLog.info("Save device : " + connectedDevice.getAddress());
        MemeState.saveDevice(appContext, connectedDevice);
        if (BleUtils.hasNoForegroundActivity()) {
            return;
        }
        // Shared by the three branches. It is attached to whichever command comes last in each
        // one.
        final Listener connectedListener = new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                notifyConnect(true);
                return true;
            }
        };
        // Bring the device into a known mode and sync its settings, depending on what it is doing now
        final Command getModeCommand = Command.createGetModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final StatePacket statePacket = new StatePacket(packet);
                // Sending is running: stop it, read device info, set the time, then set standard
                // mode. The four are queued together and spaced one second apart.
                if (statePacket.isRunning()) {
                    final Command stopSendCommand = Command.createStopSend();
                    final Command settingsCommand = createSettingsCommand();
                    final Command setTimeCommand = Command.createSetTime();
                    final Command finishCommand = Command.createSetStandardModeWithListener(connectedListener);
                    enqueueCommands(stopSendCommand, settingsCommand, setTimeCommand, finishCommand);
                    sendPendingCommands();
                } else if (statePacket.isCalibRunning()) {
                    final Command startCalibCommand = Command.createStartCalibWithListener(new Listener() {
                        @Override
                        boolean onResponse(final MemePacket packet) {
                            final Command command = Command.createSetStandardModeWithListener(new Listener() {
                                @Override
                                boolean onResponse(final MemePacket packet) {
                                    final Command settingsCommand = createSettingsCommand();
                                    final Command setTimeCommand = Command.createSetTimeWithListener(connectedListener);
                                    enqueueCommands(settingsCommand, setTimeCommand);
                                    sendPendingCommands();
                                    return true;
                                }
                            });
                            enqueueCommands(command);
                            sendPendingCommands();
                            return true;
                        }
                    });
                    enqueueCommands(startCalibCommand);
                    sendPendingCommands();
                } else {
                    // Idle: set standard mode first, and only after its reply read device info and
                    // set the time.
                    final Command command = Command.createSetStandardModeWithListener(new Listener() {
                        @Override
                        boolean onResponse(final MemePacket packet) {
                            final Command settingsCommand = createSettingsCommand();
                            final Command finishCommand = Command.createSetTimeWithListener(connectedListener);
                            enqueueCommands(settingsCommand, finishCommand);
                            sendPendingCommands();
                            return true;
                        }
                    });
                    enqueueCommands(command);
                    sendPendingCommands();
                }
                return true;
            }
        });
        this.enqueueCommands(getModeCommand);
        this.sendPendingCommands();
    }

    /**
     * Unlike onServicesReady, this runs no device-info or time commands. Firmware info comes from
     * storage instead. The report running at the disconnect restarts with the listener kept from
     * before. A calibration savedMode restarts nothing.
     */
    private void onReconnected(final BluetoothGatt gatt) {
        connectedDevice = gatt.getDevice();
        reconnecting = false;
        MemeState.loadFirmwareInfo(appContext);
        notifyConnect(true);
        if (savedMode == MemeDataMode.MEME_COM_STANDARD) {
            startStandardReport(standardListener);
        }
        if (savedMode == MemeDataMode.MEME_COM_REALTIME) {
            startRealtimeReport(realtimeListener);
        }
    }

    /**
     * Nulls are skipped and order is kept. The manager lock is taken before the list lock, the
     * same order onCharacteristicChanged uses.
     */
    private synchronized void enqueueCommands(final Command... newCommands) {
        synchronized (pendingCommands) {
            for (final Command command : newCommands) {
                if (command != null) {
                    pendingCommands.add(command);
                }
            }
        }
    }

    /**
     * Each waiting command is scheduled at its list index times 1000 ms. For a queue of [stopSend,
     * getSaved], the delays are 0 and 1000 ms. The index counts commands that are not waiting too,
     * so a command behind one awaiting a reply is still delayed by that position.
     */
    final synchronized void sendPendingCommands() {
        synchronized (pendingCommands) {
            for (int i = 0; i < pendingCommands.size(); ++i) {
                if (pendingCommands.get(i).isWaiting()) {
                    this.scheduleCommand(pendingCommands.get(i), i * 1000);
                }
            }
        }
    }

    /**
     * Each command gets its own thread that sleeps for the delay and then writes. If the link was
     * closed meanwhile (gatt or characteristic null), the write is skipped without notice and the
     * command stays queued.
     */
    private void scheduleCommand(final Command command, final int delay) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delay);
                    if (gatt != null && commandCharacteristic != null) {
                        command.execute(gatt, commandCharacteristic);
                    }
                } catch (final InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Called with the list lock held. A null argument means no command matched, and the queue
     * stays as it was. For a queue of [A, B, C] with B completed, the loop removes A, reads B
     * without removing it and stops, and then B is removed, leaving [C].
     */
    private void removeCommand(final Command completedCommand) {
        if (completedCommand == null) {
            return;
        }
        // Drop every command queued before the completed one
        Iterator<Command> iterator = pendingCommands.iterator();
        while (iterator.hasNext() && iterator.next() != completedCommand) {
            iterator.remove();
        }
        pendingCommands.remove(completedCommand);
    }

    /**
     * Builds a new device-info command on each call. Its reply fills MemeState, saves the firmware
     * info and runs the version check. The non-zero hardware version it stores keeps
     * onDescriptorWrite from repeating setup.
     */
    final Command createSettingsCommand() {
        return Command.createGetDevInfoWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final DeviceInfoPacket devInfoPacket = new DeviceInfoPacket(packet);
                MemeState.setFirmwareVersion(devInfoPacket.getFirmwareVersion());
                MemeState.setHwVersion(devInfoPacket.getHwVersion());
                MemeState.setModelNo(devInfoPacket.getModelNo());
                MemeState.setSubCategory(devInfoPacket.getSubCategory());
                MemeState.setCalibStatus(devInfoPacket.getCalibStatus());
                MemeState.saveFirmwareInfo(appContext);
                MemeApi.checkMemeVersion(appContext);
                return true;
            }
        });
    }

    /**
     * Packets accumulate in the builder until a record is complete. Each complete record sends a
     * time report to the device, goes to the listener and upload only if its time is valid, and
     * feeds the average check only if it is current.
     */
    private void handleStandardData(final MemePacket packet) {
        if (runningMode != MemeDataMode.MEME_COM_STANDARD) {
            setRunningMode(MemeDataMode.MEME_COM_STANDARD);
        }
        standardBuilder.add(packet);
        if (standardBuilder.isComplete()) {
            MemeStandardData data = standardBuilder.build(dataTree, standardHistory, MemeState.getFirmwareVersion());
            // Runs before the validity check, so records with an invalid time also send a report.
            // It bypasses the queue and its delays.
            syncDeviceTime(data);
            if (data.isTimeValid()) {
                notifyStandard(data);
                if (!localOnly) {
                    // connectedDevice was set in onServicesReady or onReconnected before any data
                    // can arrive.
                    MemeApi.uploadLog(connectedDevice.getAddress(), data);
                }
            } else {
                MemeLog.debug("Time Invalid : " + data.getCapturedAt().toString());
            }
            if (data.isCurrent()) {
                maybeUploadAverage();
            }
        }
    }

    /**
     * Unlike standard data, there is no completeness check here. Every realtime packet produces a
     * callback right away.
     */
    private void handleRealtimeData(final MemePacket packet) {
        if (runningMode != MemeDataMode.MEME_COM_REALTIME) {
            setRunningMode(MemeDataMode.MEME_COM_REALTIME);
        }
        realtimeBuilder.add(packet);
        notifyRealtime(realtimeBuilder.build(MemeState.getFirmwareVersion()));
    }

    /**
     * A complete saved record replaces the calibration status and resets the cached averages. If
     * requestCalibStatus asked for it, the standard report is then restarted.
     */
    private void handleCalibData(final MemePacket packet) {
        calibBuilder.add(packet);
        if (calibBuilder.isComplete()) {
            MemeState.setCalibStatus(calibBuilder.build());
            MemeState.getStdDataAverage().reset();
            if (awaitingSavedData) {
                awaitingSavedData = false;
                this.startStandardReport(standardListener);
            }
        }
    }

    /**
     * Acts on every fifteenth current record (the 15th, 30th and so on), or on any record while
     * averageRetry is set. Averages are fetched only with a network and uploads allowed. With no
     * foreground and a running mode, the stored averages are used. Every other case, such as an
     * activity with no network, requests saved data, which restarts the standard report through
     * handleCalibData.
     */
    private void maybeUploadAverage() {
        ++updateCount;
        if (updateCount % 15 == 0 || averageRetry) {
            if (MemeApi.isNetworkConnected(appContext) && !localOnly) {
                MemeApi.fetchFocusAverages(new ResponseCallback() {
                    @Override
                    void onSuccess(JSONObject jsonObject) {
                        // The averages are stored in the repository first, and MemeState then
                        // takes them from there. They are written to the device only while an
                        // activity is in the foreground.
                        DataRepository.getInstance().setStdDataAverage(new MemeStdDataAverage(jsonObject));
                        MemeState.setStdDataAverage(DataRepository.getInstance().getStdDataAverage());
                        if (BleUtils.hasForegroundActivity()) {
                            requestAverageReport();
                            averageRetry = false;
                        } else {
                            // The next current record retries the fetch at once instead of waiting
                            // for the next multiple of 15.
                            averageRetry = true;
                        }
                    }

                    @Override
                    void onFailure(int statusCode) {
                        // Falls back to the stored averages. averageRetry keeps its value, so a
                        // pending retry tries again on the next record.
                        MemeState.setStdDataAverage(DataRepository.getInstance().getStdDataAverage());
                    }
                });
            } else if (BleUtils.hasNoForegroundActivity() && this.runningMode != MemeDataMode.MEME_COM_UNKNOWN) {
                MemeState.setStdDataAverage(DataRepository.getInstance().getStdDataAverage());
            } else {
                this.requestCalibStatus();
            }
        }
    }

    /**
     * reportMode keeps the last mode that was not UNKNOWN. For example, STANDARD and then UNKNOWN
     * leave runningMode UNKNOWN and reportMode STANDARD.
     */
    private synchronized void setRunningMode(MemeDataMode mode) {
        runningMode = mode;
        if (mode != MemeDataMode.MEME_COM_UNKNOWN) {
            reportMode = mode;
        }
    }

    /**
     * Called with false only from the connection-state branch that is neither connected nor
     * disconnected.
     */
    private void notifyConnect(boolean isSuccess) {
        if (connectListener != null) {
            connectListener.memeConnectCallback(isSuccess);
        }
    }

    private void notifyDisconnect() {
        if (connectListener != null) {
            connectListener.memeDisconnectCallback();
        }
    }

    private void notifyStandard(final MemeStandardData data) {
        if (standardListener != null) {
            this.standardListener.memeStandardCallback(data);
        }
    }

    private void notifyRealtime(final MemeRealtimeData data) {
        if (realtimeListener != null) {
            realtimeListener.memeRealtimeCallback(data);
        }
    }

    /**
     * Notifies the listener even when no gatt is open. closeGatt below does the same cleanup
     * without notifying, and the status-133 reconnect path uses it so no disconnect is reported
     * while a reconnect runs.
     */
    final void disconnectGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            connectState = BluetoothProfile.STATE_DISCONNECTED;
            this.setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
        this.notifyDisconnect();
    }

    final void closeGatt() {
        if (gatt != null) {
            gatt.close();
            gatt = null;
            connectState = BluetoothProfile.STATE_DISCONNECTED;
            this.setRunningMode(MemeDataMode.MEME_COM_UNKNOWN);
        }
    }

    /**
     * Matches only the last known device. stopReconnectScan returns early while connecting, so it
     * must run before connectState is set to connecting.
     */
    private synchronized boolean tryReconnect(final BluetoothDevice device) {
        final String address = device.getAddress();
        if (connectedDevice != null && connectedDevice.getAddress().equals(address)) {
            this.stopReconnectScan();
            this.cancelReconnectTimer();
            connectState = BluetoothProfile.STATE_CONNECTING;
            // Registers the current listener again. The status it returns is ignored.
            this.setMemeConnectListener(connectListener);
            // connect finds the device in foundDevices. Both callers put this device there before
            // calling tryReconnect.
            this.connect(address);
            return true;
        }
        return false;
    }

    private void cancelReconnectTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    /**
     * Checks system-connected devices before a radio scan. Each one is added to foundDevices so
     * connect can find it, and the loop stops at the first that matches the last device.
     */
    private boolean findReconnectDevice() {
        final List<BluetoothDevice> connectedDevices = BleUtils.getConnectedMemeDevices(bluetoothManager);
        for (final BluetoothDevice connectedDevice : connectedDevices) {
            if (foundDevices == null) {
                foundDevices = new HashMap<>();
            }
            foundDevices.put(connectedDevice.getAddress(), connectedDevice);
            if (this.tryReconnect(connectedDevice)) {
                return true;
            }
        }
        return false;
    }

    /**
     * scanning and reconnecting are set before findReconnectDevice. A match there calls
     * stopReconnectScan, which only clears the flag while it is set.
     */
    final synchronized void startReconnectScan() {
        MemeLog.debug("Start Reconnect Scan");
        if (this.isConnected() || this.isConnecting()) {
            return;
        }
        if (scanning) {
            return;
        }
        scanning = true;
        reconnecting = true;
        if (this.findReconnectDevice()) {
            return;
        }
        BleUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // This runs on the UI thread after findReconnectDevice, so the entries it added
                // are dropped. Every advertiser is then tried once.
                foundDevices = new HashMap<>();
                bluetoothAdapter.startLeScan(reconnectScanCallback);
            }
        });
        this.cancelReconnectTimer();
        // 3600000 ms is one hour. When it ends, only the scan stops; reconnecting stays true.
        reconnectTimer = new Timer(false);
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                MemeLog.debug("Stop reconnect timer");
                stopReconnectScan();
            }
        }, 3600000L);
    }

    /**
     * The scanning flag is cleared at once, so a scan started before stopLeScan runs on the UI
     * thread keeps its flag.
     */
    final synchronized void stopReconnectScan() {
        MemeLog.debug("Stop Reconnect Scan");
        // Returns early while connecting, so a scan stopped after connectState was set to
        // connecting keeps its flag.
        if (!scanning || this.isConnected() || this.isConnecting()) {
            return;
        }
        scanning = false;
        BleUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(reconnectScanCallback);
            }
        });
    }

    private synchronized boolean isConnecting() {
        return connectState == BluetoothProfile.STATE_CONNECTING;
    }

    /**
     * Writes straight to the device, bypassing the queue. No reply is ever matched to this
     * command. It uses whatever gatt and characteristic are current.
     */
    private void syncDeviceTime(final MemeStandardData data) {
        final Command timeCommand = Command.createReport(data.getCapturedAt());
        timeCommand.execute(gatt, commandCharacteristic);
    }

    /**
     * Asks BluetoothManager for the system's view of the link. connectState only mirrors the
     * callbacks.
     */
    private synchronized boolean isDeviceConnected(final BluetoothDevice device) {
        MemeLog.debug("(BluetoothProfile.STATE_CONNECTED == bleManager.getConnectionState(gatt.getDevice(), BluetoothProfile.GATT)):" + (BluetoothProfile.STATE_CONNECTED == bluetoothManager.getConnectionState(device, BluetoothProfile.GATT)));
        return bluetoothManager.getConnectionState(device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Both a missing listener and a null response end the call silently.
     */
    private synchronized void notifyResponse(final MemeResponse response) {
        if (responseListener == null) {
            return;
        }
        if (response != null) {
            responseListener.memeResponseCallback(response);
        }
    }

    /**
     * Uses the device saved by onServicesReady. Setting connectedDevice is what lets tryReconnect
     * match its address during the scan.
     */
    void tryAutoReconnect() {
        if (MemeState.isAutoConnect(appContext) && !isConnected()) {
            MemeLog.info("get last connected");
            connectedDevice = MemeState.getSavedDevice(appContext);
            if (connectedDevice != null) {
                MemeLog.info("Start reconnect stan");
                startReconnectScan();
            }
        }
    }

    public String getSDKVersion() {
        return "1.2.0";
    }

    public String getFWVersion() {
        return MemeState.getFirmwareVersion();
    }

    public int getHWVersion() {
        return MemeState.getHwVersion();
    }

    /**
     * Returns runningMode rather than reportMode, so it is UNKNOWN once sending stops, even though
     * the device keeps its mode.
     */
    public MemeDataMode getDataMode() {
        return runningMode;
    }

    public int getConnectedDeviceType() {
        return MemeState.getModelNo();
    }

    public int getConnectedDeviceSubType() {
        return MemeState.getSubCategory();
    }

    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }

    /**
     * True during calibration as well as standard and realtime sending.
     */
    public boolean isDataReceiving() {
        return this.runningMode != MemeDataMode.MEME_COM_UNKNOWN;
    }

    /**
     * Turning it off also forgets the saved device and firmware info, so tryAutoReconnect finds
     * nothing afterwards.
     */
    public void setAutoConnect(boolean enable) {
        MemeState.setAutoConnect(appContext, enable);
        if (!enable) {
            MemeState.clearSavedDevice(appContext);
            MemeState.clearFirmwareInfo(appContext);
        }
    }

    public boolean isAutoConnect() {
        return MemeState.isAutoConnect(appContext);
    }

    public void setVerbose(boolean verbose) {
        MemeState.setLoggingEnabled(verbose);
    }

    /**
     * Lists every device BleUtils reports as connected at system level. The list is not filtered
     * against connectedDevice.
     */
    public List<String> getConnectedByOthers() {
        List<String> devices = new ArrayList<>();
        final List<BluetoothDevice> connectedDevices = BleUtils.getConnectedMemeDevices(bluetoothManager);
        for (BluetoothDevice device : connectedDevices) {
            devices.add(device.getAddress());
        }
        return devices;
    }

    /**
     * A diagnostic command. Its listener only logs the reply fields.
     */
    public void getMode() {
        final Command command = Command.createGetModeWithListener(new Listener() {
            @Override
            boolean onResponse(final MemePacket packet) {
                final StatePacket aupReportMode = new StatePacket(packet);
                MemeLog.debug("aupReportMode.isStandardMode():" + aupReportMode.isStandardMode());
                MemeLog.debug("aupReportMode.isRealtimeMode():" + aupReportMode.isRealtimeMode());
                MemeLog.debug("aupReportMode.isCalibrationMode():" + aupReportMode.isCalibrationMode());
                MemeLog.debug("aupReportMode.isRunning():" + aupReportMode.isRunning());
                MemeLog.debug("aupReportMode.isCalibRunning():" + aupReportMode.isCalibRunning());
                return true;
            }
        });
        enqueueCommands(command);
        sendPendingCommands();
    }

    /**
     * Only advertisers whose scan record passes the service-data check reach onDeviceFound, which
     * drops repeated addresses.
     */
    final LeScanCallback scanCallback = new LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (BleUtils.matchesServiceData(scanRecord)) {
                onDeviceFound(device);
            }
        }
    };

    /**
     * Each new address is tried once per foundDevices map. tryReconnect goes ahead only for the
     * last connected device.
     */
    final LeScanCallback reconnectScanCallback = new LeScanCallback() {
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (BleUtils.isMatchingDevice(device, scanRecord)) {
                String address = device.getAddress();
                if (isUnknownAddress(address)) {
                    foundDevices.put(address, device);
                    tryReconnect(device);
                }
            }
        }
    };

    final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // newState is stored as is, so connectState takes BluetoothProfile states, which
            // isConnected and isConnecting rely on.
            connectState = newState;

            MemeLog.debug("status:" + status);
            MemeLog.debug("newState:" + newState);
            MemeLog.debug("(connectState == BluetoothProfile.STATE_CONNECTED)   :" + (connectState == BluetoothProfile.STATE_CONNECTED));
            MemeLog.debug("(connectState == BluetoothProfile.STATE_DISCONNECTED):" + (connectState == BluetoothProfile.STATE_DISCONNECTED));

            if (connectState == BluetoothProfile.STATE_CONNECTED) {
                // During a reconnect, the callback is checked against the system state. If the
                // system does not see the link, it is closed and the scan starts again.
                if (reconnecting && !isDeviceConnected(gatt.getDevice())) {
                    disconnectGatt();
                    startReconnectScan();
                } else {
                    MemeBleManager.this.gatt = gatt;
                    MemeBleManager.this.gatt.discoverServices();
                }
            } else if (connectState == BluetoothProfile.STATE_DISCONNECTED && status == 133) {
                if (reconnecting) {
                    closeGatt();
                    startReconnectScan();
                } else if (gatt != null && gatt.getDevice() != null && gatt.getDevice().getAddress() != null) {
                    // Otherwise the old gatt is closed, the callback thread blocks for 2000 ms,
                    // and connect runs again. connectState is already DISCONNECTED, so connect
                    // goes ahead, and its UI-thread task replaces the gatt field with the new
                    // connection.
                    MemeBleManager.this.gatt.close();
                    try {
                        Thread.sleep(2000);
                        MemeBleManager.this.gatt = gatt;
                        connect(gatt.getDevice().getAddress());
                    } catch (InterruptedException ignored) {
                    }
                }
            } else if (connectState == BluetoothProfile.STATE_DISCONNECTED) {
                // savedMode must be read before disconnectGatt, which sets runningMode to UNKNOWN.
                // Swapping these lines would make onReconnected restart nothing.
                savedMode = runningMode;
                disconnectGatt();
                startReconnectScan();
            } else {
                // Any state other than connected or disconnected is reported as a failed
                // connection.
                notifyConnect(false);
            }
        }

        // For each matching service, stores the command characteristic and turns on notifications.
        // Writing ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send them;
        // setCharacteristicNotification alone only enables local delivery. The write's completion
        // reaches onDescriptorWrite, which continues the setup.
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            for (final BluetoothGattService service : gatt.getServices()) {
                if (BleUtils.isServiceUuid(service.getUuid().toString())) {
                    if (service.getCharacteristic(BleUtils.getCommandUuid()) != null) {
                        commandCharacteristic = service.getCharacteristic(BleUtils.getCommandUuid());
                    }
                    final BluetoothGattCharacteristic notifyCharacteristic = service.getCharacteristic(BleUtils.getNotifyUuid());
                    if (notifyCharacteristic != null) {
                        gatt.setCharacteristicNotification(notifyCharacteristic, true);
                        final BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                    }
                }
            }
        }

        // Handles every notification in fixed steps: UUID filter, checksum, response listener,
        // mode update, error handling, command matching, then data routing. A packet that fails
        // the checksum reaches none of these.
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!BleUtils.isNotifyUuid(characteristic.getUuid().toString())) {
                return;
            }
            final MemePacket packet = new MemePacket(characteristic.getValue());
            if (!packet.isChecksumValid()) {
                MemeLog.debug("Receive Invalid Response");
                return;
            }
            final MemeResponse response = packet.toResponse();
            notifyResponse(response);
            handleResponseEvents(response, packet);
            // Error replies return before command matching, so the command they answer stays in
            // pendingCommands.
            if (packet.isErrorResponse()) {
                MemeLog.debug("NACK Received");
                final EventPacket eventPacket = new EventPacket(packet);
                final int eventCode = eventPacket.getEventCode();
                // An error answering getSaved while saved data is awaited falls back to the stored
                // averages and restarts the standard report, just as a completed saved record
                // would.
                if (MemeCommand.ADN_GET_SAVED.matchesCode(eventCode) && awaitingSavedData) {
                    awaitingSavedData = false;
                    MemeState.setStdDataAverage(DataRepository.getInstance().getStdDataAverage());
                    startStandardReport(standardListener);
                }
                return;
            }
            // Only the first matching command is answered and removed. respond runs under the
            // manager lock and then the list lock, the order that enqueueCommands and
            // sendPendingCommands take, and its listeners enqueue and send further commands.
            synchronized (MemeBleManager.this) {
                synchronized (pendingCommands) {
                    Command completedCommand = null;
                    for (final Command command : pendingCommands) {
                        if (command.matches(packet)) {
                            completedCommand = command;
                            command.respond(packet);
                            break;
                        }
                    }
                    removeCommand(completedCommand);
                }
            }
            // Data routing runs whether or not the packet also matched a command. A packet flagged
            // as more than one kind goes to each handler.
            if (packet.isStdReport()) {
                handleStandardData(packet);
            }
            if (packet.isRealTime()) {
                handleRealtimeData(packet);
            }
            if (packet.isSaved()) {
                handleCalibData(packet);
            }
        }

        // On a reconnect, setup continues in onReconnected after a one-second sleep. On a fresh
        // connection, onServicesReady runs only while the hardware version is 0, the value
        // disconnect sets and the device-info reply replaces, so a later descriptor write does not
        // repeat setup. Both sleeps block the callback thread, and exceptions are ignored.
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (reconnecting) {
                MemeLog.debug("onDescriptorWrite:Reconnected");
                try {
                    Thread.sleep(1000);
                    onReconnected(gatt);
                } catch (Exception ignored) {
                }
            } else {
                MemeLog.debug("onDescriptorWrite:Connected");
                if (MemeState.getHwVersion() == 0) {
                    try {
                        Thread.sleep(1000);
                        onServicesReady(gatt);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    };
}
