// Replaces part of the host's interfaces library, which is not to be had here.
// It has no field iface and no method log: those of the gateway that makes a child are meant.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class Interface
{
    protected final EInterfaceType type;
    protected HashMap<Integer,String> params;
    protected final long timeout;

    public Interface(EInterfaceType _type, HashMap<Integer,String> _params, long _timeout)
    {
        type = _type;
        params = _params;
        timeout = _timeout;
    }

    public HashMap<Integer,String> getParams()
    {
        return params;
    }

    public long getTimeout()
    {
        return timeout;
    }

    public abstract EProcResult connect(HashMap<Integer,String> _params);

    public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode);

    public abstract EProcResult disconnect();

    public EProcResult flush()
    {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult gpioOpen(int _num, EGPIOMode _mode)
    {
        return EProcResult.UNSUPPORTED;
    }

    public void gpioSet(int _num, boolean _state)
    {
    }

    public boolean gpioGet(int _num)
    {
        return false;
    }

    @Override
    public String toString()
    {
        return type + " " + params;
    }
}
