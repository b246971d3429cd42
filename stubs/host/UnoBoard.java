// A stand-in for the Arduino Uno board at the far end of its serial line, which is not to be had here.
// It reads each request frame as the gateway module writes it and answers result code, data and CRC16.
// The device behind the board is a loopback: it answers the bytes sent, cut or zero-padded.
package host;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.Arrays;
import java.util.HashMap;

public class UnoBoard extends Interface
{
    private static final long TIMEOUT = 1000;
    private boolean open;
    private int gpioState, gpioMask;

    public UnoBoard(HashMap<Integer,String> _params)
    {
        super(EInterfaceType.UART, _params, TIMEOUT);
    }

    @Override
    public EProcResult connect(HashMap<Integer,String> _params)
    {
        open = true;
        return EProcResult.OK;
    }

    @Override
    public Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode)
    {
        if(!open)
            return new Packet(EProcResult.FAULT, new byte[0], 0);
        byte[] req = _reqvPacket.getData();
        byte[] crc16 = Utils.CRC16(req, 0, req.length-2);
        if(req[req.length-2] != crc16[0] || req[req.length-1] != crc16[1])
            return reply(1, new byte[0]);
        int type = req[0] & 0xFF, num = req[1] & 0xFF;
        // Only I2C carries a routing byte, the bus address; the loopback device ignores it.
        int offset = EInterfaceType.I2C.getId() == type ? 3 : 2;
        int sendLen = word(req, offset), expectedSize = word(req, offset+2);
        byte[] payload = Arrays.copyOfRange(req, offset+6, offset+6+sendLen);
        byte[] data = new byte[expectedSize];
        if(EInterfaceType.TTL_GPIO.getId() == type && 0xFF == num)
        {
            gpioState = word(payload, 0);
            gpioMask = word(payload, 2);
        }
        else if(EInterfaceType.TTL_GPIO.getId() == type)
            data[0] = (byte)((gpioState >> (num - 1)) & 0x1);
        else
            data = Arrays.copyOf(payload, expectedSize);
        return reply(0, data);
    }

    @Override
    public EProcResult disconnect()
    {
        open = false;
        return EProcResult.OK;
    }

    private static int word(byte[] _data, int _offset)
    {
        return ((_data[_offset] & 0xFF) << 8) | (_data[_offset+1] & 0xFF);
    }

    private static Packet reply(int _resultCode, byte[] _data)
    {
        byte[] resp = new byte[1+_data.length+2];
        resp[0] = (byte)_resultCode;
        System.arraycopy(_data, 0, resp, 1, _data.length);
        byte[] crc16 = Utils.CRC16(resp, 0, resp.length-2);
        resp[resp.length-2] = crc16[0];
        resp[resp.length-1] = crc16[1];
        return new Packet(resp);
    }
}
