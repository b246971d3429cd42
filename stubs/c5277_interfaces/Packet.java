// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;

public class Packet
{
    private EProcResult result;
    private final byte[] data;
    private final int length;

    public Packet(byte[] _data)
    {
        this(EProcResult.OK, _data, _data.length);
    }

    public Packet(EProcResult _result, byte[] _data, int _length)
    {
        result = _result;
        data = _data;
        length = _length;
    }

    public byte[] getData()
    {
        return data;
    }

    public int getLength()
    {
        return length;
    }

    public EProcResult getResult()
    {
        return result;
    }

    public void setResult(EProcResult _result)
    {
        result = _result;
    }
}
