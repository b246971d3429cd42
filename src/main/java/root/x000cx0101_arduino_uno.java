/*
 * Tunnels the traffic of child interfaces through a parent interface using a framed request:
 * interface type id, interface number, optional per-type bytes, big-endian send length, expected
 * reply size and timeout, the payload, then a CRC16 over everything before it. getNextIface builds
 * each child as an anonymous Interface whose communicate, flush and gpioGet wrap data this way,
 * check the reply's CRC and leading result code, and strip them off. GPIO direction and output
 * levels live in two bitfields shared by all children; gpioOpen and gpioSet change them only
 * locally, and flush is what sends them to the device. The inquire, exec, getInitData and touch
 * methods report no support here.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class x000cx0101_arduino_uno extends GatewayInstance
{
    private static final int TIMEOUT = 50;
    /**
     * Bit n-1 stands for pin n (2 to 13). A set bit in gpioMask marks an input, and a set bit in
     * gpioState marks the requested output level. Both start at zero and reach the device only
     * through flush.
     */
    private int gpioMask, gpioState;
    /**
     * Milliseconds to sleep after each exchange over the parent interface. A value of 0 means no
     * pause.
     */
    private int viaPacketsDelay;
    private GatewayHandler handler;
    
    public x000cx0101_arduino_uno(LogHandler _log, long _timeDelta)
    {
        super(_log, _timeDelta);
        gpioMask = gpioState = 0;
        viaPacketsDelay = 0;
        version = "0.0.1";
    }
    
    @Override
    public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer,String> _params)
    {
        super.init(_parentInstance, _handler, _iface, _params);
        String tmp = _iface.getParams().get(EParamType.VIA_PACKETS_DELAY.getId());
        try
        {
            // A missing or non-numeric parameter makes parseInt throw, and the delay then stays at
            // 0 from the constructor.
            viaPacketsDelay = Integer.parseInt(tmp);
        }
        catch(Exception _ex) {}
        return EProcResult.OK;
    }

    public void receiverInit()
    {
    }
    
    public EProcResult inquire(HashMap<Integer, Object> _measures, HashMap<Integer, Event> _events)
    {
        return EProcResult.UNSUPPORTED;
    }

    public EProcResult exec(ECommandType _command, int _channelNum, byte[] _params)
    {
        return EProcResult.UNSUPPORTED;
    }

    public byte[] getInitData()
    {
        return null;
    }

    public EProcResult info(DeviceInfo _info, boolean _uidAddrerssing)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean touch()
    {
        return false;
    }

    /**
     * _eit and _ifaceNum go into the first two frame bytes (0 when _ifaceNum is null). _params
     * supplies per-type values such as the I2C bus address. The child reuses the parent's timeout.
     */
    public Interface getNextIface(final Integer _parentIfaceNum,
            final EInterfaceType _eit, final Integer _ifaceNum, final HashMap<Integer,String> _params)
    {
        Interface result = new Interface(_eit, _params, iface.getTimeout())
        {
            @Override
            public EProcResult connect(HashMap<Integer, String> _params)
            {
                // The params field and then the passed map are merged into the parent's parameter
                // map, so later keys override earlier ones. Connecting the child therefore
                // connects the shared parent.
                if(null != params)
                    iface.getParams().putAll(params);
                if(null != _params)
                    iface.getParams().putAll(_params);
                return iface.connect(null);
            }
            
            @Override
            public Packet communicate(Packet _reqvPacket, int _expectedSize,
                    long _timeout, boolean _silentMode)
            {
                byte[] ifaceParamsData = null;
                // Only I2C adds per-type bytes: one byte of bus address taken from _params. A
                // missing or non-numeric BUS_ADDR makes parseInt throw out of communicate.
                switch(_eit)
                {
                    case I2C:
                        ifaceParamsData = new byte[1];
                        ifaceParamsData[0] = (byte)Integer.parseInt(_params.get(EParamType.BUS_ADDR.getId()));
                        break;
                    default:
                        break;
                }

                int sendLen = (null == _reqvPacket || null == _reqvPacket.getData()) ? 0 : _reqvPacket.getData().length;
                // The frame holds 2 header bytes, the per-type bytes, 6 bytes of lengths and
                // timeout, the payload and 2 CRC bytes. For example, an I2C request with a 3-byte
                // payload gives 2+1+6+3+2 = 14 bytes.
                byte[] reqData = new byte[2+(null == ifaceParamsData ? 0 : ifaceParamsData.length)+6+sendLen+2];
                int offset = 0;
                reqData[offset++] = (byte)_eit.getId();
                reqData[offset++] = (byte)(null == _ifaceNum ? 0 : _ifaceNum.intValue());
                if(null != ifaceParamsData)
                {
                    System.arraycopy(ifaceParamsData, 0, reqData, offset, ifaceParamsData.length);
                    offset += ifaceParamsData.length;
                }
                // Each 16-bit field is written high byte first, and anything above 0xFFFF loses
                // its upper bits. For example, sendLen 300 is written as 0x01, 0x2C.
                reqData[offset++] = (byte)(sendLen/0x100);
                reqData[offset++] = (byte)(sendLen&0xFF);
                reqData[offset++] = (byte)(_expectedSize/0x100);
                reqData[offset++] = (byte)(_expectedSize&0xFF);
                reqData[offset++] = (byte)(_timeout/0x100);
                reqData[offset++] = (byte)(_timeout&0xFF);
                if(0 != sendLen)
                {
                    System.arraycopy(_reqvPacket.getData(), 0, reqData, offset, sendLen);
                    offset+=sendLen;
                }
                // The CRC covers every byte except the last two, which then receive it.
                byte[] crc16 = Utils.CRC16(reqData, 0, reqData.length-2);
                reqData[reqData.length-2] = crc16[0];
                reqData[reqData.length-1] = crc16[1];

                // response: result code, payload, CRC16
                Packet respPacket = iface.communicate
                (
                    new Packet(reqData),
                    1+_expectedSize+2,
                    300+_timeout,
                    _silentMode
                );
                // The sleep runs after every exchange, whatever its result, so consecutive
                // requests are spaced by viaPacketsDelay.
                if(0 != viaPacketsDelay)
                {
                    try
                    {
                        Thread.sleep(viaPacketsDelay);
                    }
                    catch(Exception _ex) {}
                }
                // A failed transport result is passed back in the parent's packet unchanged.
                if(EProcResult.OK == respPacket.getResult())
                {
                    // A reply is accepted only if its trailing CRC matches and its first byte is
                    // 0. A CRC mismatch is turned into code 0xFF, so both kinds of failure end as
                    // INVALID_DATA.
                    crc16 = Utils.CRC16(respPacket.getData(), 0, respPacket.getData().length-2);
                    int result_code =
                    (
                        respPacket.getData()[respPacket.getData().length-2] == crc16[0] &&
                        respPacket.getData()[respPacket.getData().length-1] == crc16[1]
                    ) ? respPacket.getData()[0] : 0xFF;
                    if(0 != result_code)
                        respPacket.setResult(EProcResult.INVALID_DATA);
                    else
                    {
                        // This strips the result byte and the CRC. For example, a 7-byte reply for
                        // an expected size of 4 yields the 4 payload bytes at indices 1 to 4.
                        byte[] resp_data = new byte[respPacket.getLength()-3];
                        System.arraycopy(respPacket.getData(), 1, resp_data, 0, resp_data.length);
                        respPacket = new Packet(EProcResult.OK, resp_data, resp_data.length);
                    }
                }
                return respPacket;
            }
            
            // The whole GPIO configuration goes out in one 14-byte TTL_GPIO frame with interface
            // number 0xFF. It carries a 4-byte payload (state high and low, then mask high and
            // low), and its expected-size and timeout fields are 0. The reply must be 3 bytes: the
            // result code and the CRC. The method returns the parent's result, INVALID_DATA for a
            // bad CRC or a nonzero code, or FAULT if anything throws.
            public EProcResult flush()
            {
                EProcResult result = EProcResult.INVALID_DATA;
                try
                {
                    log(ELogType.DBG, "FLUSH", "0x"+Utils.Short2Hex(gpioState)+"/0x"+Utils.Short2Hex(gpioMask));
                    byte[] reqData = new byte[14];
                    int offset = 0;
                    reqData[offset++] = (byte)EInterfaceType.TTL_GPIO.getId();
                    reqData[offset++] = (byte)0xFF;
                    reqData[offset++] = (byte)0x00;
                    reqData[offset++] = (byte)0x04;
                    reqData[offset++] = (byte)0x00;
                    reqData[offset++] = (byte)0x00;
                    reqData[offset++] = (byte)0x00;
                    reqData[offset++] = (byte)0x00;
                    reqData[offset++] = (byte)(gpioState/0x100);
                    reqData[offset++] = (byte)(gpioState&0xFF);
                    reqData[offset++] = (byte)(gpioMask/0x100);
                    reqData[offset++] = (byte)(gpioMask&0xFF);
                    byte[] crc16 = Utils.CRC16(reqData, 0, reqData.length-2);
                    reqData[reqData.length-2] = crc16[0];
                    reqData[reqData.length-1] = crc16[1];

                    Packet respPacket = iface.communicate(new Packet(reqData), 3, 300, true);
                    if(0 != viaPacketsDelay)
                    {
                        try
                        {
                            Thread.sleep(viaPacketsDelay);
                        }
                        catch(Exception _ex) {}
                    }
                    result = respPacket.getResult();
                    if(EProcResult.OK == respPacket.getResult())
                    {
                        crc16 = Utils.CRC16(respPacket.getData(), 0, respPacket.getData().length-2);
                        int resultCode =
                        (
                            respPacket.getData()[respPacket.getData().length-2] == crc16[0] &&
                            respPacket.getData()[respPacket.getData().length-1] == crc16[1]
                        ) ? respPacket.getData()[0] : 0xFF;
                        if(0 != resultCode)
                            result = EProcResult.INVALID_DATA;
                    }
                }
                catch(Exception _ex)
                {
                    log(ELogType.ERR, iface.toString(), _ex);
                    result = EProcResult.FAULT;
                }
                log(ELogType.DBG, "FLUSH result", result.toString());
                return result;
            }

            // Only the local bitfields are changed; nothing is sent until flush. Pin n maps to bit
            // n-1, so pin 13 is bit 12 (0x1000). Input modes set the mask bit, OUT_VCC sets the
            // state bit, and any other mode leaves both bits clear. Pins outside 2 to 13 are
            // ignored, yet OK is still returned.
            public EProcResult gpioOpen(int _num2_13, EGPIOMode _mode)
            {
                if(2 <= _num2_13 && 13 >= _num2_13)
                {
                    int in = (
                        EGPIOMode.IN_GND == _mode ||
                        EGPIOMode.IN_VCC == _mode ||
                        EGPIOMode.IN_FREE == _mode
                    ) ? 1 : 0, state = EGPIOMode.OUT_VCC == _mode ? 1 : 0;
                    // Clearing both bits first lets a pin be reopened in another mode without
                    // keeping bits from its earlier mode.
                    gpioMask &= ~(0x1 << (_num2_13 - 1));
                    gpioState &= ~(0x1 << (_num2_13 - 1));
                    gpioMask |= (in << (_num2_13 - 1));
                    gpioState |= (state << (_num2_13 - 1));
                }
                return EProcResult.OK;
            }

            // Only the cached output level changes, and it takes effect on the next flush. Pins
            // out of range are ignored.
            public void gpioSet(int _num2_13, boolean _state)
            {
                if(2 <= _num2_13 && 13 >= _num2_13)
                {
                    gpioState &= ~(0x1 << (_num2_13 - 1));
                    gpioState |= ((_state ? 1 : 0) << (_num2_13 - 1));
                }
            }

            // The pin is read at once, without the cached bitfields. The request is a 10-byte
            // TTL_GPIO frame with the pin number as interface number, no payload, expected size 1
            // and timeout 0. The reply has 4 bytes: result code, level byte and CRC. Any failure
            // returns false: a pin out of range, a transport error, a bad CRC, a nonzero code or
            // an exception. A false result therefore cannot be told apart from a low pin.
            public boolean gpioGet(int _num2_13)
            {
                if(2 <= _num2_13 && 13 >= _num2_13)
                {
                    try
                    {
                        log(ELogType.DBG, iface.toString(), "get GPIO["+Utils.Short2Hex(_num2_13)+"]");
                        byte[] reqData = new byte[10];
                        int offset = 0;
                        reqData[offset++] = (byte)EInterfaceType.TTL_GPIO.getId();
                        reqData[offset++] = (byte)_num2_13;
                        reqData[offset++] = (byte)0x00;
                        reqData[offset++] = (byte)0x00;
                        reqData[offset++] = (byte)0x00;
                        reqData[offset++] = (byte)0x01;
                        reqData[offset++] = (byte)0x00;
                        reqData[offset++] = (byte)0x00;
                        byte[] crc16 = Utils.CRC16(reqData, 0, reqData.length-2);
                        reqData[reqData.length-2] = crc16[0];
                        reqData[reqData.length-1] = crc16[1];

                        Packet resp_packet = iface.communicate(new Packet(reqData), 4, 300, true);
                        if(0 != viaPacketsDelay)
                        {
                            try
                            {
                                Thread.sleep(viaPacketsDelay);
                            }
                            catch(Exception _ex) {}
                        }
                        if(EProcResult.OK != resp_packet.getResult())
                            return false;
                        crc16 = Utils.CRC16(resp_packet.getData(), 0, resp_packet.getData().length-2);
                        int result_code =
                        (
                            resp_packet.getData()[resp_packet.getData().length-2] == crc16[0] &&
                            resp_packet.getData()[resp_packet.getData().length-1] == crc16[1]
                        ) ? resp_packet.getData()[0] : 0xFF;
                        if(0 != result_code)
                        {
                            log(ELogType.DBG, iface.toString(), "got GPIO["+Utils.Byte2Hex(_num2_13)+"]:ERR");
                            return false;
                        }
                        // Byte 1 holds the level, and any nonzero value counts as high.
                        boolean state = 0 != resp_packet.getData()[1];
                        log(ELogType.DBG, iface.toString(), "got GPIO["+Utils.Byte2Hex(_num2_13)+"]:"+(state ? "1" : "0"));
                        return state;
                    }
                    catch(Exception _ex)
                    {
                        log(ELogType.ERR, iface.toString(), _ex);
                    }
                }
                return false;
            }
            
            // Disconnecting a child disconnects the shared parent, which affects every other child
            // built on it.
            @Override
            public EProcResult disconnect()
            {
                return iface.disconnect();
            }
            
        };
        return result;
    }
    
}
