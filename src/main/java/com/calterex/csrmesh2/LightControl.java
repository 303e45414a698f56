/*
 * Sends light-model commands to a single mesh device: a state query, a colour temperature, a
 * level, a power mode with a level envelope, and an RGB colour with a level. Every method reads
 * the bearer from the MeshService singleton. On CLOUD it calls prepareCloudRequest, fills a
 * request body where one is needed, and submits it through the shared LightModelApi with the
 * tenant, site, mesh and device ids as strings plus the application code. On BLUETOOTH it hands
 * the same values to LightingCommands. Cloud acknowledgements become messages on the app handler:
 * 207 carries the reported light state and 228 carries a failure. Each method returns the mesh
 * request id from whichever route ran.
 */
package com.calterex.csrmesh2;

import android.graphics.Color;
import android.os.Bundle;

import com.calterex.internal.mesh.client.api.ApiException;
import com.calterex.internal.mesh.client.api.LightModelApi;
import com.calterex.internal.mesh.client.api.model.ErrorResponse;
import com.calterex.internal.mesh.client.api.model.LightSetColorTempRequest;
import com.calterex.internal.mesh.client.api.model.LightSetLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetPowerLevelRequest;
import com.calterex.internal.mesh.client.api.model.LightSetRgbRequest;
import com.calterex.internal.mesh.client.api.model.LightState;
import com.calterex.internal.mesh.client.api.model.LightStateResponse;
import com.calterex.internal.mesh.client.api.model.LightStateResponseCallback;
import com.calterex.internal.mesh.client.api.model.RequestSentCallback;
import com.calterex.internal.mesh_le.LightingCommands;

import java.util.List;

/**
* Light model controls through generic mesh commands
*/
public class LightControl
{
	/**
	 * One LightModelApi, built when the class loads, is shared by every cloud call in this class;
	 * the ids and bodies are passed as arguments on each call.
	 */
	private static final LightModelApi lightModelApi = new LightModelApi();
	
