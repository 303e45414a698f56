/*
 * Keeps a static map from reply key to Definition that define and defineWithSubcode fill and that
 * lookup and deliverResponse read. When a reply arrives, deliverResponse decodes the listed fields
 * into a Bundle and posts it to the handler as a Message whose what is the definition's id.
 */
package com.calterex.internal.mesh_le;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of expected replies: for each reply opcode (or opcode and subcode) the client message
 * it becomes and the fields read from it. Keys are opcode & 0xFF, or ((opcode & 0xFF) << 8) |
 * (subcode & 0xFF), the same key MeshMessageThread.sendCommand and McpStateMachine.parseStateId use.
 */
final class AttributeDefinitions {

    enum DataType { LONG, INT, BOOLEAN }

    /**
     * Because this is a ConcurrentHashMap, definitions can be added and read from different
     * threads; defining the same key a second time replaces the first definition.
     */
    private static final ConcurrentHashMap<Integer, Definition> definitions =
            new ConcurrentHashMap<Integer, Definition>();

    private AttributeDefinitions() {
    }

    /**
     * One reply: the client message id and its fields, read little-endian from the packet.
     */
    static final class Definition {
        private final int id;
        private final ArrayList<Field> fields = new ArrayList<Field>();

        private Definition(int id) {
            this.id = id;
        }

        /**
         * Returns this so that calls chain, as in define(op, id).addField(...).addField(...);
         * fields are decoded in the order they were added.
         */
        Definition addField(DataType type, int offset, int length, String key) {
            fields.add(new Field(type, offset, length, key));
            return this;
        }

        int getId() {
            return id;
        }
    }

    private static final class Field {
        final DataType type;
        final int offset;
        final int length;
        final String key;

        Field(DataType type, int offset, int length, String key) {
            this.type = type;
            this.offset = offset;
            this.length = length;
            this.key = key;
        }
    }

    static Definition define(byte opcode, int msgId) {
        Definition d = new Definition(msgId);
        definitions.put(opcode & 0xFF, d);
        return d;
    }

    static Definition defineWithSubcode(byte opcode, byte subcode, int msgId) {
        Definition d = new Definition(msgId);
        // The opcode goes in the high byte and the subcode in the low byte, so opcode 0x73 with
        // subcode 0x02 gives key 0x7302; the 0xFF mask stops a negative byte from sign-extending.
        definitions.put(((opcode & 0xFF) << 8) | (subcode & 0xFF), d);
        return d;
    }

    static Definition lookup(int key) {
        return definitions.get(key);
    }

    /**
     * Sends the client message defined for key to h, with MESHREQUESTID, the source as DEVICEID and
     * each field read from p. Returns false when nothing is defined for key.
     */
    static boolean deliverResponse(int key, Handler h, int uniqueHandle, Packet p) {
        Definition d = definitions.get(key);
        if (d == null) {
            return false;
        }
        Bundle data = new Bundle();
        data.putInt("MESHREQUESTID", uniqueHandle);
        // The source address is always read little-endian from bytes 3-4, whatever the fields list
        // contains.
        data.putInt("DEVICEID", p.readInt(3, 2, true));
        for (Field f : d.fields) {
            switch (f.type) {
                case LONG:
                    data.putLong(f.key, p.readLong(f.offset, f.length, true));
                    break;
                case BOOLEAN:
                    // BOOLEAN reads a single byte at offset and ignores length; any non-zero value
                    // is true.
                    data.putBoolean(f.key, p.getByte(f.offset) != 0);
                    break;
                // INT falls to the default case, along with any type that is not LONG or BOOLEAN.
                default:
                    data.putInt(f.key, p.readInt(f.offset, f.length, true));
                    break;
            }
        }
        Message msg = Message.obtain(h, d.getId());
        msg.setData(data);
        msg.sendToTarget();
        return true;
    }
}
