/*
 * Builds one SnmpRequest from a varbind list and a peer's address, community, time-out and retry
 * count, passes it to the single ThreadSnmpService instance, then packs what the request holds
 * afterwards into an SnmpResponse; the public methods differ only in the community and the request
 * type they pass.
 */
package com.valtarex.protocols.snmp;

/**
 * Sends SNMPv1 get, get-next and set requests to a peer through
 * ThreadSnmpService and waits for the answer.
 */
public class SnmpHelper
{
	private SnmpHelper()
	{
	}

	public static SnmpResponse get(VarBindList vbl, SnmpPeer peer)
	{
		return request(vbl, peer, peer.getCommunity(), 160);
	}

	public static SnmpResponse getNext(VarBindList vbl, SnmpPeer peer)
	{
		return request(vbl, peer, peer.getCommunity(), 161);
	}

	/**
	 * Sends a set request with the peer's write community.
	 */
	public static SnmpResponse set(VarBindList vbl, SnmpPeer peer)
	{
		return request(vbl, peer, peer.getWriteCommunity(), 163);
	}

	/**
	 * Returns the agent's varbinds and error status, or a null list with the
	 * error status set by the service (time-out, no resource).
	 */
	private static SnmpResponse request(VarBindList vbl, SnmpPeer peer, String community, int requestType)
	{
		SnmpRequest request = new SnmpRequest(vbl, peer.getAddress(), community, requestType, peer.getTimeout(),
				peer.getRetryCount());
		// The results are read from the request as soon as this call returns.
		ThreadSnmpService.getInstance().request(request);

		VarBindList results = null;
		if (request.isResponseAvailable())
			results = request.getVarBindList();
		return new SnmpResponse(results, request.getErrorStatus(), request.getErrorIndex());
	}
}
