/*
 * Sends device configuration requests (discovery, info and parameter reads, parameter writes,
 * reset and identifier assignment) over the bearer that MeshService reports. When the bearer is
 * CLOUD, the requests go through the shared ConfigModelApi; when it is BLUETOOTH, they go through
 * DeviceCommands; any other bearer raises IllegalStateException. Each cloud branch first calls
 * prepareCloudRequest, then passes the tenant, site, mesh and device ids as strings along with the
 * application code. Where an ack callback does work, it unpacks the first entry of the response
 * into a Bundle and posts it to the app handler as a numbered Message. discoverDevice and
 * setDeviceIdentifier also call DeviceCommands after the switch on either bearer.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.ConfigModelApi;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponse;
import com.calterex.internal.mesh.client.api.model.ConfigDeviceIdentifierResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigGetInfoRequest;
import com.calterex.internal.mesh.client.api.model.ConfigInfo;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponse;
import com.calterex.internal.mesh.client.api.model.ConfigInfoResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigParameters;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponse;
import com.calterex.internal.mesh.client.api.model.ConfigParametersResponseCallback;
import com.calterex.internal.mesh.client.api.model.ConfigSetDeviceIdentifierRequest;
import com.calterex.internal.mesh.client.api.model.ConfigSetParametersRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.ByteUtils;
import com.calterex.internal.mesh_le.DeviceCommands;

import java.util.ArrayList;
import java.util.List;

public class ConfigCommands {

    /**
     * The order of these constants matters. getDeviceInfo converts them to
     * ConfigGetInfoRequest.InfoEnum and DeviceCommands.CharacteristicType by ordinal, and converts
     * the reply's type back by ordinal. Reordering or inserting a constant here therefore changes
     * which item is requested unless those enums change in the same way.
     */
    public enum DeviceInfoType {
        UUID_LOW, UUID_HIGH, MODEL_LOW, MODEL_HIGH, VID_PID_VERSION, APPEARANCE, LAST_ETAG
    }

    /**
     * One API client is shared by every method in this class across all calls; it is created when
     * the class is first initialized.
     */
    private static final ConfigModelApi configApi = new ConfigModelApi();

    /**
     * Narrows each Integer to a byte with a plain cast, keeping only its low eight bits, so 200
     * becomes -56 and 256 becomes 0. Order is preserved, an empty list yields an empty array, and
     * a null element throws NullPointerException when it is unboxed.
     */
    private static byte[] toByteArray(List<Integer> values) {
        byte[] byteArray = new byte[values.size()];

        int index = 0;
        for (int element : values) {
            byteArray[index++] = (byte)element;
        }

        return byteArray;
    }

    /**
     * On the cloud bearer, sends a discovery request. When it is acknowledged, posts message 202
     * carrying the device id, a long built from the returned device hash, and the request id; a
     * null response posts nothing. Nothing is returned to the caller.
     */
    static public void discoverDevice(int deviceId) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            try {
                configApi.discoverDevice(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()), String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1, new RequestSentCallback() {
                        public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                    }, new ConfigDeviceIdentifierResponseCallback() {
                        public void onAckReceived(ConfigDeviceIdentifierResponse response, int status, int requestId, ErrorResponse error) {
                            if (response != null) {
                                Message msg = MeshService.getInstance().getAppHandler().obtainMessage(202);
                                Bundle b = new Bundle();
                                // Only the first device identifier in the response is read; any
                                // further entries are ignored.
                                b.putInt("DEVICEID", response.getDeviceIdentifier().get(0).getDeviceId());
                                // Reads bytes 0 to 7 of the narrowed hash list into a long, so the
                                // list is expected to hold at least eight values.
                                b.putLong("UUIDHASH64", ByteUtils.readLong(toByteArray(response.getDeviceIdentifier().get(0).getDeviceHash()), 0, 8, true));
                                b.putInt("MESHREQUESTID", requestId);
                                msg.setData(b);
                                msg.sendToTarget();
                            }
                        }
                    });
            } catch (ApiException e) {
                // Only the message of the ApiException is carried over. No method here declares
                // MeshApiException, so it must be unchecked and callers are not forced to catch
                // it.
                throw new MeshApiException(e.getMessage());
            }
            break;
        case BLUETOOTH:
            break;
        default:
            // Thrown before any request goes out, so the DeviceCommands call below is skipped as
            // well. A null bearer fails at the switch with NullPointerException instead.
            throw new java.lang.IllegalStateException("No bearer selected.");
        }

        // Sent over Bluetooth whatever the bearer.
        DeviceCommands.getDeviceInfo(deviceId);
    }

    /**
     * Returns whatever int configApi.getInfo or DeviceCommands.requestCharacteristic returns. On
     * the cloud bearer, the item is also reported through message 209, and the keys in its bundle
     * depend on which type came back.
     */
    static public int getDeviceInfo(int deviceId, final DeviceInfoType info) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            ConfigGetInfoRequest request = new ConfigGetInfoRequest();
            // Picks the InfoEnum constant at the same position as info; for example, APPEARANCE
            // (ordinal 5) selects InfoEnum.values()[5]. If InfoEnum had fewer constants, this
            // would throw ArrayIndexOutOfBoundsException.
            request.setInfo(ConfigGetInfoRequest.InfoEnum.values()[info.ordinal()]);

            try {
                // The try either returns or throws, so the CLOUD case never falls through into the
                // BLUETOOTH case even though it has no break.
                return configApi.getInfo(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                         String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1, request,
                                         new RequestSentCallback() {
                                             public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                         }, new ConfigInfoResponseCallback() {
                                             // Runs when an ack arrives. A null response posts
                                             // nothing, so the app sees no message 209 for that
                                             // request.
                                             public void onAckReceived(ConfigInfoResponse response, int status, int requestId, ErrorResponse error) {
                                                 if (response != null) {
                                                     Message msg = MeshService.getInstance().getAppHandler().obtainMessage(209);
                                                     Bundle b = new Bundle();
                                                     // DEVICEID, DEVICEINFO and the information bytes all
                                                     // come from the first ConfigInfo in the reply.
                                                     // DEVICEINFO is the ordinal of the type that came
                                                     // back, taken from the reply rather than from the
                                                     // info argument.
                                                     b.putInt("DEVICEID", response.getInfo().get(0).getDeviceId());
                                                     b.putInt("MESHREQUESTID", requestId);
                                                     b.putInt("DEVICEINFO", response.getInfo().get(0).getInfo().ordinal());
                                                     // This local shadows the info parameter of
                                                     // getDeviceInfo, so from here on info refers to the
                                                     // reply, not the request.
                                                     ConfigInfo info = response.getInfo().get(0);
                                                     byte[] information = toByteArray(info.getInformation());
                                                     // Maps the reply's type back to DeviceInfoType by
                                                     // ordinal to decide how to decode it: bytes 0 to 7
                                                     // for UUID_LOW through MODEL_HIGH and for LAST_ETAG,
                                                     // bytes 0 to 2 for APPEARANCE, and a split into
                                                     // three fields for VID_PID_VERSION.
                                                     switch (DeviceInfoType.values()[info.getInfo().ordinal()]) {
                                                     case UUID_LOW:
                                                     case UUID_HIGH:
                                                     case MODEL_LOW:
                                                     case MODEL_HIGH:
                                                     case LAST_ETAG:
                                                         b.putLong("DEVICEINFORMATION", ByteUtils.readLong(information, 0, 8, true));
                                                         break;
                                                     case APPEARANCE:
                                                         b.putLong("DEVICEINFORMATION", ByteUtils.readLong(information, 0, 3, true));
                                                         break;
                                                     case VID_PID_VERSION:
                                                         int vid;
                                                         int pid;
                                                         // version is a new four-byte array filled from bytes
                                                         // 4 to 7, so the bundle does not share storage with
                                                         // information.
                                                         byte[] version = new byte[4];
                                                         // VID comes from bytes 0–1, PID from bytes 2–3 and
                                                         // the version from bytes 4–7, so information needs
                                                         // at least 8 bytes.
                                                         vid = ByteUtils.readInt(information, 0, 2, true);
                                                         pid = ByteUtils.readInt(information, 2, 2, true);
                                                         System.arraycopy(information, 4, version, 0, 4);
                                                         // This case stores VIDINFORMATION, PIDINFORMATION
                                                         // and VERSIONINFORMATION instead of
                                                         // DEVICEINFORMATION, so code reading message 209
                                                         // must check DEVICEINFO before choosing which keys
                                                         // to read.
                                                         b.putInt("VIDINFORMATION", vid);
                                                         b.putInt("PIDINFORMATION", pid);
                                                         b.putByteArray("VERSIONINFORMATION", version);
                                                         break;
                                                     // All seven DeviceInfoType constants are listed
                                                     // above, so this branch is reached only if a
                                                     // constant is added; it would post the message
                                                     // without any information key.
                                                     default:
                                                         break;
                                                     }
                                                     msg.setData(b);
                                                     msg.sendToTarget();
                                                 }
                                             }
                                         });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            // Over Bluetooth, picks the CharacteristicType at the same ordinal as info, so that
            // enum must list its constants in DeviceInfoType order.
            return DeviceCommands.requestCharacteristic(deviceId, DeviceCommands.CharacteristicType.values()[info.ordinal()]);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }

    /**
     * On the cloud bearer, the reply is posted as message 227 with the interval, duration, duty
     * cycle, power and TTL of its first entry. setParameters posts the same message number, so the
     * app handler cannot tell from the number alone which call produced it. Over Bluetooth,
     * returns DeviceCommands.getDeviceStatus.
     */
    static public int getParameters(int deviceId) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            try {
                return configApi.getParameters(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                               String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1, new RequestSentCallback() {
                                                   public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                               }, new ConfigParametersResponseCallback() {
                                                   public void onAckReceived(ConfigParametersResponse response, int status, int requestId, ErrorResponse error) {
                                                       if (response != null) {
                                                           Message msg = MeshService.getInstance().getAppHandler().obtainMessage(227);
                                                           Bundle b = new Bundle();
                                                           ConfigParameters params = response.getParameters().get(0);
                                                           b.putInt("DEVICEID", response.getParameters().get(0).getDeviceId());
                                                           b.putInt("TXINTERVAL", params.getTxInterval());
                                                           b.putInt("TXDURATION", params.getTxDuration());
                                                           b.putInt("RXDUTYCYCLE", params.getRxDutyCycle());
                                                           b.putInt("TXPOWER", params.getTxPower());
                                                           b.putInt("TTL", params.getTtl());
                                                           b.putInt("MESHREQUESTID", requestId);
                                                           msg.setData(b);
                                                           msg.sendToTarget();
                                                       }
                                                   }
                                               });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return DeviceCommands.getDeviceStatus(deviceId);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }

    /**
     * The cloud reset passes only a sent callback and no ack callback, so no message reaches the
     * app handler; over Bluetooth it hands off to DeviceCommands.resetDevice. Nothing is returned
     * on either path.
     */
    static public void resetDevice(int deviceId) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            try {
                configApi.resetDevice(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                      String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), new RequestSentCallback() {
                                          public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                      });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
            break;
        case BLUETOOTH:
            DeviceCommands.resetDevice(deviceId);
            break;
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }

    /**
     * The cloud request sends seqHash in the device-id position and newDeviceId in the body, with
     * uuid as eight byte values, and its ack callback does nothing. DeviceCommands.registerDevice
     * then runs with the same three arguments on either bearer, so a cloud call reaches it after
     * configApi returns.
     */
    static public void setDeviceIdentifier(int seqHash, long uuid, int newDeviceId) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            try {
                ConfigSetDeviceIdentifierRequest request = new ConfigSetDeviceIdentifierRequest();
                request.setDeviceId(newDeviceId);
                List<Integer> deviceHash = new ArrayList<Integer>();
                int index = 0;
                long mask = 0xFF;
                // Split the 64-bit hash into bytes, least significant first.
                for (int i = 0; i < 8; ++i, index += 8) {
                    // The right shift sign-extends when index is 56, so the final & 0xFF is needed
                    // to keep each value in 0 to 255. For example, uuid 0x0102030405060708 gives
                    // [8, 7, 6, 5, 4, 3, 2, 1], and uuid -1 gives eight values of 255.
                    deviceHash.add((int)(((uuid & (mask << index)) >> index) & 0xFF));
                }
                request.setDeviceHash(deviceHash);
                configApi.setDeviceIdentifier(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                              String.valueOf(seqHash), MeshService.getInstance().getApplicationCode(), 1, request,
                                              new RequestSentCallback() {
                                                  public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                              },
                                              new ConfigDeviceIdentifierResponseCallback() {
                                                  // The acknowledgement is ignored, so unlike
                                                  // discoverDevice, this call posts no message.
                                                  public void onAckReceived(ConfigDeviceIdentifierResponse response, int status, int requestId, ErrorResponse error) {}
                                              });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
            break;
        case BLUETOOTH:
            break;
        default:
            // Throwing here also skips registerDevice below.
            throw new java.lang.IllegalStateException("No bearer selected.");
        }

        DeviceCommands.registerDevice(seqHash, uuid, newDeviceId);
    }

    /**
     * On the cloud bearer, txDurationCount goes into the request's tx duration and ttl into its
     * time-to-live. The values posted as message 227 are taken from the reply's first entry, not
     * from the arguments. Over Bluetooth, the same six arguments go to
     * DeviceCommands.setAdvertisingParams.
     */
    static public int setParameters(int deviceId, int txInterval, int txDurationCount, int rxDutyCycle, int txPower, int ttl) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            try {
                ConfigSetParametersRequest request = new ConfigSetParametersRequest();
                request.setTxInterval(txInterval);
                request.setTxDuration(txDurationCount);
                request.setRxDutyCycle(rxDutyCycle);
                request.setTxPower(txPower);
                request.setTimeToLive(ttl);
                return configApi.setParameters(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                               String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1, request, new RequestSentCallback() {
                                                   public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                               }, new ConfigParametersResponseCallback() {
                                                   public void onAckReceived(ConfigParametersResponse response, int status, int requestId, ErrorResponse error) {
                                                       if (response != null) {
                                                           Message msg = MeshService.getInstance().getAppHandler().obtainMessage(227);
                                                           Bundle b = new Bundle();
                                                           ConfigParameters params = response.getParameters().get(0);
                                                           b.putInt("DEVICEID", params.getDeviceId());
                                                           b.putInt("TXINTERVAL", params.getTxInterval());
                                                           b.putInt("TXDURATION", params.getTxDuration());
                                                           b.putInt("RXDUTYCYCLE", params.getRxDutyCycle());
                                                           b.putInt("TXPOWER", params.getTxPower());
                                                           b.putInt("TTL", params.getTtl());
                                                           b.putInt("MESHREQUESTID", requestId);
                                                           msg.setData(b);
                                                           msg.sendToTarget();
                                                       }
                                                   }
                                               });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return DeviceCommands.setAdvertisingParams(deviceId, txInterval, txDurationCount, rxDutyCycle, txPower, ttl);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }
}
