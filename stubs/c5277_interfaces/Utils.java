// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces;

public class Utils
{
    // CRC-16/MODBUS: init 0xFFFF, reflected polynomial 0xA001, low byte first.
    public static byte[] CRC16(byte[] _data, int _offset, int _length)
    {
        int crc = 0xFFFF;
        for(int i = _offset; i < _offset + _length; i++)
        {
            crc ^= _data[i] & 0xFF;
            for(int bit = 0; bit < 8; bit++)
                crc = 0 != (crc & 0x1) ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
        }
        return new byte[]{(byte)(crc & 0xFF), (byte)(crc >>> 8)};
    }

    public static String Short2Hex(int _value)
    {
        return String.format("%04X", _value & 0xFFFF);
    }

    public static String Byte2Hex(int _value)
    {
        return String.format("%02X", _value & 0xFF);
    }
}