	/**
	* Send light mode command to get state
	*/
	public static int getLightState(int deviceId) 
	{
		// Each bearer case either assigns this from its route or throws, so the starting 0 is
		// never what the method returns.
		int meshRequestId = 0;
		
        // The bearer is read once here and alone decides the route. CLOUD goes through
        // LightModelApi and BLUETOOTH through LightingCommands. Any other value ends in
        // IllegalStateException before a command is sent.
        switch (MeshService.getInstance().getBearer())
        {
                // The cloud route reports its outcome through the callbacks below, not through the
                // return value, which is only the request id.
                case CLOUD:
                	/* Set up request to cloud */
                	MeshService.getInstance().prepareCloudRequest();

                    // prepareCloudRequest is called before the tenant, site and mesh ids are read for
                    // the request.
                    try
                    {
                    	/* Submit request to cloud */
                        meshRequestId = lightModelApi.getState(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                new RequestSentCallback () {
                                	// The send callback is left empty, so a failed cloud send
                                	// produces no handler message from this method; only the
                                	// acknowledgement callback posts anything.
                                	@Override
                                	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
                                	{
                                	}
                                },
                                new LightStateResponseCallback() {
                                    // Each acknowledgement ends in exactly one handler message. A
                                    // response that arrived produces 207 with the device state. A
                                    // missing response produces 228 with the request id and the
                                    // number of the awaited message.
                                    @Override
                                    public void onAckReceived(LightStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	// A null response is the only case treated as failure;
                                    	// status and error are not read on either branch.
                                    	if (response != null)
                                    	{
                                    		// Taking the message from the app handler binds it to
                                    		// that handler, so sendToTarget below delivers it
                                    		// there.
                                    		msg = MeshService.getInstance().getAppHandler().obtainMessage(207);
	                                   		Bundle bundle = new Bundle();
	                                   		// The id given to this callback tags the message,
	                                   		// letting the handler of 207 tell replies to different
	                                   		// requests apart.
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<LightState> stateList = response.getState();
	                                    	// Only the first state in the list is read, so the
	                                    	// response must hold at least one entry or get(0)
	                                    	// throws inside the callback; any further entries are
	                                    	// dropped.
	                                    	LightState state = stateList.get(0);
	                                		bundle.putInt("DEVICEID", state.getDeviceId());
	                                		// The power value travels as its enum ordinal, so a
	                                		// receiver decodes it by the order of that enum's
	                                		// constants; the third constant, for example, arrives
	                                		// as 2.
	                                		bundle.putInt("POWERSTATE", state.getPower().ordinal());
	                                		bundle.putInt("LEVEL", state.getLevel());
	                                		bundle.putInt("RED", state.getRed());
	                                		bundle.putInt("GREEN", state.getGreen());
	                                		bundle.putInt("BLUE", state.getBlue());
	                                		bundle.putInt("COLORTEMP", state.getColorTemperature());
	                                		bundle.putInt("SUPPORTS", state.getSupports());
	                                		// The bundle is attached only after every field is
	                                		// put, so the handler sees the full state set at once.
	                                		msg.setData(bundle);
                                    	}
                                    	else
                                    	{
                                    		Bundle bundle = new Bundle();
                                    		bundle.putInt("MESHREQUESTID", meshRequestId);
                                    		// EXPECTEDMESSAGE records that a 207 was awaited, so
                                    		// the handler of 228 knows which kind of reply failed
                                    		// without tracking the request itself.
                                    		bundle.putInt("EXPECTEDMESSAGE", 207);
                                			msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                    		msg.setData(bundle);
                                    	}
                                   		// Both branches reach this single send, so the handler
                                   		// gets one message per acknowledgement.
                                   		msg.sendToTarget();
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        // Only the ApiException's message is carried into MeshApiException; the
                        // original exception object is not passed on.
                        throw new MeshApiException(e.getMessage());
                    }
                	// Without this break, control would fall into the BLUETOOTH case and also send
                	// the request over Bluetooth.
                	break;
                case BLUETOOTH:
                	// The Bluetooth route returns its own request id from LightingCommands, and
                	// this method posts no handler message for it.
                	meshRequestId = LightingCommands.requestStatus(deviceId);
                	break;
                default:
                	// Reached when the bearer is neither CLOUD nor BLUETOOTH; nothing has been
                	// sent at this point.
                	throw new IllegalStateException("No bearer selected.");
        }
        
        return meshRequestId;
	}
	
	/**
	 * Sends a colour temperature with the duration for the change. Neither route takes an
	 * acknowledgement flag here. The cloud acknowledgement is handled as in getLightState, posting
	 * 207 with the first reported state or 228 naming 207 as the awaited reply.
	 */
	public static int setColorTemperature(int deviceId, int colorTemperature, int tempDuration)
	{
        int meshRequestId = 0;
        
        switch (MeshService.getInstance().getBearer())
        {
                case CLOUD:
                	/* Set up request to cloud */
                	LightSetColorTempRequest lightSetColorTempRequest = new LightSetColorTempRequest();
                	
                	// prepareCloudRequest runs after the body is created but before any id is read
                	// from MeshService, which keeps the order the cloud route needs.
                	MeshService.getInstance().prepareCloudRequest();
                	
                	// Both values go into the body unchanged. No range check is made here, so
                	// whatever the caller passes reaches the cloud as is.
                	lightSetColorTempRequest.setColorTemperature(colorTemperature);
                	lightSetColorTempRequest.setTempDuration(tempDuration);
                    try 
                    {
                    	/* Submit request to cloud */
                        meshRequestId = lightModelApi.setColorTemp(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                lightSetColorTempRequest,
                                new RequestSentCallback () {
                                	// As in getLightState, a failed send raises no handler message
                                	// here.
                                	@Override
                                	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
                                	{
                                	}
                                },
                                new LightStateResponseCallback() {
                                    // A non-null response yields 207 and a null one yields 228, so
                                    // one message reaches the handler per acknowledgement.
                                    @Override
                                    public void onAckReceived(LightStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	if (response != null)
                                    	{
	                                    	msg = MeshService.getInstance().getAppHandler().obtainMessage(207);
	                                   		Bundle bundle = new Bundle();
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<LightState> stateList = response.getState();
	                                    	// Only the first state entry is used; an empty list
	                                    	// would make get(0) throw inside the callback.
	                                    	LightState state = stateList.get(0);
	                                		bundle.putInt("DEVICEID", state.getDeviceId());
	                                		bundle.putInt("POWERSTATE", state.getPower().ordinal());
	                                		bundle.putInt("LEVEL", state.getLevel());
	                                		bundle.putInt("RED", state.getRed());
	                                		bundle.putInt("GREEN", state.getGreen());
	                                		bundle.putInt("BLUE", state.getBlue());
	                                		bundle.putInt("COLORTEMP", state.getColorTemperature());
	                                		bundle.putInt("SUPPORTS", state.getSupports());
	                                		msg.setData(bundle);
                                        }
                                    	else
                                    	{
                                    		Bundle bundle = new Bundle();
                                    		bundle.putInt("MESHREQUESTID", meshRequestId);
                                    		// The 228 from this method carries no error code, even
                                    		// when the callback received one, because error is
                                    		// never read.
                                    		bundle.putInt("EXPECTEDMESSAGE", 207);
                                			msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                    		msg.setData(bundle);
                                    	}
                                    	msg.sendToTarget();
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        // Only the exception's message is kept in the MeshApiException.
                        throw new MeshApiException(e.getMessage());
                    }
                	// Stops the cloud case from falling into the Bluetooth case.
                	break;
                case BLUETOOTH:
                	// The Bluetooth command receives the same three values in the same order as
                	// the method's parameters.
                	meshRequestId = LightingCommands.sendColorTemperature(deviceId, colorTemperature, tempDuration);
                	break;
                default:
                	throw new IllegalStateException("No bearer selected.");
        }

        return meshRequestId;
	}
	
	/**
	 * Sets a light level, and ackRequested goes to both routes so the caller decides whether an
	 * acknowledgement is asked for. The cloud acknowledgement callback still posts 207 or 228 each
	 * time it is invoked.
	 */
	public static int setLightLevel(int deviceId, int level, boolean ackRequested)
	{
        int meshRequestId = 0;

        switch (MeshService.getInstance().getBearer())
        {
                case CLOUD:
                	/* Set up request to cloud */
                	LightSetLevelRequest lightSetLevelRequest = new LightSetLevelRequest();
                	
                	// Called before the level is put into the body and before the ids are read.
                	MeshService.getInstance().prepareCloudRequest();

                	// The level is the only field set on this body, and it is passed through
                	// without a range check.
                	lightSetLevelRequest.setLevel(level);
                    try 
                    {
                    	/* Submit request to cloud */
                        meshRequestId = lightModelApi.setLevel(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                ackRequested, lightSetLevelRequest, new RequestSentCallback () {
			                    	// The empty send callback means a failed cloud send posts
			                    	// nothing for this request.
			                    	@Override
			                    	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
			                    	{
			                    	}
			                    }, 
                                new LightStateResponseCallback() {
                                    // The same two-way handling as the other light methods: 207
                                    // with the state on a response, 228 without one.
                                    @Override
                                    public void onAckReceived(LightStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	if (response != null)
                                    	{
	                                    	msg = MeshService.getInstance().getAppHandler().obtainMessage(207);
	                                   		Bundle bundle = new Bundle();
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<LightState> stateList = response.getState();
	                                    	// The first entry of the state list is the only one
	                                    	// copied; the list must not be empty.
	                                    	LightState state = stateList.get(0);
	                                		bundle.putInt("DEVICEID", state.getDeviceId());
	                                		bundle.putInt("POWERSTATE", state.getPower().ordinal());
	                                		bundle.putInt("LEVEL", state.getLevel());
	                                		bundle.putInt("RED", state.getRed());
	                                		bundle.putInt("GREEN", state.getGreen());
	                                		bundle.putInt("BLUE", state.getBlue());
	                                		bundle.putInt("COLORTEMP", state.getColorTemperature());
	                                		bundle.putInt("SUPPORTS", state.getSupports());
	                                		msg.setData(bundle);
                                        }
                                    	else
                                    	{
                                    		Bundle bundle = new Bundle();
                                    		bundle.putInt("MESHREQUESTID", meshRequestId);
                                    		// The number of the awaited message is recorded so the
                                    		// handler of 228 can tell which reply is missing.
                                    		bundle.putInt("EXPECTEDMESSAGE", 207);
                                			msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                    		msg.setData(bundle);
                                    	}
                                    	msg.sendToTarget();
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        // The ApiException's message is rethrown inside MeshApiException.
                        throw new MeshApiException(e.getMessage());
                    }
                	break;
                case BLUETOOTH:
                	// Bluetooth receives the ack flag as well, so both routes honour the caller's
                	// choice.
                	meshRequestId = LightingCommands.sendLevel(deviceId, level, ackRequested);
                	break;
                default:
                	throw new IllegalStateException("No bearer selected.");
        }
                
        return meshRequestId;
	}

	/**
	 * Sends a power mode together with a target level, its duration, an off level and an off
	 * duration. On the cloud route the off level is sent as the body's sustain and the off
	 * duration as its decay. On Bluetooth all seven values go in parameter order to
	 * sendLevelEnvelope.
	 */
	public static int setPowerLevel(int deviceId, PowerMode powerMode, int level, int levelDuration, int offLevel, int offDuration, boolean ackRequested)
	{
        int meshRequestId = 0;
        
        switch (MeshService.getInstance().getBearer())
        {
                case CLOUD:
                	/* Set up request to cloud */
                	LightSetPowerLevelRequest lightSetPowerLevelRequest = new LightSetPowerLevelRequest();
                	
                	// prepareCloudRequest runs before the ids are read for the call below.
                	MeshService.getInstance().prepareCloudRequest();
                	
            		// The PowerMode ordinal indexes PowerEnum.values(), so both enums must list
            		// their constants in matching order; STANDBY, ordinal 2, selects the third
            		// PowerEnum constant. If PowerEnum held fewer constants than the ordinal
            		// reaches, this index would throw ArrayIndexOutOfBoundsException before
            		// anything is sent.
            		lightSetPowerLevelRequest.setPower(LightSetPowerLevelRequest.PowerEnum.values()[powerMode.ordinal()]);
                	lightSetPowerLevelRequest.setLevel(level);
                	lightSetPowerLevelRequest.setLevelDuration(levelDuration);
                	// The method's off values map onto fields named differently in the cloud body:
                	// offLevel becomes sustain and offDuration becomes decay.
                	lightSetPowerLevelRequest.setSustain(offLevel);
                	lightSetPowerLevelRequest.setDecay(offDuration);

                    try
                    {
                    	/* Submit request to cloud */
                        meshRequestId = lightModelApi.setPowerLevel(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                ackRequested,
                                lightSetPowerLevelRequest, 
                                new RequestSentCallback() {
			                    	// No handler message comes from this send callback.
			                    	@Override
			                    	public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
			                    	{
			                    	}
			                    },
                                new LightStateResponseCallback() {
                                    // The acknowledgement reports the resulting light state, not
                                    // the envelope that was requested.
                                    @Override
                                    public void onAckReceived(LightStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	if (response != null)
                                    	{
	                                    	msg = MeshService.getInstance().getAppHandler().obtainMessage(207);
	                                   		Bundle bundle = new Bundle();
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<LightState> stateList = response.getState();
	                                    	// Only the first returned state is read.
	                                    	LightState state = stateList.get(0);
	                                		bundle.putInt("DEVICEID", state.getDeviceId());
	                                		bundle.putInt("POWERSTATE", state.getPower().ordinal());
	                                		bundle.putInt("LEVEL", state.getLevel());
	                                		bundle.putInt("RED", state.getRed());
	                                		bundle.putInt("GREEN", state.getGreen());
	                                		bundle.putInt("BLUE", state.getBlue());
	                                		bundle.putInt("COLORTEMP", state.getColorTemperature());
	                                		bundle.putInt("SUPPORTS", state.getSupports());
	                                		msg.setData(bundle);
                                        }
                                    	else
                                    	{
                                    		Bundle bundle = new Bundle();
                                    		bundle.putInt("MESHREQUESTID", meshRequestId);
                                    		bundle.putInt("EXPECTEDMESSAGE", 207);
                                			// Message 228 here carries the request id and the
                                			// expected number 207, but no error code.
                                			msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                    		msg.setData(bundle);
                                    	}
                                   		// One send covers both branches.
                                   		msg.sendToTarget();
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        // Only the message of the ApiException survives in the rethrown exception.
                        throw new MeshApiException(e.getMessage());
                    }
                	break;
                case BLUETOOTH:
                	// Bluetooth gets the PowerMode value itself rather than an ordinal, with the
                	// other six values in parameter order.
                	meshRequestId = LightingCommands.sendLevelEnvelope(deviceId, powerMode, level, levelDuration, offLevel, offDuration, ackRequested);
                	break;
                default:
                	throw new IllegalStateException("No bearer selected.");
        }
        
        return meshRequestId;
	}

	/**
	 * Sends a colour taken from a packed Android colour int, using its alpha byte as the level and
	 * colorDuration as the transition time. Unlike the other methods, the cloud route here reports
	 * send failures through onRequestSent as well as acknowledgement failures, and both kinds of
	 * 228 may include ERRORCODE.
	 */
	public static int setLightRgb(int deviceId, int color, int colorDuration, boolean ackRequested)
	{
        int meshRequestId = 0;

        switch (MeshService.getInstance().getBearer())
        {
                case CLOUD:
                	/* Set up request to cloud */
                	LightSetRgbRequest lightSetRgbRequest = new LightSetRgbRequest();
                	
                	// Called before the ids are read for the cloud call, as on every cloud route.
                	MeshService.getInstance().prepareCloudRequest();
                	
                	// The top byte of the colour is used as the level. For 0x80FF4000 the body
                	// gets level 128, red 255, green 64 and blue 0.
                	lightSetRgbRequest.setLevel(Color.alpha(color));
                	lightSetRgbRequest.setRed(Color.red(color));
                	lightSetRgbRequest.setGreen(Color.green(color));
                	lightSetRgbRequest.setBlue(Color.blue(color));
                	lightSetRgbRequest.setColorDuration(colorDuration);
                    try 
                    {
                    	/* Submit request to cloud */
                        meshRequestId = lightModelApi.setRgb(String.valueOf(MeshService.getInstance().getTenantId()), 
                        		String.valueOf(MeshService.getInstance().getSiteId()), String.valueOf(MeshService.getInstance().getMeshId()),
                                String.valueOf(deviceId), MeshService.getInstance().getApplicationCode(), 1,
                                ackRequested, lightSetRgbRequest, new RequestSentCallback () {
		                            // Only this method reports send failures: a non-null error
		                            // posts message 228 with its status code, while a null
		                            // error, the success case, posts nothing.
		                            @Override
		                            public void onRequestSent(int status, int meshRequestId, ErrorResponse error)
		                            {
		                                /* error could be null on success */
		                            	android.os.Message msg;
		                            	if (error != null)
		                            	{
		                            		Bundle bundle = new Bundle();
		                           			bundle.putInt("MESHREQUESTID", meshRequestId);
		                           			bundle.putInt("EXPECTEDMESSAGE", 207);
		                            		// The status code comes from the ErrorResponse; the
		                            		// callback's own status argument is not used.
		                            		bundle.putInt("ERRORCODE", error.getStatusCode());

		                            		msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
		                            		msg.setData(bundle);
		                            		// The send sits inside the error branch, so a
		                            		// successful send posts nothing here.
		                            		msg.sendToTarget();
		                            	}
		                            }
                                }, new LightStateResponseCallback() {
                                    @Override
                                    public void onAckReceived(LightStateResponse response, int status, int meshRequestId, ErrorResponse error)
                                    {
                                        /* response could be null on error */
                                    	android.os.Message msg;
                                    	// A non-null response still produces 207, even when a send
                                    	// failure was already reported as 228.
                                    	if (response != null)
                                    	{
	                                    	msg = MeshService.getInstance().getAppHandler().obtainMessage(207);
	                                   		Bundle bundle = new Bundle();
	                                   		bundle.putInt("MESHREQUESTID", meshRequestId);
	                                    	List<LightState> stateList = response.getState();
	                                    	// Only the first state in the list is copied, and
	                                    	// get(0) throws on an empty list.
	                                    	LightState state = stateList.get(0);
	                                		bundle.putInt("DEVICEID", state.getDeviceId());
	                                		bundle.putInt("POWERSTATE", state.getPower().ordinal());
	                                		bundle.putInt("LEVEL", state.getLevel());
	                                		bundle.putInt("RED", state.getRed());
	                                		bundle.putInt("GREEN", state.getGreen());
	                                		bundle.putInt("BLUE", state.getBlue());
	                                		bundle.putInt("COLORTEMP", state.getColorTemperature());
	                                		bundle.putInt("SUPPORTS", state.getSupports());
	                                		msg.setData(bundle);
                                    	}
                                    	else
                                    	{
                                    		Bundle bundle = new Bundle();
                                    		bundle.putInt("MESHREQUESTID", meshRequestId);
                                    		bundle.putInt("EXPECTEDMESSAGE", 207);
                                    		// ERRORCODE is added only when the callback received
                                    		// an error, so a 228 from this path may lack it;
                                    		// Bundle.getInt then returns its default of 0 to a
                                    		// reader that asks for it.
                                    		if (error != null)
                                    		{
                                    			bundle.putInt("ERRORCODE", error.getStatusCode());
                                    		}
                                			msg = MeshService.getInstance().getAppHandler().obtainMessage(228);
                                    		msg.setData(bundle);
                                    	}
                                   		// One message is sent per acknowledgement, whichever
                                   		// branch built it.
                                   		msg.sendToTarget();
                                    }
                                });
                    } 
                    catch (ApiException e)
                    {
                        // The ApiException's message is all that is kept in the MeshApiException.
                        throw new MeshApiException(e.getMessage());
                    }
                	break;
                case BLUETOOTH:
                	// The Bluetooth call takes the channels as red, green, blue and then alpha as
                	// the level, the reverse of the cloud body, which sets the level first;
                	// 0x80FF4000 becomes 255, 64, 0, 128.
                	meshRequestId = LightingCommands.sendColorFade(deviceId, Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color), colorDuration, ackRequested);
                	break;
                default:
                	throw new IllegalStateException("No bearer selected.");
        }
                
        return meshRequestId;
	}
}
