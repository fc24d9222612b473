/*
 * A stand-in for one heated glove (the BLE peripheral), for running the app here under Robolectric.
 * It advertises through the shadow LE scanner, accepts the app's GATT connection, decodes what the
 * app writes and answers as a glove would, through the app's own BluetoothGattCallback. All of its
 * work, and every GATT callback it delivers, runs on its own thread, as those come on a binder
 * thread on a phone; its scan results reach the app on the main thread, where Android's LE scanner
 * posts them.
 */
package com.telberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

public class Glove {
    public static final byte LEFT = 0;
    public static final byte RIGHT = 1;
    public static final byte UNKNOWN = (byte) 0xFF;

    private static final UUID SERVICE_UUID = UUID.fromString("D973F2E0-B19E-11E2-9E96-0800200C9A66");
    private static final UUID WRITE_UUID = UUID.fromString("D973F2E1-B19E-11E2-9E96-0800200C9A66");
    private static final UUID READ_UUID = UUID.fromString("D973F2E2-B19E-11E2-9E96-0800200C9A66");
    private static final UUID NOTIFY_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final byte[] PASSPHRASE = {(byte) 0xDE, (byte) 0xAD, (byte) 0xCA, (byte) 0xFE};
    private static final int MAX_TIME_LEFT_MIN = 240;
    // A usage log record: [time s 4 LE][battery][level][confidence]; one record a block, eight blocks a page.
    private static final int RECORD_SIZE = 7;
    private static final int PAGE_RECORDS = 8;
    private static final byte UPDATING = 4;

    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "glove");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertising = this::advertise;
    private final Context context;
    private final BluetoothDevice device;
    private final BluetoothLeScanner scanner;
    private final byte[] serial;
    private final byte hardware;
    private final List<Integer> received = new CopyOnWriteArrayList<>();

    private volatile Link link;
    private volatile boolean silent;
    private volatile boolean loseDescriptorWrite;
    private volatile boolean off;
    private volatile boolean paired;
    private volatile byte side;
    private volatile int heatLevel;
    private final byte[] heatConfig = {25, 50, 75};
    private volatile int battery = 80;
    private volatile boolean plugged;
    private volatile long epoch = -1;
    private byte[] pairingId;
    private volatile byte[] partner;
    private byte packetId;

    // What the glove runs: checksums it registers with, and for hardware > 1 the program slot in use.
    private byte[] firmwareCrc;
    private byte[] bootloaderCrc;
    private int slot;
    // Non-null while in the bootloader: the images still to ask for (0 firmware, 1 updater, 2 bootloader).
    private ArrayDeque<Integer> bootRequests;

    // The image being received, its page size, announced CRC, and the CRC it matched once complete.
    private byte[] image;
    private int pageSize;
    private int imageCrc;
    private byte[] receivedCrc;

    // The part of a phone message still being received across writes.
    private byte[] pending;
    private int filled;

    // The usage log still to upload, oldest record first; a page leaves it once the phone acks it.
    private final List<byte[]> usageLog = new ArrayList<>();

    private ScheduledFuture<?> timedStart;
    private ScheduledFuture<?> timedEnd;

    Glove(Context context, BluetoothAdapter adapter, String mac, byte[] serial, int hardware, byte side, byte[] pairingId, byte[] partner) {
        this.context = context;
        this.device = adapter.getRemoteDevice(mac);
        this.scanner = adapter.getBluetoothLeScanner();
        this.serial = serial;
        this.hardware = (byte) hardware;
        this.side = side;
        this.pairingId = pairingId;
        this.partner = partner;
        this.paired = true;
        loadFirmware(false);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        radio.scheduleWithFixedDelay(() -> {
            if (!main.hasCallbacks(advertising)) {
                main.post(advertising);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }

    // API for tests and runs -----------------------------------------------------------------

    /** Switches the glove off for good: it stops advertising and answering. */
    void switchOff() {
        radio.shutdownNow();
    }

    public void setPaired(boolean paired) {
        radio.execute(() -> {
            this.paired = paired;
            if (!paired) {
                partner = null;
            }
        });
    }

    public boolean isPaired() {
        return paired;
    }

    /** LEFT, RIGHT, or UNKNOWN while not paired. */
    public byte side() {
        return currentSide();
    }

    /** The serial number of the other glove, as set config gave it; null while not paired. */
    public byte[] partner() {
        return partner;
    }

    public void setBattery(int percent, boolean plugged) {
        radio.execute(() -> {
            this.battery = percent;
            this.plugged = plugged;
            send((byte) 0x06, batteryByte());
            sendBattery();
        });
    }

    public int heatLevel() {
        return heatLevel;
    }

    public byte[] heatConfig() {
        synchronized (heatConfig) {
            return heatConfig.clone();
        }
    }

    /** Makes the glove run the oldest image of the asset bundles (true) or the latest (false). */
    public void setOutdatedFirmware(boolean outdated) {
        radio.execute(() -> loadFirmware(outdated));
    }

    /** A silent glove still takes the link but answers nothing. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /**
     * Switches the glove off as its button, battery or heat guard does: it sends the power-off
     * message with its reason (0 battery low, 1 button, 2 critical heat, 3 lock, 4 updating,
     * 5 smartphone), drops its link, and neither advertises nor answers until switched on.
     */
    public void switchOff(int reason) {
        radio.execute(() -> {
            send((byte) 0x17, (byte) reason);
            off = true;
            disconnect();
        });
    }

    public void switchOn() {
        off = false;
    }

    /**
     * Gives the glove a usage log of the given number of records, one a minute up to now at its
     * battery and heat level, and makes it announce the log: at once if the phone has registered
     * it, and on each registration until the log is uploaded.
     */
    public void announceLog(int records) {
        radio.execute(() -> {
            long now = System.currentTimeMillis() / 1000;
            for (int i = records - 1; i >= 0; i--) {
                usageLog.add(ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN)
                        .putInt((int) (now - 60L * i)).put((byte) battery).put((byte) heatLevel).put((byte) 100).array());
            }
            Link current = link;
            if (current != null && current.registered) {
                announceLog();
            }
        });
    }

    /** The radio loses the app's next write of the notification descriptor; a retry gets through. */
    public void loseNextDescriptorWrite() {
        loseDescriptorWrite = true;
    }

    /** Drops the link without a word, as a glove going out of range does; the app then reconnects. */
    public void dropLink() {
        radio.execute(this::disconnect);
    }

    /** The time in seconds the app last set on the glove's clock, -1 before. */
    public long epoch() {
        return epoch;
    }

    /** Ids of the messages the glove received from the app, in order. */
    public List<Integer> received() {
        return new ArrayList<>(received);
    }

    // Advertising ----------------------------------------------------------------------------

    private byte[] scanRecord() {
        byte[] record = new byte[62];
        // Manufacturer data: company id 0xE107, product id 0x0036, hardware id, layout 0
        record[0] = 30;
        record[1] = (byte) 0xFF;
        record[2] = 0x07;
        record[3] = (byte) 0xE1;
        record[6] = 0x36;
        record[7] = hardware;
        record[8] = 1;
        byte[] pairing = paired ? pairingId : new byte[2];
        record[9] = pairing[0];
        record[10] = pairing[1];
        record[11] = paired ? side : UNKNOWN;
        // Scan response: the serial number as manufacturer data at 33
        record[31] = 9;
        record[32] = (byte) 0xFF;
        System.arraycopy(serial, 0, record, 33, 8);
        return record;
    }

    private void advertise() {
        if (link != null || off) {
            return;
        }
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), -50, SystemClock.elapsedRealtimeNanos());
        List<ShadowBluetoothLeScanner.ScanParams> scans;
        try {
            scans = new ArrayList<>(shadowOf(scanner).getActiveScans());
        } catch (ConcurrentModificationException e) {
            return;
        }
        for (ShadowBluetoothLeScanner.ScanParams scan : scans) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    // GATT -----------------------------------------------------------------------------------

    /** Called on the app's thread inside connectGatt: the glove puts itself between the Gatt and the app's callback. */
    private void onNewGatt(BluetoothGatt gatt) {
        if (off) {
            return;
        }
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        Link newLink = new Link(gatt, shadowGatt.getGattCallback());
        shadowGatt.setGattCallback(newLink);
        shadowGatt.addDiscoverableService(newLink.service);
        radio.schedule(() -> {
            link = newLink;
            pending = null;
            shadowGatt.notifyConnection(device.getAddress());
        }, 500, TimeUnit.MILLISECONDS);
    }

    private void disconnect() {
        Link current = link;
        if (current != null) {
            shadowOf(current.gatt).notifyDisconnection(device.getAddress());
        }
    }

    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        final BluetoothGattCharacteristic readCharacteristic = new BluetoothGattCharacteristic(READ_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        boolean descriptorWritten;
        boolean registered;

        Link(BluetoothGatt gatt, BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
            readCharacteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFY_UUID,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(readCharacteristic);
        }

        /** A link that goes down is reported 100 ms later, as a phone's stack reports it some time after the phone asked. */
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.schedule(() -> {
                if (newState == BluetoothProfile.STATE_DISCONNECTED && link == this) {
                    link = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }, newState == BluetoothProfile.STATE_DISCONNECTED ? 100 : 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            radio.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // The stack answers the first write of the notification descriptor that is not lost; the app's retries get no second answer.
            if (descriptorWritten) {
                return;
            }
            if (loseDescriptorWrite) {
                loseDescriptorWrite = false;
                return;
            }
            descriptorWritten = true;
            radio.execute(() -> app.onDescriptorWrite(g, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue().clone();
            radio.execute(() -> {
                if (link == this) {
                    receive(value);
                }
                app.onCharacteristicWrite(g, characteristic, status);
            });
        }
    }

    /** Sends one message, in 20-byte chunks when it is longer than 19 bytes. */
    private void send(byte... message) {
        Link current = link;
        if (silent || off || current == null) {
            return;
        }
        for (int offset = 0; offset < message.length; ) {
            int header = offset == 0 ? 1 : 2;
            int length = Math.min(20 - header, message.length - offset);
            byte[] packet = new byte[header + length];
            packet[0] = packetId++;
            if (header == 2) {
                packet[1] = (byte) 0xFF;
            }
            System.arraycopy(message, offset, packet, header, length);
            offset += length;
            current.readCharacteristic.setValue(packet);
            current.app.onCharacteristicChanged(current.gatt, current.readCharacteristic);
        }
    }

    // Phone -> glove framing -----------------------------------------------------------------

    /** Total size of a message the phone sends, id included; -1 if the glove does not know it. */
    private int sizeOf(byte id) {
        switch (id) {
            case 0x02: case 0x08: case 0x19: case 0x27:
                return 1;
            case 0x11: case 0x1D: case 0x30: case 0x36:
                return 2;
            case 0x31:
                return 4;
            case 0x0E: case 0x16: case 0x20:
                return 5;
            case 0x0B:
                return 6;
            case 0x37: case 0x39:
                return 10;
            case 0x0D: case 0x22:
                return 15;
            case 0x04:
                return 17;
            case 0x00:
                return 19;
            case 0x0F: case 0x24:
                return pageSize + 3;
            default:
                return -1;
        }
    }

    /** A write is [packet id][data]; data starts with FF (all continuation) or 80|n (n continuation bytes) when a message goes on from the last write. */
    private void receive(byte[] value) {
        int i = 1;
        if (value.length > 1 && value[1] < 0) {
            int end = value[1] == (byte) 0xFF ? value.length : Math.min(value.length, 2 + (value[1] & 0x7F));
            if (pending != null) {
                take(value, 2, end);
            }
            i = end;
        } else {
            pending = null;
        }
        while (i < value.length) {
            int size = sizeOf(value[i]);
            if (size < 0) {
                // An unknown message: its id is noted, the rest of the write cannot be framed.
                received.add(value[i] & 0xFF);
                pending = null;
                return;
            }
            pending = new byte[size];
            filled = 0;
            i = take(value, i, value.length);
        }
    }

    private int take(byte[] value, int from, int end) {
        int length = Math.min(end - from, pending.length - filled);
        System.arraycopy(value, from, pending, filled, length);
        filled += length;
        if (filled == pending.length) {
            byte[] message = pending;
            pending = null;
            handle(message);
        }
        return from + length;
    }

    // Glove behaviour ------------------------------------------------------------------------

    /** A command is acked once the glove has applied it. */
    private void handle(byte[] m) {
        received.add(m[0] & 0xFF);
        switch (m[0]) {
            case 0x00: // unlock: [cypher 16][phone pairing id 2]
                pairingId = Arrays.copyOfRange(m, 17, 19);
                if (bootRequests != null) {
                    send((byte) 0x0C, bootRequests.peek().byteValue());
                } else {
                    send(concat(new byte[]{0x01}, firmwareCrc, bootloaderCrc, new byte[]{batteryByte(), 0, 0}));
                }
                break;
            case 0x02: // register ack
                link.registered = true;
                sendStatus();
                sendBattery();
                sendLevel();
                announceLog();
                break;
            case 0x08: // upload request: the first page of the log
                sendPage();
                break;
            case 0x1D: // page ack: [1 ok | 0 send it again]
                if (m[1] == 1) {
                    usageLog.subList(0, Math.min(PAGE_RECORDS, usageLog.size())).clear();
                }
                sendPage();
                break;
            case 0x0B: // go to bootloader: [passphrase][1 firmware | 2 bootloader as well]
                if (Arrays.equals(Arrays.copyOfRange(m, 1, 5), PASSPHRASE)) {
                    bootRequests = new ArrayDeque<>(m[5] == 2 ? Arrays.asList(1, 2, 0) : Arrays.asList(0));
                    reboot();
                }
                break;
            case 0x0D: // download start: [size 4][page size 2][crc 4][address 4]
            case 0x22: // program update start, same layout
                startImage(m);
                break;
            case 0x0F: // download data: [page 2][data]
            case 0x24:
                receivePage(m);
                break;
            case 0x11: // download status echoed by the phone; 2 = done, the glove installs and reboots
                if (m[1] == 2 && receivedCrc != null && bootRequests != null) {
                    int installed = bootRequests.poll();
                    if (installed == 0) {
                        firmwareCrc = receivedCrc;
                    } else if (installed == 2) {
                        bootloaderCrc = receivedCrc;
                    }
                    receivedCrc = null;
                    if (bootRequests.isEmpty()) {
                        bootRequests = null;
                    }
                    reboot();
                }
                break;
            case 0x20: // program update required: the glove asks for the slot it does not run
                if (Arrays.equals(Arrays.copyOfRange(m, 1, 5), PASSPHRASE)) {
                    send((byte) 0x21, (byte) (1 - slot));
                }
                break;
            case 0x27: // program update complete: boot the new slot
                if (receivedCrc != null) {
                    slot = 1 - slot;
                    firmwareCrc = receivedCrc;
                    receivedCrc = null;
                    reboot();
                }
                break;
            case 0x30: // heat level: [level]; set by the phone, so no level report (0x34) back
                heatLevel = m[1];
                ack(m);
                cancelTimedHeat();
                sendStatus();
                sendBattery();
                break;
            case 0x31: // heat config: [low][medium][high]
                synchronized (heatConfig) {
                    System.arraycopy(m, 1, heatConfig, 0, 3);
                }
                ack(m);
                sendStatus();
                break;
            case 0x37: // set config: [side][partner serial 8]
                side = m[1];
                paired = true;
                partner = Arrays.copyOfRange(m, 2, 10);
                ack(m);
                break;
            case 0x39: // timed heat: [level][duration ms 4][delay ms 4]
                ack(m);
                timedHeat(m[1], ByteBuffer.wrap(m, 2, 4).getInt(), ByteBuffer.wrap(m, 6, 4).getInt());
                break;
            case 0x0E: // set epoch: [seconds 4]
                epoch = ByteBuffer.wrap(m, 1, 4).getInt() & 0xFFFFFFFFL;
                ack(m);
                break;
            case 0x16: // lock: [passphrase]
                if (Arrays.equals(Arrays.copyOfRange(m, 1, 5), PASSPHRASE)) {
                    paired = false;
                    partner = null;
                }
                ack(m);
                break;
            default: // ping, sync info, twin mode...
                ack(m);
                break;
        }
    }

    private void ack(byte[] m) {
        send((byte) 0x18, m[0]);
    }

    private void setHeatLevel(int level) {
        heatLevel = level;
        sendLevel();
        sendStatus();
        sendBattery();
    }

    private void timedHeat(byte level, int durationMs, int delayMs) {
        cancelTimedHeat();
        if (durationMs <= 0) {
            return;
        }
        timedStart = radio.schedule(() -> {
            send((byte) 0x3A, (byte) 1);
            setHeatLevel(level);
        }, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
        timedEnd = radio.schedule(() -> {
            timedEnd = null;
            send((byte) 0x3A, (byte) 0);
            setHeatLevel(0);
        }, Math.max(0, delayMs) + (long) durationMs, TimeUnit.MILLISECONDS);
    }

    private void cancelTimedHeat() {
        if (timedEnd != null) {
            timedStart.cancel(false);
            timedEnd.cancel(false);
            timedEnd = null;
            send((byte) 0x3A, (byte) 0);
        }
    }

    private byte batteryByte() {
        return (byte) ((plugged ? 0x80 : 0) | (battery & 0x7F));
    }

    private byte currentSide() {
        return paired ? side : UNKNOWN;
    }

    private void sendStatus() {
        synchronized (heatConfig) {
            send((byte) 0x35, currentSide(), (byte) heatLevel, heatConfig[0], heatConfig[1], heatConfig[2], (byte) 0);
        }
    }

    private void sendBattery() {
        int timeLeft = MAX_TIME_LEFT_MIN * battery / 100;
        send((byte) 0x38, currentSide(), batteryByte(), (byte) (timeLeft >> 8), (byte) timeLeft,
                (byte) (MAX_TIME_LEFT_MIN >> 8), (byte) MAX_TIME_LEFT_MIN);
    }

    private void sendLevel() {
        send((byte) 0x34, currentSide(), (byte) heatLevel);
    }

    /** A glove about to reboot for an update says so, then drops its link. */
    private void reboot() {
        send((byte) 0x17, UPDATING);
        radio.schedule(this::disconnect, 200, TimeUnit.MILLISECONDS);
    }

    // Usage log upload (0x07..0x0A, 0x1D, 0x1E) ----------------------------------------------

    /** Upload start: [block size 2 LE][record size 2 LE]. */
    private void announceLog() {
        if (!usageLog.isEmpty()) {
            send((byte) 0x07, (byte) RECORD_SIZE, (byte) 0, (byte) RECORD_SIZE, (byte) 0);
        }
    }

    /** The blocks of the log's first page, then page done [blocks 2 LE]; the upload status [1] once the log is empty. */
    private void sendPage() {
        if (usageLog.isEmpty()) {
            send((byte) 0x1E, (byte) 1);
            return;
        }
        int blocks = Math.min(PAGE_RECORDS, usageLog.size());
        for (byte[] record : usageLog.subList(0, blocks)) {
            send(concat(new byte[]{0x09}, record));
        }
        send((byte) 0x0A, (byte) blocks, (byte) 0);
    }

    // Image transfer (firmware update 0x0D..0x11, program update 0x22..0x28) -------------------

    private boolean programUpdate() {
        return hardware > 1;
    }

    private void startImage(byte[] m) {
        ByteBuffer start = ByteBuffer.wrap(m, 1, 14);
        image = new byte[start.getInt()];
        pageSize = start.getShort() & 0xFFFF;
        imageCrc = start.getInt();
        receivedCrc = null;
        requestPage(0);
    }

    private void requestPage(int page) {
        if (programUpdate()) {
            send((byte) 0x23, (byte) 0, (byte) 0, (byte) 0x27, (byte) 0x10, (byte) (page >> 8), (byte) page);
        } else {
            downloadAck(0, page);
        }
    }

    /** Firmware download ack: [status][page 2][end time 4], FFFFFFFF = no limit. */
    private void downloadAck(int status, int page) {
        send((byte) 0x10, (byte) status, (byte) (page >> 8), (byte) page, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF);
    }

    private void receivePage(byte[] m) {
        if (image == null) {
            return;
        }
        int page = ((m[1] & 0xFF) << 8) | (m[2] & 0xFF);
        int offset = page * pageSize;
        if (offset >= image.length) {
            return;
        }
        System.arraycopy(m, 3, image, offset, Math.min(pageSize, image.length - offset));
        if (offset + pageSize < image.length) {
            requestPage(page + 1);
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(image, 0, image.length);
        boolean valid = (int) crc.getValue() == imageCrc;
        if (valid) {
            receivedCrc = ByteBuffer.allocate(4).putInt(imageCrc).array();
        }
        image = null;
        if (programUpdate()) {
            if (valid) {
                send((byte) 0x25, (byte) 0, (byte) 0, (byte) 0x27, (byte) 0x10);
                send((byte) 0x26);
            } else {
                send((byte) 0x28, (byte) 1);
            }
        } else if (valid) {
            downloadAck(3, page);
            downloadAck(2, page);
        } else {
            downloadAck(1, page);
        }
    }

    // Firmware images from the app's asset bundles -----------------------------------------------

    /** Reads the checksums of the bundle the glove runs: the first listed when outdated, else the last. */
    private void loadFirmware(boolean outdated) {
        try {
            JSONArray bundles = new JSONObject(new String(readAsset(programUpdate() ? "firmwares.json" : "packages.json")))
                    .getJSONArray(String.format("%02X", hardware));
            JSONObject bundle = bundles.getJSONObject(outdated ? 0 : bundles.length() - 1);
            slot = 0;
            firmwareCrc = crcOf(bundle.getString(programUpdate() ? "firmware_1" : "firmware"));
            bootloaderCrc = crcOf(bundle.getString(programUpdate() ? "recovery" : "bootloader"));
        } catch (Exception e) {
            throw new IllegalStateException("No firmware bundle for hardware " + hardware, e);
        }
    }

    private byte[] crcOf(String asset) throws Exception {
        byte[] data = readAsset(asset);
        CRC32 crc = new CRC32();
        crc.update(data, 0, data.length);
        return ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();
    }

    private byte[] readAsset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static byte[] concat(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(Arrays.stream(parts).mapToInt(p -> p.length).sum());
        for (byte[] part : parts) {
            buffer.put(part);
        }
        return buffer.array();
    }
}
