/*
 * Stand-in for the Varex's nRF52 Secure DFU bootloader, the box's Bluetooth chip while it waits for a
 * new BTLE image (Varex.bootloader; the box enters it on the OTA port's 02, or a run puts it there with
 * enter()). It advertises service FE59 at the box's address plus one and takes the DFU library's
 * connection there: the control point (8EC90001, write and notify) answers select, create, packet
 * receipt notification, CRC-32 checksum and execute, and the packet characteristic (8EC90002, write
 * without response) takes the init packet and the image. It checks the init packet (an application
 * for hardware 52, hashed with SHA-256), each object's size and CRC, and at the end the image's size
 * and SHA-256; then it resets, and the box restarts with the init packet's fw_version as BTLE version.
 */
package varex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.CRC32;

public class DfuBootloader extends BluetoothGattCallback {
    static final UUID SERVICE_UUID = UUID.fromString("0000fe59-0000-1000-8000-00805f9b34fb");
    static final UUID CONTROL_POINT_UUID = UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50");
    static final UUID PACKET_UUID = UUID.fromString("8ec90002-f315-4f60-9fb8-838830daea50");
    private static final int COMMAND = 1, DATA = 2, MAX_COMMAND = 256, MAX_DATA = 4096;
    private static final int SUCCESS = 1, NOT_SUPPORTED = 2, INVALID_PARAM = 3, INSUFFICIENT_RESOURCES = 4,
            INVALID_OBJECT = 5, UNSUPPORTED_TYPE = 7, NOT_PERMITTED = 8, FAILED = 10;

    public final String address;
    private final Varex varex;
    private volatile boolean active;
    private final Set<BluetoothAdapter.LeScanCallback> answeredScans = new HashSet<>();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic controlPoint;
    private boolean notifying;

    /** The object being written (COMMAND or DATA), and what has come in. */
    private int type, prn, packets, commandSize, executed, objectEnd;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream(), image = new ByteArrayOutputStream();
    /** The executed init command's fields, null until one is valid. */
    private Map<Integer, Object> init;

    DfuBootloader(Varex varex) {
        this.varex = varex;
        long mac = Long.parseLong(varex.address.replace(":", ""), 16) + 1;
        address = String.format("%012X", mac & 0xFFFFFFFFFFFFL).replaceAll("(..)(?!$)", "$1:");
    }

    /** The box resets into its bootloader: silent at its own address, advertising FE59 at this one. */
    public synchronized void enter() {
        active = true;
        type = 0;
        init = null;
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName("DfuTarg");
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    public boolean isActive() {
        return active;
    }

    /** Flags, complete list of 16-bit UUIDs (FE59), complete local name. */
    void advertise() {
        byte[] record = {2, 0x01, 0x06, 3, 0x03, 0x59, (byte) 0xFE, 8, 0x09, 'D', 'f', 'u', 'T', 'a', 'r', 'g'};
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            if (answeredScans.add(callback)) {
                callback.onLeScan(device, -50, record);
            }
        }
    }

