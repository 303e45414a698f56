/*
 * Sends raw data bytes to a device and returns the int from the chosen call. On the cloud bearer,
 * the bytes go as a list of 0 to 255 integers through the shared DataModelApi; over Bluetooth,
 * they go through LeDataCommands.sendData. When a cloud acknowledgement arrives, it posts message
 * 212 to the app handler carrying the sent bytes and the request id.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;
import android.os.Message;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.DataModelApi;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponse;
import com.calterex.internal.mesh.client.api.model.DataReceivedResponseCallback;
import com.calterex.internal.mesh.client.api.model.DataSendRequest;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.LeDataCommands;

import java.util.ArrayList;
import java.util.List;

public class DataCommands {

    /**
     * Takes the value of LeDataCommands.deviceId once, when this class is initialized; being an
     * int, it is a copy, so later changes to that field are not seen here. Inside sendData, the
     * parameter of the same name hides this field.
     */
    static public int deviceId = LeDataCommands.deviceId;
    static private final DataModelApi dataApi = new DataModelApi();

    static public int sendData(int deviceId, final byte[] data, boolean ack) {
        switch (MeshService.getInstance().getBearer()) {
        case CLOUD:
            MeshService.getInstance().prepareCloudRequest();
            DataSendRequest request = new DataSendRequest();
            List<Integer> dataOctets = new ArrayList<Integer>();
            for (int i = 0; i < data.length; ++i) {
                // Masking undoes Java's signed bytes; for example, (byte)0xC8, which is -56, is
                // stored as 200. A null data array throws NullPointerException at data.length, and
                // an empty array sends an empty list.
                dataOctets.add(data[i] & 0xFF);
            }
            request.setDataOctets(dataOctets);

            try {
                return dataApi.sendData(MeshService.getInstance().getTenantId(), String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                        String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1, ack, request,
                                        new RequestSentCallback() {
                                            public void onRequestSent(int status, int requestId, ErrorResponse error) {}
                                        }, new DataReceivedResponseCallback() {
                                            public void onAckReceived(DataReceivedResponse response, int status, int requestId, ErrorResponse error) {
                                                if (response != null) {
                                                    Message msg = MeshService.getInstance().getAppHandler().obtainMessage(212);
                                                    Bundle b = new Bundle();
                                                    b.putInt("DEVICEID", deviceId);
                                                    b.putInt("MESHREQUESTID", requestId);
                                                    // DATA is the array the caller sent, not content
                                                    // from the reply. A null response posts nothing.
                                                    b.putByteArray("DATA", data);
                                                    msg.setData(b);
                                                    msg.sendToTarget();
                                                }
                                            }
                                        });
            } catch (ApiException e) {
                throw new MeshApiException(e.getMessage());
            }
        case BLUETOOTH:
            return LeDataCommands.sendData(deviceId, data, ack);
        default:
            throw new java.lang.IllegalStateException("No bearer selected.");
        }
    }
}
