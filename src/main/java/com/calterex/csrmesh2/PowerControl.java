/*
 * Gets, sets and toggles the power state of one mesh device over the bearer chosen in MeshService.
 * On CLOUD each method calls prepareCloudRequest, then submits through a cloud PowerModelApi with
 * the tenant, site, mesh and device ids as strings plus the application code. An acknowledgement
 * with a non-null response posts message 208 with the first reported device id and power state,
 * and a null response posts nothing. On BLUETOOTH the mesh_le PowerModelApi is called instead.
 * Each method returns the mesh request id and throws IllegalStateException for any other bearer.
 */
package com.calterex.csrmesh2;

import android.os.Bundle;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.PowerModelApi;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.PowerSetStateRequest;
import com.calterex.internal.mesh.client.api.model.PowerState;
import com.calterex.internal.mesh.client.api.model.PowerStateResponse;
import com.calterex.internal.mesh.client.api.model.PowerStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;

import java.util.List;

/**
* Power control to get and set the state of the light
*/
final public class PowerControl
{
	/**
	 * Shared by setPowerState and togglePowerState; getPowerState creates its own instance
	 * instead.
	 */
	private static final PowerModelApi powerModelApi = new PowerModelApi();

	/**
	* Send  command to get the power state
	*/
	public static int getPowerState(int deviceId)
	{
		// Each bearer case assigns this or throws, so the starting 0 is never returned.
		int meshRequestId = 0;
		
        switch (MeshService.getInstance().getBearer())
        {
        case CLOUD:
        	// Runs before the tenant, site and mesh ids are read for the request below.
        	MeshService.getInstance().prepareCloudRequest();
        	
            PowerModelApi apiInstance = new PowerModelApi();
            try 
            {
                meshRequestId = apiInstance.getState(String.valueOf(MeshService.getInstance().getTenantId()), 
                		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                        String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                        new RequestSentCallback () {
                        	// The send callback is empty, so a failed cloud send produces no
                        	// handler message.
                        	@Override
                        	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
                        	{
                        	}
                        },
                        new PowerStateResponseCallback() {
                            // Only a non-null response produces a message. On a null response
                            // nothing reaches the handler, so no 208 and no failure message arrive
                            // for that request.
                            @Override
                            public void onAckReceived(PowerStateResponse response, int status, int meshRequestId, ErrorResponse error)
                            {
                                /* response could be null on error */
                            	android.os.Message msg;
                            	if (response != null)
                            	{
	                            	msg = MeshService.getInstance().getAppHandler().obtainMessage(208);
	                           		Bundle bundle = new Bundle();
	                           		bundle.putInt("MESHREQUESTID", meshRequestId);
	                            	List<PowerState> stateList = response.getState();
	                            	// Only the first state entry is read; an empty list would make
	                            	// get(0) throw inside the callback.
	                            	PowerState powerState = stateList.get(0);
	                        		bundle.putInt("DEVICEID", powerState.getDeviceId());
	                        		// The power state is sent as a byte holding the enum ordinal.
	                        		// Masking with 0xff keeps the low eight bits, so ordinal 3
	                        		// arrives as 3.
	                        		bundle.putByte("POWERSTATE", (byte) (powerState.getState().ordinal() & 0xff));
	                        		msg.setData(bundle);
	                           		// The send sits inside the non-null branch, which is why a
	                           		// missing response posts nothing.
	                           		msg.sendToTarget();
	                            }
                            }
                        });
            } 
            catch (ApiException e)
            {
                // Only the ApiException's message is carried into MeshApiException.
                throw new MeshApiException(e.getMessage());
            }
        	// Stops the cloud case from falling into the Bluetooth case.
        	break;
        case BLUETOOTH:
        	// The mesh_le PowerModelApi is written with its full package name because the imported
        	// cloud PowerModelApi already holds the simple name.
        	meshRequestId = com.calterex.internal.mesh_le.PowerModelApi.queryPowerModel(deviceId);
        	break;
        default:
        	throw new IllegalStateException("No bearer selected.");
        }
        
        return meshRequestId;
	}

