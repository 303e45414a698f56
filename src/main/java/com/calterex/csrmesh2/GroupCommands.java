/*
 * Reads, counts and sets model group ids over the bearer that MeshService reports. CLOUD goes
 * through the shared GroupModelApi, BLUETOOTH goes through ModelCommands, and any other bearer
 * throws IllegalStateException. Cloud branches call prepareCloudRequest, build a request object,
 * pass the ids as strings with the application code, and return the API's int. Each ack callback
 * posts one Message: 204 with the first model group id entry, 203 with the first count entry, or
 * 228 when the response is null, with EXPECTEDMESSAGE naming the number that would have been sent.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.GroupModelApi;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.GroupGetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.GroupGetNumberOfModelGroupidsRequest;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupid;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponse;
import com.calterex.internal.mesh.client.api.model.GroupModelGroupidResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupids;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponse;
import com.calterex.internal.mesh.client.api.model.GroupNumberOfModelGroupidsResponseCallback;
import com.calterex.internal.mesh.client.api.model.GroupSetModelGroupidRequest;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.ModelCommands;

public class GroupCommands {

    /**
     * A single client is shared by all three methods and created at class initialization.
     */
    static private final GroupModelApi groupApi = new GroupModelApi();

    /**
     * Asks for the group id held at groupIndex for model on the device addressed by seqHash, which
     * fills the device-id slot of the cloud call. The cloud reply is posted as message 204, the
     * same number setModelGroupid uses, so the app handles both in one case.
     */
    static public int getModelGroupid(int seqHash, int model, int groupIndex) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            GroupGetModelGroupidRequest request = new GroupGetModelGroupidRequest();
            request.setModel(model);
            request.setGroupIndex(groupIndex);

            try {
                // The try either returns or throws, so this case never falls through to BLUETOOTH
                // even without a break.
                return groupApi.getModelGroupid(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                                String.valueOf(seqHash), MeshService.getInstance().getApplicationCode(), 1, request,
                                                new RequestSentCallback() {
                                                    public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                                },
                                                new GroupModelGroupidResponseCallback() {
                                                    // Runs once per acknowledgement, and exactly one
                                                    // message is sent at the end whichever branch is
                                                    // taken.
                                                    public void onAckReceived(GroupModelGroupidResponse response, int status, int requestId, ErrorResponse error) {
                                                        Message msg;
                                                        if (response != null) {
                                                            msg = MeshService.getInstance().getAppHandler().obtainMessage(204);
                                                            Bundle b = new Bundle();
                                                            b.putInt("DEVICEID", response.getModelGroupid().get(0).getDeviceId());
                                                            b.putInt("MESHREQUESTID", requestId);
                                                            // Masking keeps the low eight bits before the byte
                                                            // cast, so model 0x1FF is stored as (byte)0xFF,
                                                            // which reads back from the Bundle as -1. A receiver
                                                            // that wants 0 to 255 must mask again.
                                                            b.putByte("MODELNO", (byte)(response.getModelGroupid().get(0).getModel() & 0xFF));
                                                            b.putByte("GROUPINDEX", (byte)(response.getModelGroupid().get(0).getGroupIndex() & 0xFF));
                                                            // GROUPID stays a full int, unlike MODELNO and
                                                            // GROUPINDEX.
                                                            b.putInt("GROUPID", response.getModelGroupid().get(0).getGroupId());
                                                            msg.setData(b);
                                                        } else {
                                                            // A null response still yields a message: 228
                                                            // carrying only the request id and EXPECTEDMESSAGE
                                                            // 204, so the app can match the failure to this
                                                            // request. No DEVICEID is included.
                                                            Bundle b = new Bundle();
                                                            b.putInt("MESHREQUESTID", requestId);
                                                            b.putInt("EXPECTEDMESSAGE", 204);
                                                            msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                                            msg.setData(b);
                                                        }
                                                        msg.sendToTarget();
                                                    }
                                                });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return ModelCommands.setModelGroup(seqHash, model, groupIndex);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Asks for the number of group ids for model on the device addressed by seqHash. The cloud
     * reply is posted as message 203, or as 228 with EXPECTEDMESSAGE 203 when the response is
     * null. Over Bluetooth, returns ModelCommands.getModelStatus.
     */
    static public int getNumberOfModelGroupids(int seqHash, int model) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            GroupGetNumberOfModelGroupidsRequest request = new GroupGetNumberOfModelGroupidsRequest();
            request.setModel(model);

            try {
                return groupApi.getNumberOfModelGroupids(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                                         String.valueOf(seqHash), MeshService.getInstance().getApplicationCode(), 1, request,
                                                         new RequestSentCallback() {
                                                             public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                                         },
                                                         new GroupNumberOfModelGroupidsResponseCallback() {
                                                             public void onAckReceived(GroupNumberOfModelGroupidsResponse response, int status, int requestId, ErrorResponse error) {
                                                                 Message msg;
                                                                 if (response != null) {
                                                                     msg = MeshService.getInstance().getAppHandler().obtainMessage(203);
                                                                     Bundle b = new Bundle();
                                                                     b.putInt("DEVICEID", response.getNumberOfModelGroupids().get(0).getDeviceId());
                                                                     b.putInt("MESHREQUESTID", requestId);
                                                                     b.putByte("MODELNO", (byte)(response.getNumberOfModelGroupids().get(0).getModel() & 0xFF));
                                                                     // NUMGROUPIDS keeps only the low eight bits, so a
                                                                     // count of 256 would arrive as 0.
                                                                     b.putByte("NUMGROUPIDS", (byte)(response.getNumberOfModelGroupids().get(0).getNumGroups() & 0xFF));
                                                                     msg.setData(b);
                                                                 } else {
                                                                     Bundle b = new Bundle();
                                                                     b.putInt("MESHREQUESTID", requestId);
                                                                     b.putInt("EXPECTEDMESSAGE", 203);
                                                                     msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                                                     msg.setData(b);
                                                                 }
                                                                 msg.sendToTarget();
                                                             }
                                                         });
            } catch (ApiException e) {
                // Only this method logs before rethrowing. The log line does not include the
                // exception message, which travels on in the MeshApiException.
                Log.e("W/GroupModelApi", "REST API failure!");
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return ModelCommands.getModelStatus(seqHash, model);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }

    /**
     * Sets groupId for model at groupIndex and instance on the device addressed by seqHash. All
     * four values go into the cloud request, or in the same order to
     * ModelCommands.bindModelToGroup over Bluetooth. Reply handling matches getModelGroupid, so
     * message 204 carries the group id the reply reports, which the app can compare with groupId.
     */
    static public int setModelGroupid(int seqHash, int model, int groupIndex, int instance, int groupId) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            GroupSetModelGroupidRequest request = new GroupSetModelGroupidRequest();
            request.setModel(model);
            request.setGroupIndex(groupIndex);
            request.setInstance(instance);
            request.setGroupId(groupId);

            try {
                return groupApi.setModelGroupid(String.valueOf(MeshService.getInstance().getTenantId()), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                                String.valueOf(seqHash), MeshService.getInstance().getApplicationCode(), 1, request,
                                                new RequestSentCallback() {
                                                    public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                                },
                                                new GroupModelGroupidResponseCallback() {
                                                    public void onAckReceived(GroupModelGroupidResponse response, int status, int requestId, ErrorResponse error) {
                                                        Message msg;
                                                        if (response != null) {
                                                            msg = MeshService.getInstance().getAppHandler().obtainMessage(204);
                                                            Bundle b = new Bundle();
                                                            b.putInt("DEVICEID", response.getModelGroupid().get(0).getDeviceId());
                                                            b.putInt("MESHREQUESTID", requestId);
                                                            b.putByte("MODELNO", (byte)(response.getModelGroupid().get(0).getModel() & 0xFF));
                                                            b.putByte("GROUPINDEX", (byte)(response.getModelGroupid().get(0).getGroupIndex() & 0xFF));
                                                            b.putInt("GROUPID", response.getModelGroupid().get(0).getGroupId());
                                                            msg.setData(b);
                                                        } else {
                                                            Bundle b = new Bundle();
                                                            b.putInt("MESHREQUESTID", requestId);
                                                            b.putInt("EXPECTEDMESSAGE", 204);
                                                            msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                                            msg.setData(b);
                                                        }
                                                        msg.sendToTarget();
                                                    }
                                                });
            } catch (ApiException e) {
                // Only the message text of the ApiException is kept. MeshApiException must be
                // unchecked, since no signature here declares it.
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return ModelCommands.bindModelToGroup(seqHash, model, groupIndex, instance, groupId);
        default:
            // A null bearer fails at the switch with NullPointerException rather than reaching
            // this line.
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }
}
