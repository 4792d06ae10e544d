/*
 * Models the clear-certificates request, command id 2, which must carry no fields. isValid accepts
 * only a message with zero fields. isReplyValid accepts a non-null reply whose command id is 130
 * and whose own isValid passes, logging through Trace on each rejection. The messages table is
 * built by two private helpers of the same form as the handler's, but with different keys.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;

import java.util.Vector;

public class Adsap2ClearCertificatesRequest
	extends Adsap2Message
{
	final static private String[] messages = { xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")) };

	/// Constructors

	protected Adsap2ClearCertificatesRequest()
	{
		// Id 2 is the value handleRequest routes to handleClearCertificatesRequest.
		super(2, null);
	}

	protected Adsap2ClearCertificatesRequest(Vector fields)
	{
		// A request built from a field vector is still checked: isValid rejects it if any fields
		// are present.
		super(2, fields);
	}

	@Override
	public boolean isValid()
	{
		// Any count above zero is invalid, so even one field yields false.
		if(this.getNumberOfFields() > 0) {
			Trace.logError(messages[7] , messages[6]);
			return(false);
		}
		return(true);
	}

	@Override
	public boolean isReplyValid(Adsap2Message reply)
	{
		// This info entry is logged on every call, before any check.
		Trace.logInfo(messages[5] , messages[4]);
		if(reply == null) {
			Trace.logError(messages[1] , messages[0]);
			return(false);
		}
		// 130 is the only accepted reply id. Any other id is logged with the id appended and
		// rejected without calling the reply's isValid.
		if(reply.getCommandId() != 130) {
			Trace.logError(messages[3] , messages[2] + reply.getCommandId() + "");
			return(false);
		}
		// The final verdict comes from the reply's own field validation.
		return(reply.isValid());
	}

	// ************************************************************************
	// Static Constructors
	// ************************************************************************

	static public Adsap2ClearCertificatesRequest createClearCertificatesRequest()
	{ return(new Adsap2ClearCertificatesRequest()); }

	// ************************************************************************
	// Private
	// ************************************************************************

	// Decodes the XOR-encoded message strings.
	private static char[] xorStringToChars(String msg)
	{
		char[] buffer;
		char ch1 = '\n';

		buffer = msg.toCharArray();

		// Uses the same one-character rule as the handler's helper, but with a different key
		// character.
		if(buffer.length == 1) {
			buffer[0] = (char) (buffer[0] ^ ch1);
		}

		return(buffer);
	}

	private static String xorCharsToString(char[] buffer)
	{
		String ret;
		char[] output;
		int i;
		int len;

		// Uses a different five-entry key from the handler's, still indexed by i%5.
		int[] odd1 = { 'l', '[', 'D', '\007', '\n', };

		for(i=0, len=buffer.length; i<len; i++) {
			buffer[i] = (char) (buffer[i] ^ (char) (odd1[i%5]));
		}

		output = buffer;
		ret = new String(output).intern();
		return(ret);
	}
}
