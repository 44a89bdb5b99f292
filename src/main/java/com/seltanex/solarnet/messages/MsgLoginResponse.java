package com.seltanex.solarnet.messages;

import com.seltanex.protocols.solarnetcontrol.MsgUserAccount;

/**
 * The server's answer to a carrier login: the account when it succeeded, the reason otherwise.
 */
public class MsgLoginResponse
{
	public boolean success;
	public String explanation;
	/**
	 * Set only on success; otherwise explanation holds the reason.
	 */
	public MsgUserAccount account;
}
