/*
 * Provides a default request handler that checks an incoming message and then dispatches on its
 * command id to one of four overridable handlers. Each of those handlers by default returns a
 * reply built with the code 256. handleRequest rejects a null or invalid message with
 * ExceptionRequestFailed and an unknown command id with ExceptionNotSupported, writing a log entry
 * from the static messages table before each throw. Subclasses override the protected handlers to
 * change the replies. The messages table is filled at class load by passing each literal through
 * the two private static helpers.
 */
package com.valtarex.protocols.adsap2;

import com.valtarex.lib.debug.Trace;
import com.valtarex.lib.exceptions.ExceptionNotSupported;
import com.valtarex.lib.exceptions.ExceptionRequestFailed;

import java.security.cert.X509Certificate;

public abstract class AbstractAdsap2RequestHandler
	implements InterfaceAdsap2RequestHandler
{
	/**
	 * AbstractAdsap2RequestHandler:
	 * An abstract implementation of the InterfaceAdsap2RequestHandler.
	 */
	
	final static private String[] messages = { xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")),
												xorCharsToString(xorStringToChars("")) };

	// ************************************************************************
	// Implement InterfaceAdsap2RequestHandler
	// ************************************************************************

	@Override
	public X509Certificate[] getCertificates(String clientPeerId)
	{
		// Returns null rather than an empty array, so callers of a handler that does not override
		// this must handle a null result.
		return null;
	}

	@Override
	public void serverStopped()
	{
		// Writes one informational log entry and does nothing else.
		Trace.logInfo(messages[7] , messages[6]);
	}

	@Override
	public Adsap2Message handleRequest(String clientPeerId,
										Adsap2Message requestMessage)
		throws ExceptionRequestFailed,
				ExceptionNotSupported
	{
		Adsap2StatusReply replyStatus;
		Adsap2PreauthorizeReply replyPreauth;
		Adsap2AuthorizeReply replyAuth;

		// Must come before isValid, which would otherwise be called on a null reference.
		if(requestMessage == null) {
			Trace.logError(messages[3] , messages[4]);
			throw(new ExceptionRequestFailed());
		}

		// Each message subclass decides its own field rules, and this check runs before any cast
		// below.
		if(!requestMessage.isValid()) {
			Trace.logError(messages[0] , messages[1]);
			throw(new ExceptionRequestFailed());
		}

		// Each cast relies on getCommandId matching the runtime class. For example, id 2 is set by
		// the Adsap2ClearCertificatesRequest constructors.
		switch(requestMessage.getCommandId()) {
			case 1: {
				replyStatus = this.handleSetCertificatesRequest(clientPeerId,
									(Adsap2SetCertificatesRequest) requestMessage);
				return(replyStatus);
			}
			case 2: {
				replyStatus = this.handleClearCertificatesRequest(clientPeerId,
									(Adsap2ClearCertificatesRequest) requestMessage);
				return(replyStatus);
			}
			case 3: {
				replyPreauth = this.handlePreAuthorizeRequest(clientPeerId,
									(Adsap2PreauthorizeRequest) requestMessage);
				return(replyPreauth);
			}
			case 4: {
				replyAuth = this.handleAuthorizeRequest(clientPeerId,
									(Adsap2AuthorizeRequest) requestMessage);
				return(replyAuth);
			}
			// Every other id ends here, such as 0 or the reply id 130. The id is appended to
			// messages[2] in the log text before ExceptionNotSupported is thrown.
			default: {
				Trace.logError(messages[5] , messages[2] + requestMessage.getCommandId() + "");
				throw(new ExceptionNotSupported());
			}
		}
	}

	// ************************************************************************
	// Handle each Adsap2Request
	// ************************************************************************

	protected Adsap2StatusReply handleSetCertificatesRequest(String clientPeerId,
																Adsap2SetCertificatesRequest setCertificatesRequest)
		throws ExceptionRequestFailed
	{
		// The default ignores both arguments and returns a status reply created with 256;
		// subclasses override it to act on the request.
		return( Adsap2StatusReply.createSetCertificatesReply(256) );
	}

	protected Adsap2StatusReply handleClearCertificatesRequest(String clientPeerId,
																Adsap2ClearCertificatesRequest clearCertificatesRequest)
		throws ExceptionRequestFailed
	{
		// Same default: the arguments are ignored and the reply is created with 256.
		return( Adsap2StatusReply.createClearCertificatesReply(256) );
	}

	protected Adsap2PreauthorizeReply handlePreAuthorizeRequest(String clientPeerId,
																	Adsap2PreauthorizeRequest preauthRequest)
		throws ExceptionRequestFailed
	{
		// Same default, using the preauthorize reply factory.
		return( Adsap2PreauthorizeReply.createPreauthorizeReply(256) );
	}

	protected Adsap2AuthorizeReply handleAuthorizeRequest(String clientPeerId,
															Adsap2AuthorizeRequest authRequest)
		throws ExceptionRequestFailed
	{
		// Same default, using the authorize reply factory.
		return( Adsap2AuthorizeReply.createAuthorizeReply(256) );
	}

	// ************************************************************************
	// Private
	// ************************************************************************

	// Decodes the XOR-encoded message strings.
	private static char[] xorStringToChars(String msg)
	{
		char[] buffer;
		char ch1 = '\u0073';

		buffer = msg.toCharArray();

		// The key character is applied only to a one-character input. Any other length, including
		// zero, comes back unchanged as the array from toCharArray.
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

		// The five-entry key repeats through i%5, so index 5 uses the first entry again and index
		// 7 uses the third.
		int[] odd1 = { '}', 'N', 'o', 'Q', 's', };

		for(i=0, len=buffer.length; i<len; i++) {
			buffer[i] = (char) (buffer[i] ^ (char) (odd1[i%5]));
		}

		output = buffer;
		// intern() returns the pooled instance, so equal decoded strings share one String object.
		ret = new String(output).intern();
		return(ret);
	}
}
