package com.valtarex.protocols.asmp;

import com.valtarex.protocols.snmp.SnmpResponse;
import com.valtarex.protocols.snmp.VarBindList;

public class AsmpSnmpResponse extends SnmpResponse
{
    /**
     * Creates a new <code>AsmpSnmpResponse</code> instance using the specified parameters.
     *
     * @param varbindList returned varbinds
     * @param status error status
     * @param index error index
     */
    public AsmpSnmpResponse( VarBindList varbindList, int status, int index )
    {
        super( varbindList, status, index );
    }

    /**
     * Was there an error processing the request?
     *
     * @return <code>true</code> if there was an error processing the request
     */
    public boolean hasError()
    {
        return getErrorStatus() != AsmpErrorStatus.NOERROR;
    }
}