    private void onConnect(BluetoothGatt g) {
        if (!active) {
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic point = new BluetoothGattCharacteristic(CONTROL_POINT_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
        point.addDescriptor(new BluetoothGattDescriptor(VarexGatt.CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(point);
        service.addCharacteristic(new BluetoothGattCharacteristic(PACKET_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(point);
        synchronized (this) {
            gatt = g;
            app = shadow.getGattCallback();
            controlPoint = point;
            notifying = false;
        }
        shadow.setGattCallback(this);
        Varex.radio(() -> shadow.notifyConnection(address));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        // Queued before the app hears of the write: the library sends its next packet from that callback.
        byte[] value = characteristic.getValue().clone();
        Varex.radio(() -> receive(g, characteristic.getUuid(), value));
        app.onCharacteristicWrite(g, characteristic, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        byte[] value = descriptor.getValue();
        notifying = value != null && value.length > 0 && (value[0] & 1) != 0;
        // The answer comes a connection event later, as over the air: the library waits for it after the write returns.
        later(30, () -> app.onDescriptorWrite(g, descriptor, status));
    }

    /** Runs the task on the radio after ms of real time. */
    private static void later(long ms, Runnable task) {
        Varex.radio(() -> {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            task.run();
        });
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, Math.min(mtu, VarexGatt.MAX_MTU), status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    private synchronized void receive(BluetoothGatt from, UUID uuid, byte[] value) {
        if (from != gatt || !active) {
            return;
        }
        if (uuid.equals(PACKET_UUID)) {
            if (type == COMMAND || (type == DATA && init != null)) {
                (type == COMMAND ? command : image).writeBytes(value);
                if (prn > 0 && ++packets % prn == 0) {
                    reply(0x03, SUCCESS, checksum());
                }
            }
            return;
        }
        int op = value[0] & 0xff;
        int param = value.length > 1 ? value[1] & 0xff : -1;
        if (op == 0x02 && value.length == 3) {
            prn = param | (value[2] & 0xff) << 8;
            packets = 0;
            reply(op, SUCCESS);
        } else if (op == 0x06 && (param == COMMAND || param == DATA)) {
            type = param;
            reply(op, SUCCESS, ints(param == COMMAND ? MAX_COMMAND : MAX_DATA, checksum()));
        } else if (op == 0x01 && (param == COMMAND || param == DATA) && value.length == 6) {
            reply(op, create(param, (int) littleEndian(value, 2)));
        } else if (op == 0x03) {
            reply(op, SUCCESS, checksum());
        } else if (op == 0x04) {
            execute();
        } else {
            reply(op, op == 0x06 || op == 0x01 ? UNSUPPORTED_TYPE : NOT_SUPPORTED);
        }
    }

    private int create(int objectType, int size) {
        if (objectType == COMMAND) {
            if (size > MAX_COMMAND) {
                return INSUFFICIENT_RESOURCES;
            }
            command.reset();
            commandSize = size;
            init = null;
        } else if (init == null) {
            return NOT_PERMITTED;
        } else if (size <= 0 || size > MAX_DATA) {
            return INVALID_PARAM;
        } else {
            // A new data object replaces whatever came in after the last executed one.
            byte[] kept = Arrays.copyOf(image.toByteArray(), executed);
            image.reset();
            image.writeBytes(kept);
            objectEnd = executed + size;
        }
        type = objectType;
        packets = 0;
        return SUCCESS;
    }

    private void execute() {
        if (type == COMMAND) {
            init = command.size() == commandSize ? validInit(command.toByteArray()) : null;
            executed = 0;
            image.reset();
            reply(0x04, init != null ? SUCCESS : INVALID_OBJECT);
            return;
        }
        if (type != DATA || init == null) {
            reply(0x04, NOT_PERMITTED);
            return;
        }
        if (image.size() != objectEnd) {
            reply(0x04, INVALID_OBJECT);
            return;
        }
        executed = objectEnd;
        long appSize = (Long) init.get(7);
        if (executed < appSize) {
            reply(0x04, SUCCESS);
        } else if (executed == appSize && Arrays.equals(sha256(image.toByteArray()), (byte[]) fields((byte[]) init.get(8)).get(2))) {
            reply(0x04, SUCCESS);
            // The chip activates the new image and resets a moment later: the link drops and the box starts again.
            long v = (Long) init.get(1);
            String version = v / 10000 + "." + v / 100 % 100 + "." + v % 100;
            later(500, () -> reset(version));
        } else {
            reply(0x04, FAILED);
        }
    }

    private void reset(String version) {
        BluetoothGatt link;
        synchronized (this) {
            active = false;
            link = gatt;
            gatt = null;
        }
        if (link != null && !shadowOf(link).isClosed()) {
            shadowOf(link).notifyDisconnection(address);
        }
        varex.restart(version);
    }

    /** The init command if it is an application's for hardware 52 with a SHA-256 hash, else null. */
    private static Map<Integer, Object> validInit(byte[] packet) {
        try {
            Map<Integer, Object> command = fields((byte[]) fields(packet).get(1));
            Map<Integer, Object> init = fields((byte[]) command.get(2));
            Map<Integer, Object> hash = fields((byte[]) init.get(8));
            boolean valid = Long.valueOf(1).equals(command.get(1)) && Long.valueOf(52).equals(init.get(2))
                    && Long.valueOf(0).equals(init.getOrDefault(4, 0L)) && init.get(7) instanceof Long && init.get(1) instanceof Long
                    && Long.valueOf(3).equals(hash.get(1)) && hash.get(2) instanceof byte[];
            return valid ? init : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A protobuf message's fields: varints as Long, length-delimited ones as byte[]. */
    private static Map<Integer, Object> fields(byte[] message) {
        Map<Integer, Object> fields = new HashMap<>();
        int[] at = {0};
        while (at[0] < message.length) {
            long key = varint(message, at);
            if ((key & 7) == 0) {
                fields.put((int) (key >> 3), varint(message, at));
            } else if ((key & 7) == 2) {
                int length = (int) varint(message, at);
                fields.put((int) (key >> 3), Arrays.copyOfRange(message, at[0], at[0] += length));
            } else {
                throw new IllegalArgumentException("wire type " + (key & 7));
            }
        }
        return fields;
    }

    private static long varint(byte[] message, int[] at) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            int b = message[at[0]++];
            value |= (long) (b & 0x7f) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    /** Offset and CRC-32 of the current object type's data so far (the whole image's for data). */
    private int[] checksum() {
        byte[] data = (type == COMMAND ? command : image).toByteArray();
        CRC32 crc = new CRC32();
        crc.update(data);
        return new int[]{data.length, (int) crc.getValue()};
    }

    private static int[] ints(int first, int[] rest) {
        return new int[]{first, rest[0], rest[1]};
    }

    /** 60, op code, result, then each value as uint32 LE; sent if the app has enabled notifications. */
    private void reply(int op, int result, int... values) {
        byte[] response = new byte[3 + 4 * values.length];
        response[0] = 0x60;
        response[1] = (byte) op;
        response[2] = (byte) result;
        for (int i = 0; i < values.length; i++) {
            for (int k = 0; k < 4; k++) {
                response[3 + 4 * i + k] = (byte) (values[i] >> (8 * k));
            }
        }
        if (notifying && gatt != null && !shadowOf(gatt).isClosed()) {
            controlPoint.setValue(response);
            app.onCharacteristicChanged(gatt, controlPoint, response);
        }
    }

    private static long littleEndian(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
