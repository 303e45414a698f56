/*
 * A daemon thread started by start polls the lamp's dataReceived list every 5 ms, using handled as
 * the index of the next unread frame, and onFrame dispatches each frame by kind. Settings frames
 * are applied only when their length and checksum match. Replies go to APP as eight-byte blocks,
 * except a saved central output, which goes back through sendStream.
 */
package com.calterex.internal.mesh_le;

/*
 * STAND-IN for outside devices: the firmware of the boxes and sensors behind the stand-in bridge
 * (radar box, human sensor, illumination sensor, central "GLL" box). It reads the data frames the app
 * sends one stand-in lamp, keeps the device's settings from them, and answers a request with the
 * frame the device sends back: as a data block, or for the central box's saved output as a data
 * stream (which the app sees as DATA_RECEIVE_STREAM then DATA_RECEIVE_STREAM_END).
 */
public final class StandInBoxes implements Runnable {
    /** The app's own mesh address (McpCodec's default), where the devices send their answers. */
    static final int APP = 0x8000;

    public enum Kind { RADAR, HUMAN_SENSOR, ILLUMINATION, CENTRAL }

    private final StandInBridge.Lamp lamp;
    private final Kind kind;
    private int handled;
    private volatile boolean running = true;

    // Radar box settings.
    public volatile int threshold = 200, onPercent = 80, offPercent = 10, durationSeconds = 300;
    public volatile int sensorTypeA = 1, sensorTypeB = 0, outputType = 1;
    // Human sensor settings.
    public volatile int brightSensitivity = 1, bodySensitivity = 2, offBrightness = 20, onBrightness = 90;
    // Illumination sensor: lux measured and lux wanted.
    public volatile int presentLux = 420, desiredLux = 300;
    // Central box: limits, sensors, clock (seconds of the day) and per output (0 main, 1 AVX):
    // percent, power, on/off timer hour|enable<<7 and minute, relay R1 (deg C) and R2.
    public volatile int maxWatt = 1200, avxMaxWatt = 800, minPercent = 40, maxPercent = 110, statusFlags = 1, unit = 0;
    public volatile int temperature = 25, humidity = 60, avxTemperature = 27, avxHumidity = 55;
    public volatile int clock = 10 * 3600;
    public final int[] percent = {70, 60};
    public final boolean[] power = {true, false};
    public final int[] onHour = {8, 9}, onMinute = {30, 15}, offHour = {20, 21}, offMinute = {0, 45};
    public final int[] relayR1 = {50, 55}, relayR2 = {100, 110};

    private StandInBoxes(StandInBridge.Lamp lamp, Kind kind) {
        this.lamp = lamp;
        this.kind = kind;
    }

