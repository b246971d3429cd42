// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;

public abstract class Instance
{
    private final LogHandler logHandler;
    protected final long timeDelta;
    protected String version;

    public Instance(LogHandler _log, long _timeDelta)
    {
        logHandler = _log;
        timeDelta = _timeDelta;
    }

    public void log(ELogType _type, String _tag, String _text)
    {
        logHandler.log(_type, _tag, _text);
    }

    public void log(ELogType _type, String _tag, Exception _ex)
    {
        logHandler.log(_type, _tag, _ex.toString());
    }
}
