/*
 * Adapts the generic AbstractMibAccess operations to ASMP by forwarding each get, getNext and set
 * to AsmpSnmpHelper together with the session given at construction. The same session serves every
 * call and is exposed through getSession.
 */
package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.AbstractMibAccess;
import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpMibAccess extends AbstractMibAccess
{
    private ThreadAsmpSession session;

    public AsmpMibAccess( ThreadAsmpSession session )
    {
        this.session = session;
    }

    protected SnmpResponse get( VarBindList varBindList )
    {
        return AsmpSnmpHelper.get( varBindList, session );
    }

    protected SnmpResponse getNext( VarBindList varBindList )
    {
        return AsmpSnmpHelper.getNext( varBindList, session );
    }

    protected SnmpResponse set( VarBindList varBindList )
    {
        return AsmpSnmpHelper.set( varBindList, session );
    }

    public ThreadAsmpSession getSession()
    {
        return session;
    }
    
}