    /** Runs the firmware of this kind on the lamp with this device id. */
    public static StandInBoxes start(StandInBridge bridge, int deviceId, Kind kind) {
        StandInBoxes box = new StandInBoxes(bridge.lamp(deviceId), kind);
        Thread t = new Thread(box, "stand-in " + kind);
        t.setDaemon(true);
        t.start();
        return box;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void run() {
        while (running) {
            while (handled < lamp.dataReceived.size()) {
                onFrame(toInts(lamp.dataReceived.get(handled++)));
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static int[] toInts(byte[] b) {
        int[] v = new int[b.length];
        for (int i = 0; i < b.length; i++) {
            v[i] = b[i] & 0xFF;
        }
        return v;
    }

    private static int sum(int[] v, int from, int to) {
        int s = 0;
        for (int i = from; i <= to; i++) {
            s += v[i];
        }
        return s;
    }

    private void onFrame(int[] f) {
        switch (kind) {
            case RADAR:
                if (f[0] == 0x12) {
                    send(0x13, threshold, onPercent | sensorTypeA << 7, offPercent | outputType << 7,
                            durationSeconds >> 8, durationSeconds & 0xFF, sensorTypeB);
                } else if (f[0] == 0x0D && f.length == 8 && (sum(f, 1, 6) & 0x0F) == (f[7] & 0x0F)) {
                    threshold = f[1];
                    onPercent = f[3] & 0x7F;
                    sensorTypeA = f[3] >> 7;
                    offPercent = f[4] & 0x7F;
                    outputType = f[4] >> 7;
                    durationSeconds = f[5] << 8 | f[6];
                    sensorTypeB = f[7] >> 4;
                }
                break;
            case HUMAN_SENSOR:
                if (f[0] == 0x22) {
                    send(0x23, durationSeconds >> 8, durationSeconds & 0xFF, brightSensitivity, bodySensitivity,
                            offBrightness, onBrightness);
                } else if (f[0] == 0x21 && f.length == 8 && (sum(f, 1, 6) & 0xFF) == f[7]) {
                    durationSeconds = f[1] << 8 | f[2];
                    brightSensitivity = f[3];
                    bodySensitivity = f[4];
                    offBrightness = f[5];
                    onBrightness = f[6];
                }
                break;
            case ILLUMINATION:
                if (f[0] == 0x26) {
                    send(0x27, presentLux >> 8, presentLux & 0xFF, desiredLux >> 8, desiredLux & 0xFF, 0, 0);
                } else if (f[0] == 0x29) {
                    send(0x28, presentLux >> 8, presentLux & 0xFF, 0, 0, 0, 0);
                } else if (f[0] == 0x25 && f.length == 8 && (sum(f, 1, 6) & 0xFF) == f[7]) {
                    desiredLux = f[3] << 8 | f[4];
                }
                break;
            case CENTRAL:
                onCentralFrame(f);
                break;
            default:
                break;
        }
    }

    // Frames of 8 bytes: the command, six values, and the low byte of their sum.
    private void send(int command, int... values) {
        byte[] b = new byte[8];
        b[0] = (byte) command;
        for (int i = 0; i < 6; i++) {
            b[1 + i] = (byte) values[i];
        }
        b[7] = (byte) sum(toInts(b), 1, 6);
        lamp.sendBlock(APP, b);
    }

    // Central box frames: high nibble of byte 0 the type, low nibble the sum of bytes 1..7.
    private byte[] central(int type, int... values) {
        byte[] b = new byte[8];
        for (int i = 0; i < 7; i++) {
            b[1 + i] = (byte) values[i];
        }
        b[0] = (byte) (type << 4 | (sum(toInts(b), 1, 7) & 0x0F));
        return b;
    }

    private byte[] output(int o) {
        return central(5, percent[o] | (power[o] ? 0x80 : 0), onHour[o], onMinute[o], offHour[o], offMinute[o],
                relayR1[o], (relayR2[o] & 0x7F) | o << 7);
    }

    private void onCentralFrame(int[] f) {
        if (f[0] == 0x10 && f[1] == 0) {
            lamp.sendBlock(APP, central(7, maxWatt >> 8, maxWatt & 0xFF, avxMaxWatt >> 8, avxMaxWatt & 0xFF,
                    minPercent, maxPercent, statusFlags << 4 | unit));
        } else if (f[0] == 0x10) {
            lamp.sendBlock(APP, central(6, clock / 3600, clock / 60 % 60, clock % 60, temperature, humidity,
                    avxTemperature, avxHumidity));
            lamp.sendBlock(APP, output(0));
            lamp.sendBlock(APP, output(1));
        } else if (f[0] == 0x14) {
            lamp.sendBlock(APP, output(f[1] & 1));
        } else if (f[0] == 0x0F && f.length == 9 && (sum(f, 1, 7) & 0x0F) == (f[8] & 0x0F)) {
            int o = f[8] >> 4;
            if (o == 0x0F) {
                clock = f[2] * 3600 + f[3] * 60 + f[4];
                return;
            }
            percent[o] = f[1] & 0x7F;
            power[o] = (f[1] & 0x80) != 0;
            onHour[o] = f[2];
            onMinute[o] = f[3];
            offHour[o] = f[4];
            offMinute[o] = f[5];
            relayR1[o] = f[6];
            relayR2[o] = f[7];
            // The saved output's new state goes back as a data stream.
            sendStream(output(o));
        }
    }

    // The saved output's state goes back as a stream the box starts itself.
    private void sendStream(byte[] data) {
        lamp.sendStream(APP, data);
    }
}
