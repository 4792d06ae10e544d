/*
 * Exception for failed SNMP operations. Its message is assembled once, in the constructor, by
 * buildMessage from the caller's text, an optional cause and an optional agent response; the
 * response is kept for getSnmpResponse.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.exceptions.ExceptionNoValue;

public class SnmpOperationException extends Exception
{
	public static int errorCount;

	public SnmpOperationException(String msg, Throwable cause)
	{
		// No response is given here, so m_response stays null.
		super(buildMessage(msg, null, cause), cause);
	}

	public SnmpOperationException(String msg, SnmpResponse resp, Throwable cause)
	{
		super(buildMessage(msg, resp, cause), cause);
		m_response = resp;
	}

	public SnmpOperationException(String msg, SnmpResponse resp)
	{
		super(buildMessage(msg, resp, null));
		m_response = resp;
	}

	public SnmpResponse getSnmpResponse()
	{
		return m_response;
	}

	private static String buildMessage(String msg, SnmpResponse resp,
			Throwable cause)
	{
		String causeMessage = "";
		if (cause != null)
		{
			causeMessage = messages[9] + cause.getClass().getName()
					+ messages[0] + cause.getMessage();
		}

		String respMessage = "";
		if (resp != null)
		{
			String errStatus = messages[3];
			int errIndex = resp.getErrorIndex();
			// This stays the name when the response carries no varbind list.
			String vbName = messages[10];
			VarBindList vbl = resp.getVarBindList();
			if (vbl != null)
			{
				VarBind vb = null;
				try
				{
					// The error index counts from 1, so index 2 reads the second binding at
					// position 1. An index of 0 becomes -1, and an invalid-index exception just
					// leaves vb null.
					vb = vbl.varbindAt(errIndex - 1);
				}
				catch (ExceptionInvalidIndex iie)
				{
				}
				if (vb == null)
				{
					vbName = messages[7];
				}
				else
				{
					vbName = vb.getName();
					try
					{
						vbName = vbName + ""
								+ vb.getOidName().getStringValue() + "";
					}
					catch (ExceptionNoValue env)
					{
						// If the binding's OID name has no value, messages[2] is appended in its
						// place so the message can still be built.
						vbName = vbName + messages[2];
					}
				}
			}
			respMessage = messages[4] + resp.getErrorStatus() + messages[8]
					+ errIndex + messages[5] + vbName;
		}

		// The cause and response parts stay empty when those inputs were null.
		return messages[1] + msg + messages[6] + causeMessage + respMessage;
	}

	private SnmpResponse m_response;

	private static final String messages[];

	static
	{
		String[] arr = {"", "", "", "", "", "", "", "", "", "", ""};
		for(int i = 0; i < arr.length; i++)
		{
			arr[i] = decodeString(toCharArrayXor(arr[i]));
		}
		messages = arr;
	}

	private static char[] toCharArrayXor(String text) {
		char[] rs = text.toCharArray();
		if (rs.length == 1) {
			rs[0] ^= 65;
		}
		return rs;
	}

	private static String decodeString(char[] text)
	{
		char[] in = text;
		final char pad[] = {79, 75, 45, 58, 65};
		for (int i = 0, n = (in = text).length; n > i; i++) {
			in[i] = (char) (in[i] ^ pad[i % pad.length]);
		}
		return new String(in).intern();
	}
}
