// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces.instances;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class GatewayInstance extends Instance
{
    protected Instance parentInstance;
    protected GatewayHandler gatewayHandler;
    protected Interface iface;
    protected HashMap<Integer,String> gatewayParams;

    public GatewayInstance(LogHandler _log, long _timeDelta)
    {
        super(_log, _timeDelta);
    }

    public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer,String> _params)
    {
        parentInstance = _parentInstance;
        gatewayHandler = _handler;
        iface = _iface;
        gatewayParams = _params;
        return EProcResult.OK;
    }

    public abstract Interface getNextIface(Integer _parentIfaceNum, EInterfaceType _eit, Integer _ifaceNum, HashMap<Integer,String> _params);
}
