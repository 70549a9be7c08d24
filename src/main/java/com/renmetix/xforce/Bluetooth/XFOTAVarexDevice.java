/*
 * Describes a BLE device through ABBLEDevice overrides: normal connection aggression,
 * notifications listed for the RX port, the TX port UUID exposed, and a requested MTU of 255.
 */
package com.renmetix.xforce.Bluetooth;

import com.ralsafen.abble.BLE.ABBLEDevice;

import java.util.UUID;

public class XFOTAVarexDevice extends ABBLEDevice {
    public final static UUID SERIAL_TX_PORT_UUID    = UUID.fromString("afe83002-ba9c-47b8-a242-302fb224af84");
    public final static UUID SERIAL_RX_PORT_UUID    = UUID.fromString("afe83003-ba9c-47b8-a242-302fb224af84");

    public UUID getSerialTxPortUuid() {
        return SERIAL_TX_PORT_UUID;
    }
    
    @Override
    public UUID[] getNotificationsOnConnect() {
        return new UUID[]{SERIAL_RX_PORT_UUID};
    }

    @Override
    public int getConnectionAggression() {
        return CONNECTION_NORMAL;
    }

    @Override
    public int getRequestMTU() {
        return 255;
    }

}
