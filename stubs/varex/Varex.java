/*
 * Stand-in for the Varex, the Bluetooth LE valve controller that the app drives. No real box exists
 * here. This one keeps the box's state in memory: versions, serial, name, PIN, presets, mode, valve,
 * vehicle inputs, GPS and the latched error bytes. It answers each 20-byte frame on cafe0002 with one
 * reply on cafe0003, moves its valve, calibrates, and follows matrix and geo mode on the main
 * looper's clock. It also takes an STM32 image over the OTA port, and on the port's 02 waits in its
 * nRF52 DFU bootloader (DfuBootloader) for a BTLE image. VarexGatt joins it to Robolectric's
 * Bluetooth shadows.
 *
 * A run puts a box in range with Varex.inRange(address, name), sets its inputs with setVehicle and
 * setGps, and lets time pass with Varex.idle / idleUntil, which also carry its adverts to the app's
 * scans. Between pumps the run may read or set any public field.
 */
package varex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.renmetix.xforce.Bluetooth.XFBluetoothUtil;
import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.Bluetooth.XFVarexDevice;

import org.robolectric.RuntimeEnvironment;

import io.reactivex.functions.Function;
import io.reactivex.plugins.RxJavaPlugins;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

public class Varex {
    private static final int OTA_IDLE = 0, OTA_STREAMING = 1, OTA_RECEIVED = 2, OTA_FINISHED = 3;
    private static final List<Varex> IN_RANGE = new ArrayList<>();
    private static Application world;
    /** The boxes' radio: every reply and link event runs on this one thread. */
    private static final Executor RADIO = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "varex-radio");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Radio tasks waiting or running, and RxJava tasks running (RxAndroidBle's and the app's). The
     * pump lets no looper time pass while they are at work, so a slow machine does not make the
     * app's looper-time timeouts fire early.
     */
    private static final AtomicInteger BUSY = new AtomicInteger();

    static {
        Function<? super Runnable, ? extends Runnable> previous = RxJavaPlugins.getScheduleHandler();
        RxJavaPlugins.setScheduleHandler(task -> {
            Runnable inner = previous == null ? task : previous.apply(task);
            return () -> {
                BUSY.incrementAndGet();
                try {
                    inner.run();
                } finally {
                    BUSY.decrementAndGet();
                }
            };
        });
    }

    public final String address;
    public String name;
    public int[] stm32Version = {1, 6, 0};
    /** The version that an STM32 update brings; null gives the current one with patch + 1. */
    public int[] stm32AfterUpdate;
    /** Served as "V" + btleVersion in the Firmware Revision string. */
    public String btleVersion = "2.1.0";
    public byte[] uid = {0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C};
    public String pin = "1234";
    public final int[] manualPresets = {25, 50, 75};
    /** Per slot: valve setting, min and max RPM / 50, min and max throttle %, min and max speed. */
    public final byte[][] matrix = new byte[4][7];
    /** Per slot: valve setting, user data, radius (10 m, LE), latitude and longitude (int32 LE, 1/600000 degree). */
    public final byte[][] geo = new byte[4][12];
    public int mode;
    public boolean calibrated = true;
    public int calibrationMs = 3000;
    /** Valve position and full stroke, in ms of travel from closed. */
    public int position, maxTravel = 2000;
    /** 0 passive stop, 1 closing, 2 opening, 3 active stop. */
    public int valveState;
    public int rpm, throttle, speed;
    public boolean obd2Connected = true, gpsConnected = true;
    public int gpsFix = 1, satellites = 8;
    public double latitude, longitude;
    public int batteryRaw = 400, peakCurrentRaw = 100, startTimeouts;
    /** Latched error bytes of the status reply; an event sets a bit, the app's 0x04 clears it. */
    public int system1, system2;
    public int rebootMs = 2000;
    /** The nRF52's DFU bootloader at address + 1, where the box waits for a new BTLE image. */
    public final DfuBootloader bootloader;

    private boolean inRange;
    private VarexGatt link;
    private final Set<BluetoothAdapter.LeScanCallback> answeredScans = new HashSet<>();
    private long lastTime = SystemClock.uptimeMillis(), calibrationEnd, rebootEnd;
    private int target = -1, matrixStatus = 5, geoStatus = 5, lastRegion = -1;
    private int otaState, otaLength, otaCrc, otaReceived, otaRunningCrc;

    public Varex(String address, String name) {
        this.address = address;
        this.name = name;
        bootloader = new DfuBootloader(this);
    }

    /** A new box at this address, in range from now on. */
    public static Varex inRange(String address, String name) {
        Varex varex = new Varex(address, name);
        varex.setInRange(true);
        return varex;
    }

    /** In range the box advertises and takes connections; out of range it drops its link and is silent. */
    public void setInRange(boolean on) {
        List<Varex> all = all();
        VarexGatt gone;
        synchronized (this) {
            inRange = on;
            gone = on ? null : link;
            link = on ? link : null;
        }
        if (on) {
            if (!all.contains(this)) {
                all.add(this);
            }
            shadowOf(device()).setName(name);
            shadowOf(device()).setGattConnectionInterceptor(this::onConnect);
        } else {
            all.remove(this);
            if (gone != null) {
                radio(gone::drop);
            }
        }
    }

    public synchronized void setVehicle(int rpm, int throttle, int speed, boolean obd2Connected) {
        this.rpm = rpm;
        this.throttle = throttle;
        this.speed = speed;
        this.obd2Connected = obd2Connected;
    }

    public synchronized void setGps(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /** The bootloader has taken a new BTLE image: the box starts again, silent for rebootMs. */
    synchronized void restart(String newBtleVersion) {
        btleVersion = newBtleVersion;
        rebootEnd = SystemClock.uptimeMillis() + rebootMs;
    }

    /** Runs the main looper for ms of its time, with the boxes in range answering scans and frames. */
    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** As idle, but stops as soon as done holds; returns whether it does. */
    public static boolean idleUntil(BooleanSupplier done, long maxMs) {
        for (long t = 0; t < maxMs && !done.getAsBoolean(); t += 10) {
            for (Varex varex : new ArrayList<>(all())) {
                varex.advertise();
            }
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            long settle = System.currentTimeMillis() + 200;
            do {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } while (BUSY.get() > 0 && System.currentTimeMillis() < settle);
        }
        return done.getAsBoolean();
    }

    /** Boxes belong to the test (application) that put them in range. */
    private static List<Varex> all() {
        if (world != RuntimeEnvironment.getApplication()) {
            IN_RANGE.clear();
            world = RuntimeEnvironment.getApplication();
        }
        return IN_RANGE;
    }

    static void radio(Runnable task) {
        BUSY.incrementAndGet();
        RADIO.execute(() -> {
            try {
                task.run();
            } finally {
                BUSY.decrementAndGet();
            }
        });
    }

    BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    private boolean reachable() {
        return inRange && SystemClock.uptimeMillis() >= rebootEnd && !bootloader.isActive();
    }

    /** Flags, complete list of 128-bit UUIDs (cafe0001), complete local name. */
    private void advertise() {
        if (bootloader.isActive()) {
            bootloader.advertise();
        }
        byte[] nameBytes;
        synchronized (this) {
            if (!reachable()) {
                return;
            }
            nameBytes = name.getBytes(StandardCharsets.US_ASCII);
        }
        byte[] record = new byte[3 + 18 + 2 + nameBytes.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 17;
        record[4] = 0x07;
        putLittleEndian(record, 5, XFVarexDevice.PRIMARY_UUID.getLeastSignificantBits(), 8);
        putLittleEndian(record, 13, XFVarexDevice.PRIMARY_UUID.getMostSignificantBits(), 8);
        record[21] = (byte) (nameBytes.length + 1);
        record[22] = 0x09;
        System.arraycopy(nameBytes, 0, record, 23, nameBytes.length);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
            if (answeredScans.add(callback)) {
                callback.onLeScan(device(), -50, record);
            }
        }
    }

    /** A phone's connectGatt: accepted in range and outside a reboot, CONNECTED reported from the radio. */
    private void onConnect(android.bluetooth.BluetoothGatt gatt) {
        synchronized (this) {
            if (!reachable()) {
                return;
            }
            link = new VarexGatt(this, gatt);
            otaState = OTA_IDLE;
        }
        radio(() -> shadowOf(gatt).notifyConnection(address));
    }

    /** A write from the app on the given link; the reply goes back on the matching notify port. */
    synchronized void onWrite(VarexGatt from, UUID uuid, byte[] value) {
        if (from != link) {
            return;
        }
        if (uuid.equals(XFVarexDevice.SERIAL_TX_PORT_UUID)) {
            byte[] reply = answer(value);
            if (reply != null) {
                from.notify(XFVarexDevice.SERIAL_RX_PORT_UUID, reply);
            }
        } else if (uuid.equals(XFOTAVarexDevice.SERIAL_TX_PORT_UUID)) {
            byte[] reply = ota(value);
            if (reply != null) {
                from.notify(XFOTAVarexDevice.SERIAL_RX_PORT_UUID, reply);
            }
        }
    }

    private byte[] answer(byte[] frame) {
        if (frame.length != 20) {
            system2 |= 0x20;
            return null;
        }
        byte[] r = new byte[20];
        int fn = frame[0] & 0xff, p = frame[1] & 0xff;
        if (!XFBluetoothUtil.decodePacket(frame, 19)) {
            system2 |= 0x04;
            return nack(r, frame);
        }
        advance();
        r[0] = (byte) (fn | 0x80);
        switch (fn) {
            case 0x01:
                status(r);
                break;
            case 0x02:
                for (int i = 0; i < 3; i++) {
                    r[1 + i] = (byte) stm32Version[i];
                }
                System.arraycopy(uid, 0, r, 5, 13);
                break;
            case 0x03:
                putBigEndian(r, 1, batteryRaw);
                putBigEndian(r, 3, peakCurrentRaw);
                r[5] = (byte) startTimeouts;
                break;
            case 0x04:
                if (p == 0) {
                    system1 &= ~frame[2];
                } else if (p == 1) {
                    system2 &= ~frame[2];
                } else {
                    system1 |= 0x01;
                }
                break;
            case 0x0A:
                String newPin = new String(frame, 2, 4, StandardCharsets.US_ASCII);
                if (p == 1 && newPin.matches("[0-9]{4}")) {
                    pin = newPin;
                } else if (p != 0) {
                    system1 |= 0x01;
                }
                System.arraycopy(pin.getBytes(StandardCharsets.US_ASCII), 0, r, 1, 4);
                break;
            case 0x0B:
                r[1] = (byte) gpsFix;
                r[2] = (byte) satellites;
                r[3] = (byte) (latitude < 0 ? 'S' : 'N');
                r[4] = (byte) (longitude < 0 ? 'W' : 'E');
                putLittleEndian(r, 5, (int) (latitude * 600000.0), 4);
                putLittleEndian(r, 9, (int) (longitude * 600000.0), 4);
                break;
            case 0x0C:
                if (p > 3) {
                    system1 |= 0x01;
                } else {
                    calibrationEnd = SystemClock.uptimeMillis() + calibrationMs;
                    system1 |= 0x80;
                }
                break;
            case 0x0D:
                if (p > 7) {
                    system1 |= 0x01;
                } else if (p > 0) {
                    name = new String(frame, 2, p, StandardCharsets.US_ASCII);
                    shadowOf(device()).setName(name);
                }
                byte[] nameBytes = name.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(nameBytes, 0, r, 1, Math.min(nameBytes.length, 7));
                break;
            case 0x0E:
                if (p > 2) {
                    system1 |= 0x01;
                } else {
                    mode = p;
                }
                r[1] = (byte) mode;
                break;
            case 0x0F:
                if (p < 1 || p > 3) {
                    system1 |= 0x01;
                } else if (!calibrated) {
                    system1 |= 0x10;
                } else if (p == 3) {
                    valveState = 3;
                    target = -1;
                } else {
                    target = -1;
                    valveState = p;
                }
                break;
            case 0x10:
                if (p > 4) {
                    system1 |= 0x01;
                } else if (!calibrated) {
                    system1 |= 0x10;
                } else {
                    drive(settingTarget(p));
                }
                break;
            case 0x11:
            case 0x12:
                if (fn == 0x12 && p > 2) {
                    system1 |= 0x01;
                } else if (fn == 0x12) {
                    manualPresets[p] = Math.max(1, Math.min(99, frame[2] & 0xff));
                }
                for (int i = 0; i < 3; i++) {
                    r[1 + i] = (byte) manualPresets[i];
                }
                break;
            case 0x14:
            case 0x15:
            case 0x16:
            case 0x17:
                byte[][] slots = fn < 0x16 ? matrix : geo;
                r[1] = frame[1];
                if (p > 3) {
                    system1 |= 0x01;
                    break;
                }
                if (fn == 0x15 || fn == 0x17) {
                    System.arraycopy(frame, 2, slots[p], 0, slots[p].length);
                }
                System.arraycopy(slots[p], 0, r, 2, slots[p].length);
                break;
            default:
                system2 |= 0x20;
                return nack(r, frame);
        }
        return XFBluetoothUtil.encodePacket(r, 19);
    }

    private static byte[] nack(byte[] r, byte[] frame) {
        r[0] = XFVarexDevice.NACK_FUNC_RESP;
        r[1] = frame[0];
        return XFBluetoothUtil.encodePacket(r, 19);
    }

    private void status(byte[] r) {
        boolean moving = valveState == 1 || valveState == 2;
        r[1] = (byte) system1;
        r[2] = (byte) system2;
        r[3] = (byte) (valveState | (!moving && position <= 0 ? 0x04 : 0) | (!moving && position >= maxTravel ? 0x08 : 0)
                | (calibrated ? 0x10 : 0) | (mode << 5));
        putBigEndian(r, 4, moving ? 300 : 0);
        putBigEndian(r, 6, position);
        putBigEndian(r, 8, maxTravel);
        putBigEndian(r, 10, rpm);
        r[12] = (byte) throttle;
        r[13] = (byte) speed;
        r[14] = (byte) ((calibrationEnd != 0 ? 0x01 : 0) | (gpsConnected ? 0x04 : 0) | (obd2Connected ? 0x08 : 0));
        r[15] = (byte) (matrixStatus | (geoStatus << 4));
        if (valveState == 3) {
            valveState = 0;
        }
    }

    /** Brings the box up to now: the valve travels, a calibration ends, the active mode picks the valve's target. */
    private void advance() {
        long now = SystemClock.uptimeMillis();
        int elapsed = (int) Math.min(now - lastTime, Integer.MAX_VALUE);
        lastTime = now;
        if (valveState == 1 || valveState == 2) {
            int goal = target >= 0 ? target : (valveState == 1 ? 0 : maxTravel);
            int step = Math.min(elapsed, Math.abs(goal - position));
            position += valveState == 2 ? step : -step;
            if (position == goal) {
                valveState = 0;
                target = -1;
            }
        }
        if (calibrationEnd != 0 && now >= calibrationEnd) {
            calibrationEnd = 0;
            calibrated = true;
        }
        matrixStatus = 5;
        geoStatus = 5;
        int setting = mode == 1 ? matrixSetting() : mode == 2 ? geoSetting() : -1;
        if (mode == 2 && setting == 5) {
            setting = matrixSetting();
        }
        if (setting >= 0 && setting <= 4 && calibrated) {
            drive(settingTarget(setting));
        }
    }

    /** First enabled preset whose bands hold the inputs: its inside setting; none: the first one's outside setting. */
    private int matrixSetting() {
        int first = -1;
        for (int i = 0; i < 4; i++) {
            byte[] m = matrix[i];
            if ((m[0] & 1) == 0) {
                continue;
            }
            if (first < 0) {
                first = i;
            }
            if (within(rpm, (m[1] & 0xff) * 50, (m[2] & 0xff) * 50) && within(throttle, m[3] & 0xff, m[4] & 0xff)
                    && within(speed, m[5] & 0xff, m[6] & 0xff)) {
                matrixStatus = i;
                return (m[0] >> 2) & 7;
            }
        }
        if (first < 0) {
            return -1;
        }
        matrixStatus = 4;
        return (matrix[first][0] >> 5) & 7;
    }

    /** First enabled, visible region holding the GPS position: its inside setting; none: the outside setting of the last one left. */
    private int geoSetting() {
        int first = -1;
        for (int i = 0; i < 4; i++) {
            byte[] g = geo[i];
            if ((g[0] & 1) == 0 || (g[1] & 1) == 0) {
                continue;
            }
            if (first < 0) {
                first = i;
            }
            float[] distance = new float[1];
            Location.distanceBetween(latitude, longitude, getLittleEndian(g, 4, 4) / 600000.0, getLittleEndian(g, 8, 4) / 600000.0, distance);
            if (distance[0] <= getLittleEndian(g, 2, 2) * 10) {
                geoStatus = i;
                lastRegion = i;
                return (g[0] >> 2) & 7;
            }
        }
        if (first < 0) {
            return -1;
        }
        geoStatus = 4;
        int left = lastRegion >= 0 && (geo[lastRegion][0] & 1) != 0 && (geo[lastRegion][1] & 1) != 0 ? lastRegion : first;
        return (geo[left][0] >> 5) & 7;
    }

    private static boolean within(int value, int min, int max) {
        return value >= min && value <= max;
    }

    /** 0 closed, 1-3 a manual preset's percentage, 4 open. */
    private int settingTarget(int setting) {
        return setting == 0 ? 0 : setting == 4 ? maxTravel : manualPresets[setting - 1] * maxTravel / 100;
    }

    private void drive(int goal) {
        if (goal == position) {
            valveState = 0;
            target = -1;
        } else {
            target = goal;
            valveState = goal > position ? 2 : 1;
        }
    }

    /** The STM32 OTA port: 00, length, command, ..., CRC-8/SMBUS frames, and the raw image while streaming. */
    private byte[] ota(byte[] value) {
        if (otaState == OTA_STREAMING) {
            for (byte b : value) {
                otaRunningCrc = crc16(otaRunningCrc, b);
            }
            otaReceived += value.length;
            if (otaReceived < otaLength) {
                return null;
            }
            boolean good = otaReceived == otaLength && otaRunningCrc == otaCrc;
            otaState = good ? OTA_RECEIVED : OTA_IDLE;
            return otaFrame(0x8D, good ? 1 : 0);
        }
        if (value.length < 4 || (value[1] & 0xff) != value.length || crc8(value, value.length - 1) != (value[value.length - 1] & 0xff)) {
            return null;
        }
        int command = value[2];
        if (command == 0x03 && otaState == OTA_IDLE && value.length == 12) {
            otaLength = getLittleEndian(value, 4, 4);
            otaCrc = getLittleEndian(value, 8, 2) & 0xffff;
            otaReceived = 0;
            otaRunningCrc = 0xffff;
            otaState = OTA_STREAMING;
            return otaFrame(0x83, -1);
        } else if (command == 0x05 && otaState == OTA_RECEIVED) {
            otaState = OTA_FINISHED;
            return otaFrame(0x85, 1);
        } else if (command == 0x02) {
            // The nRF52 resets into its bootloader (DfuBootloader) and leaves this link.
            otaState = OTA_IDLE;
            link = null;
            bootloader.enter();
            return otaFrame(0x82, -1);
        } else if (command == 0x0C && otaState == OTA_FINISHED) {
            // The box reboots into the new image: silent and refusing connections for rebootMs.
            otaState = OTA_IDLE;
            stm32Version = stm32AfterUpdate != null ? stm32AfterUpdate.clone() : new int[]{stm32Version[0], stm32Version[1], stm32Version[2] + 1};
            rebootEnd = SystemClock.uptimeMillis() + rebootMs;
            link = null;
            return otaFrame(0x8C, 1);
        }
        return null;
    }

    private static byte[] otaFrame(int reply, int result) {
        byte[] frame = new byte[result < 0 ? 4 : 5];
        frame[1] = (byte) frame.length;
        frame[2] = (byte) reply;
        if (result >= 0) {
            frame[3] = (byte) result;
        }
        frame[frame.length - 1] = (byte) crc8(frame, frame.length - 1);
        return frame;
    }

    /** CRC-8/SMBUS: polynomial 0x07, init 0, no reflection. */
    static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xff;
            }
        }
        return crc;
    }

    /** One byte of CRC-16/CCITT-FALSE: polynomial 0x1021, init 0xFFFF, no reflection. */
    static int crc16(int crc, byte b) {
        crc ^= (b & 0xff) << 8;
        for (int k = 0; k < 8; k++) {
            crc = ((crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1) & 0xffff;
        }
        return crc;
    }

    private static void putBigEndian(byte[] r, int at, int value) {
        r[at] = (byte) (value >> 8);
        r[at + 1] = (byte) value;
    }

    private static void putLittleEndian(byte[] r, int at, long value, int size) {
        for (int i = 0; i < size; i++) {
            r[at + i] = (byte) (value >> (8 * i));
        }
    }



    /** Signed for 4 bytes, unsigned for 2. */
    private static int getLittleEndian(byte[] r, int at, int size) {
        int value = 0;
        for (int i = size - 1; i >= 0; i--) {
            value = (value << 8) | (r[at + i] & 0xff);
        }
        return value;
    }
}