	/**
	* Send  command to set the power state, optionally acknowledged
	*/
	public static int setPowerState(int deviceId, PowerMode powerMode, boolean ackRequested)
	{
        // Sets an explicit power mode, passing ackRequested on both routes.
        int meshRequestId = 0;
        
        switch (MeshService.getInstance().getBearer())
        {
                case CLOUD:
                	MeshService.getInstance().prepareCloudRequest();
                	
                	/* Set up request to cloud */
                	PowerSetStateRequest powerSetStateRequest = new PowerSetStateRequest();

                	// The PowerMode ordinal indexes StateEnum.values(), so the two enums must keep
                	// the same order; ON_FROM_STANDBY, ordinal 3, selects the fourth StateEnum
                	// constant. A shorter StateEnum would make this index throw before anything is
                	// sent.
                	powerSetStateRequest.setState(PowerSetStateRequest.StateEnum.values()[powerMode.ordinal()]);

                    try 
                    {
                    	/* Send request to cloud */
                        meshRequestId = powerModelApi.setState(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                ackRequested, powerSetStateRequest, 
                                new RequestSentCallback() { 
                                	@Override
                                	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
                                	{
                                	}
                                },
                                new PowerStateResponseCallback() {
                                	// As in getPowerState, only a non-null response posts 208.
                                	@Override
                                    public void onAckReceived(PowerStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	if (response != null)
                                    	{
	                                    	msg = MeshService.getInstance().getAppHandler().obtainMessage(208);
	                                   		Bundle bundle = new Bundle();
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<PowerState> stateList = response.getState();
	                                    	PowerState powerState = stateList.get(0);
	                                		bundle.putInt("DEVICEID", powerState.getDeviceId());
	                                		// Ordinal masked to one byte, as in the other power
	                                		// callbacks.
	                                		bundle.putByte("POWERSTATE", (byte) (powerState.getState().ordinal() & 0xff));
	                                		msg.setData(bundle);
	                                   		msg.sendToTarget();
                                    	}
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        throw new MeshApiException(e.getMessage());
                    }
                	break;
                case BLUETOOTH:
                	// Bluetooth receives the PowerMode value itself and the ack flag.
                	meshRequestId = com.calterex.internal.mesh_le.PowerModelApi.setPowerState(deviceId, powerMode, ackRequested);
                	break;
                default:
                	throw new IllegalStateException("No bearer selected.");
        }

        return meshRequestId;
	}

	/**
	* Send  command to toggle power mode
	*/
	public static int togglePowerState(int deviceId, boolean acknowledged)
	{
		// Toggles the device's power with no target state given; only the device id and the
		// acknowledged flag are sent on either route.
		int meshRequestId = 0;
		
        switch (MeshService.getInstance().getBearer())
        {
        case CLOUD:
        	MeshService.getInstance().prepareCloudRequest();
        	
            try 
            {
                // toggleState takes the acknowledged flag and no request body.
                meshRequestId = powerModelApi.toggleState(String.valueOf(MeshService.getInstance().getTenantId()), 
                		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                        String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                        acknowledged, new RequestSentCallback() {
                        	@Override
                        	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
                        	{
                        	}	
                        },
                        new PowerStateResponseCallback() {
                            @Override
                            public void onAckReceived(PowerStateResponse response, int status, int meshRequestId, ErrorResponse error)
                            {
                                /* response could be null on error */
                            	android.os.Message msg;
                            	// On a null response nothing is posted, as in the other power
                            	// methods.
                            	if (response != null)
                            	{
	                            	msg = MeshService.getInstance().getAppHandler().obtainMessage(208);
	                           		Bundle bundle = new Bundle();
	                           		bundle.putInt("MESHREQUESTID", meshRequestId);
	                            	List<PowerState> stateList = response.getState();
	                            	// Only the first reported state is copied.
	                            	PowerState powerState = stateList.get(0);
	                        		bundle.putInt("DEVICEID", powerState.getDeviceId());
	                        		bundle.putByte("POWERSTATE", (byte) (powerState.getState().ordinal() & 0xff));
	                        		msg.setData(bundle);
	                           		msg.sendToTarget();
	                            }
                            }
                        });
            } 
            catch (ApiException e)
            {
                throw new MeshApiException(e.getMessage());
            }
        	break;
        case BLUETOOTH:
        	// On Bluetooth the toggle is sent through setPowerMode with just the device id and the
        	// ack flag.
        	meshRequestId = com.calterex.internal.mesh_le.PowerModelApi.setPowerMode(deviceId, acknowledged);
        	break;
        default:
        	throw new IllegalStateException("No bearer selected.");
        }
        
        return meshRequestId;
	}
}
