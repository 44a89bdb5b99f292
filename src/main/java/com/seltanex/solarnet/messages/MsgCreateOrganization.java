package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.SolarNetControlMessage;
import com.seltanex.protocols.solarnetcontrol.SolarNetControlPacketHandler;

/**
 * Creates an organization, or with an id changes it; the server echoes the result.
 */
public class MsgCreateOrganization extends SolarNetControlMessage
{
	/**
	 * Type number of this control message; it identifies the message kind to the handler side.
	 */
	public static final int ID = 2;

	public String id;
	public String name;
	public String comment;
	public boolean enabled;
	public boolean enterprise;

	@Override
	public void invoke(SolarNetControlPacketHandler handler)
	{
		// Only dispatches; the handler creates or changes the organization and sends the echo.
		handler.createOrganization(this);
	}
}
