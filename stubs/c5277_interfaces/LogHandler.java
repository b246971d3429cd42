// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler
{
    public void log(ELogType _type, String _tag, String _text);
}
