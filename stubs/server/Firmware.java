package server;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the maker's firmware store, part of the web API stand-in (Server). Reads the catalogue
 * /server/catalogue.json and makes each image from it at start: an STM32 image of "size" bytes, and
 * for NRF52 a Nordic DFU package (zip of manifest.json, app.dat and app.bin, app.bin being "size"
 * bytes). app.dat is an unsigned init packet in Nordic's protobuf form: Packet{command{op_code INIT,
 * init{fw_version = major*10000 + minor*100 + patch, hw_version 52, sd_req [0xFFFE], type APPLICATION,
 * app_size, hash{SHA256, SHA-256 of app.bin}}}}.
 */
class Firmware {

    private final Map<String, Object> catalogue;
    private final Map<String, byte[]> images = new HashMap<>();

    @SuppressWarnings("unchecked")
    Firmware() {
        try (InputStream in = Firmware.class.getResourceAsStream("/server/catalogue.json")) {
            catalogue = new ObjectMapper().readValue(in, LinkedHashMap.class);
            for (String type : new String[]{"stm32", "nrf52"}) {
                for (Map<String, Object> fw : (List<Map<String, Object>>) catalogue.get(type)) {
                    Random bytes = new Random((Integer) fw.get("id"));
                    byte[] bin = new byte[(Integer) fw.remove("size")];
                    bytes.nextBytes(bin);
                    byte[] image = type.equals("stm32") ? bin : dfuPackage(bin, (String) fw.get("version"));
                    images.put(type + fw.get("id"), image);
                    fw.put("size_bytes", image.length);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("catalogue.json", e);
        }
    }

    /** The reply to firmware_get_update_data: every image, and the test conditions for this email. */
    @SuppressWarnings("unchecked")
    Map<String, Object> catalogue(String email) {
        List<Object> testing = new ArrayList<>();
        for (Map<String, Object> t : (List<Map<String, Object>>) catalogue.get("testing")) {
            if (email.equalsIgnoreCase((String) t.get("user_email"))) testing.add(t);
        }
        Map<String, Object> obj = new LinkedHashMap<>(catalogue);
        obj.put("testing", testing);
        return obj;
    }

    /** The image of this type and id, or null if there is none or it is deleted. */
    @SuppressWarnings("unchecked")
    byte[] image(String type, Object id) {
        if (!type.equals("stm32") && !type.equals("nrf52")) return null;
        for (Map<String, Object> fw : (List<Map<String, Object>>) catalogue.get(type)) {
            if (fw.get("id").equals(id) && !Boolean.TRUE.equals(fw.get("is_deleted"))) return images.get(type + id);
        }
        return null;
    }

    private static byte[] dfuPackage(byte[] bin, String version) throws Exception {
        String[] v = (version + ".0.0").split("\\.");
        int fwVersion = Integer.parseInt(v[0]) * 10000 + Integer.parseInt(v[1]) * 100 + Integer.parseInt(v[2]);

        ByteArrayOutputStream hash = new ByteArrayOutputStream();
        varint(hash, 1 << 3, 3);                                            // hash_type SHA256
        bytes(hash, 2, MessageDigest.getInstance("SHA-256").digest(bin));   // hash
        ByteArrayOutputStream init = new ByteArrayOutputStream();
        varint(init, 1 << 3, fwVersion);                                    // fw_version
        varint(init, 2 << 3, 52);                                           // hw_version
        ByteArrayOutputStream sdReq = new ByteArrayOutputStream();
        writeVarint(sdReq, 0xFFFE);
        bytes(init, 3, sdReq.toByteArray());                                // sd_req, packed
        varint(init, 4 << 3, 0);                                            // type APPLICATION
        varint(init, 7 << 3, bin.length);                                   // app_size
        bytes(init, 8, hash.toByteArray());                                 // hash
        ByteArrayOutputStream command = new ByteArrayOutputStream();
        varint(command, 1 << 3, 1);                                         // op_code INIT
        bytes(command, 2, init.toByteArray());                              // init
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        bytes(packet, 1, command.toByteArray());                            // command

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            entry(out, "manifest.json", "{\"manifest\":{\"application\":{\"bin_file\":\"app.bin\",\"dat_file\":\"app.dat\"}}}"
                    .getBytes(StandardCharsets.UTF_8));
            entry(out, "app.dat", packet.toByteArray());
            entry(out, "app.bin", bin);
        }
        return zip.toByteArray();
    }

    private static void entry(ZipOutputStream out, String name, byte[] data) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    /** A protobuf varint field: its key (field number << 3, wire type 0) and value. */
    private static void varint(ByteArrayOutputStream out, int key, int value) {
        writeVarint(out, key);
        writeVarint(out, value);
    }

    /** A protobuf length-delimited field (wire type 2). */
    private static void bytes(ByteArrayOutputStream out, int field, byte[] data) {
        writeVarint(out, field << 3 | 2);
        writeVarint(out, data.length);
        out.writeBytes(data);
    }

    private static void writeVarint(ByteArrayOutputStream out, int value) {
        while ((value & ~0x7F) != 0) {
            out.write(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }
}
