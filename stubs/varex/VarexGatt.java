/*
 * Stand-in for the Varex's side of one Bluetooth LE connection, on Robolectric's ShadowBluetoothGatt.
 * It offers the box's GATT services: cafe0001 (cafe0002 write, cafe0003 notify), Device Information
 * with the Firmware Revision string, and the OTA service (afe83002 write, afe83003 notify). It sits
 * between the gatt and the app's callback, so that the box sees the app's writes, CCCD writes and
 * MTU request. It sends the box's replies as notifications once the app has enabled them.
 */
package varex;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.renmetix.xforce.Bluetooth.XFOTAVarexDevice;
import com.renmetix.xforce.Bluetooth.XFVarexDevice;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Installs itself as the shadow gatt's callback in place of the app's, and forwards every event to
 * the app's callback. Writes reach the app first, then go to the box on the radio thread with a
 * copy of the value taken before the app's callback runs. A CCCD write with its low bit set turns
 * on notifications for that port, and any other CCCD write turns them off. The MTU passed on to
 * the app is capped at 247.
 */
class VarexGatt extends BluetoothGattCallback {
    static final UUID OTA_SERVICE_UUID = UUID.fromString("afe83001-ba9c-47b8-a242-302fb224af84");
    static final UUID CCCD_UUID = UUID.fromString(XFVarexDevice.SERIAL_DESCRIPTOR_UUID);
    static final int MAX_MTU = 247;

    private final Varex varex;
    private final BluetoothGatt gatt;
    private final BluetoothGattCallback app;
    private final Map<UUID, BluetoothGattCharacteristic> notifyPorts = new HashMap<>();
    private final Set<UUID> notifying = ConcurrentHashMap.newKeySet();

    VarexGatt(Varex varex, BluetoothGatt gatt) {
        this.varex = varex;
        this.gatt = gatt;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        serialService(shadow, XFVarexDevice.PRIMARY_UUID, XFVarexDevice.SERIAL_TX_PORT_UUID, XFVarexDevice.SERIAL_RX_PORT_UUID);
        serialService(shadow, OTA_SERVICE_UUID, XFOTAVarexDevice.SERIAL_TX_PORT_UUID, XFOTAVarexDevice.SERIAL_RX_PORT_UUID);
        BluetoothGattService info = new BluetoothGattService(UUID.fromString(XFVarexDevice.DEVICE_INFO_SERVICE_STRING), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic firmware = new BluetoothGattCharacteristic(XFVarexDevice.DEVICE_FIRMWARE_VERSION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        firmware.setValue("V" + varex.btleVersion);
        info.addCharacteristic(firmware);
        shadow.addDiscoverableService(info);
        app = shadow.getGattCallback();
        shadow.setGattCallback(this);
    }

    private void serialService(ShadowBluetoothGatt shadow, UUID uuid, UUID tx, UUID rx) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(tx, BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic port = new BluetoothGattCharacteristic(rx, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        port.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(port);
        notifyPorts.put(rx, port);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(port);
    }

    /** One notification on the radio thread; dropped if the app has not enabled it or has closed the gatt. */
    void notify(UUID port, byte[] value) {
        Varex.radio(() -> {
            if (notifying.contains(port) && !shadowOf(gatt).isClosed()) {
                BluetoothGattCharacteristic characteristic = notifyPorts.get(port);
                characteristic.setValue(value);
                app.onCharacteristicChanged(gatt, characteristic, value);
            }
        });
    }

    /** The box goes away: the phone sees the link drop. */
    void drop() {
        if (!shadowOf(gatt).isClosed()) {
            shadowOf(gatt).notifyDisconnection(varex.address);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        byte[] value = characteristic.getValue().clone();
        app.onCharacteristicWrite(g, characteristic, status);
        Varex.radio(() -> varex.onWrite(this, characteristic.getUuid(), value));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
        byte[] value = descriptor.getValue();
        if (descriptor.getUuid().equals(CCCD_UUID) && value != null && value.length > 0 && (value[0] & 1) != 0) {
            notifying.add(descriptor.getCharacteristic().getUuid());
        } else if (descriptor.getUuid().equals(CCCD_UUID)) {
            notifying.remove(descriptor.getCharacteristic().getUuid());
        }
        app.onDescriptorWrite(g, descriptor, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        app.onMtuChanged(g, Math.min(mtu, MAX_MTU), status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
        app.onCharacteristicRead(g, characteristic, value, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        app.onCharacteristicRead(g, characteristic, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }
}
