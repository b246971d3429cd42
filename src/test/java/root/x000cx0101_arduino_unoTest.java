package root;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import host.UnoBoard;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;

import static org.junit.Assert.*;

public class x000cx0101_arduino_unoTest
{
    /**
     * Each log call from the gateway appends "tag text" here. The GPIO test clears the list just
     * before a flush so that entry 0 is the line that flush writes.
     */
    private final ArrayList<String> logLines = new ArrayList<>();
    /**
     * Given to every UnoBoard as its parameter map, so a value put here before the board is built
     * is one the module can read from its interface. The delay test relies on this.
     */
    private final HashMap<Integer,String> lineParams = new HashMap<>();

    // Creates and initialises the module on the board as the host does.
    private x000cx0101_arduino_uno gateway(UnoBoard _board)
    {
        x000cx0101_arduino_uno result = new x000cx0101_arduino_uno(new LogHandler()
        {
            @Override
            public void log(ELogType _type, String _tag, String _text)
            {
                logLines.add(_tag + " " + _text);
            }
        }, 0);
        // The parent and the handler are null, and the gateway's own parameters are empty. The
        // board is the only interface below the module.
        assertEquals(EProcResult.OK, result.init(null, null, _board, new HashMap<Integer,String>()));
        return result;
    }

    private Interface child(UnoBoard _board, EInterfaceType _eit, String _busAddr)
    {
        HashMap<Integer,String> params = new HashMap<>();
        if(null != _busAddr)
            params.put(EParamType.BUS_ADDR.getId(), _busAddr);
        // Each call makes a new gateway on the same board. The child is connected here, so callers
        // can exchange with it at once.
        Interface result = gateway(_board).getNextIface(0, _eit, 0, params);
        assertEquals(EProcResult.OK, result.connect(null));
        return result;
    }

    @Test
    public void exchangeThroughBoardAnswersBytesSent()
    {
        byte[] sent = {0x11, 0x22, 0x33};
        for(EInterfaceType eit : new EInterfaceType[]{EInterfaceType.I2C, EInterfaceType.UART})
        {
            // The board copies the payload with Arrays.copyOf to the expected size, so 3 sent
            // bytes with 5 expected give two zero bytes. The module must strip the board's result
            // byte and CRC, which leaves exactly these five bytes.
            Packet reply = child(new UnoBoard(lineParams), eit, "72").communicate(new Packet(sent), 5, 100, false);
            assertEquals(EProcResult.OK, reply.getResult());
            assertArrayEquals(new byte[]{0x11, 0x22, 0x33, 0, 0}, reply.getData());
        }
    }

    @Test
    public void brokenReplyOrNonzeroCodeGivesInvalidData()
    {
        // The first board corrupts one reply byte, the second one request byte, which it answers
        // with a nonzero result code.
        for(final int corrupt : new int[]{0, 1})
        {
            UnoBoard board = new UnoBoard(lineParams)
            {
                @Override
                public Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode)
                {
                    // With corrupt 0 the request is left as is and the first reply data byte is
                    // flipped, so the reply CRC fails. With corrupt 1 a request byte is flipped
                    // after the module computed its CRC, so the board answers result code 1 with
                    // no data.
                    _reqvPacket.getData()[2] ^= corrupt;
                    Packet result = super.communicate(_reqvPacket, _expectedSize, _timeout, _silentMode);
                    result.getData()[1] ^= 1 - corrupt;
                    return result;
                }
            };
            Interface i2c = child(board, EInterfaceType.I2C, "72");
            assertEquals(EProcResult.INVALID_DATA, i2c.communicate(new Packet(new byte[]{1}), 1, 0, true).getResult());
            assertEquals(EProcResult.INVALID_DATA, i2c.flush());
            assertFalse(i2c.gpioGet(2));
        }
    }

    @Test
    public void connectMergesParamsAndDisconnectClosesLine()
    {
        UnoBoard board = new UnoBoard(lineParams);
        HashMap<Integer,String> childParams = new HashMap<>(), callParams = new HashMap<>();
        childParams.put(EParamType.BUS_ADDR.getId(), "72");
        // Key 100 is not a defined parameter id. It shows which map wins when the child's and the
        // call's parameters use the same key.
        childParams.put(100, "child");
        callParams.put(100, "call");
        Interface i2c = gateway(board).getNextIface(0, EInterfaceType.I2C, 0, childParams);
        assertEquals(EProcResult.OK, i2c.connect(callParams));
        assertEquals("72", board.getParams().get(EParamType.BUS_ADDR.getId()));
        // The call's value replaces the child's value for the same key. Both end up in the board's
        // own map.
        assertEquals("call", board.getParams().get(100));

        i2c.gpioOpen(2, EGPIOMode.OUT_VCC);
        assertEquals(EProcResult.OK, i2c.flush());
        assertEquals(EProcResult.OK, i2c.disconnect());
        // The board answers FAULT once it is closed. The module is expected to pass that through
        // for exchanges and flushes alike.
        assertEquals(EProcResult.FAULT, i2c.communicate(new Packet(new byte[]{1}), 1, 0, true).getResult());
        assertEquals(EProcResult.FAULT, i2c.flush());
        assertFalse(i2c.gpioGet(2));
    }

    @Test
    public void gpioReachesBoardOnlyOnFlush()
    {
        Interface gpio = child(new UnoBoard(lineParams), EInterfaceType.TTL_GPIO, null);
        assertEquals(EProcResult.OK, gpio.gpioOpen(2, EGPIOMode.OUT_VCC));
        gpio.gpioOpen(3, EGPIOMode.OUT_GND);
        gpio.gpioSet(3, true);
        gpio.gpioOpen(4, EGPIOMode.IN_FREE);
        // Until flush, opened modes and set states are not reflected in reads.
        assertFalse(gpio.gpioGet(2));
        assertFalse(gpio.gpioGet(3));
        assertEquals(EProcResult.OK, gpio.flush());
        assertTrue(gpio.gpioGet(2));
        assertTrue(gpio.gpioGet(3));

        // Reopened in another mode, pins 2 and 4 keep no stale bit; pins outside 2..13 change nothing.
        gpio.gpioOpen(2, EGPIOMode.IN_VCC);
        gpio.gpioOpen(4, EGPIOMode.OUT_GND);
        gpio.gpioSet(3, false);
        assertEquals(EProcResult.OK, gpio.gpioOpen(1, EGPIOMode.OUT_VCC));
        assertEquals(EProcResult.OK, gpio.gpioOpen(14, EGPIOMode.IN_FREE));
        gpio.gpioSet(0, true);
        gpio.gpioSet(15, true);
        logLines.clear();
        assertEquals(EProcResult.OK, gpio.flush());
        assertEquals("FLUSH 0x0000/0x0002", logLines.get(0));
        assertFalse(gpio.gpioGet(2));
        assertFalse(gpio.gpioGet(3));
        assertFalse(gpio.gpioGet(1));
        assertFalse(gpio.gpioGet(14));
    }

    @Test
    public void viaPacketsDelayPausesAfterExchangeAndBadValueIsIgnored()
    {
        // 200 here means a pause of at least 200 ms, which is 200,000,000 ns on nanoTime.
        lineParams.put(EParamType.VIA_PACKETS_DELAY.getId(), "200");
        Interface i2c = child(new UnoBoard(lineParams), EInterfaceType.I2C, "72");
        long start = System.nanoTime();
        i2c.communicate(new Packet(new byte[]{1}), 1, 0, true);
        assertTrue(System.nanoTime() - start >= 200000000L);

        // A value that is not a number must not stop the exchange. It still gives OK.
        lineParams.put(EParamType.VIA_PACKETS_DELAY.getId(), "slow");
        i2c = child(new UnoBoard(lineParams), EInterfaceType.I2C, "72");
        assertEquals(EProcResult.OK, i2c.communicate(new Packet(new byte[]{1}), 1, 0, true).getResult());
    }

    /**
     * Passes only if building and using an I2C child with no BUS_ADDR throws
     * NumberFormatException. No result code is returned in that case.
     */
    @Test(expected = NumberFormatException.class)
    public void i2cWithoutBusAddrThrows()
    {
        child(new UnoBoard(lineParams), EInterfaceType.I2C, null).communicate(new Packet(new byte[]{1}), 1, 0, true);
    }
}
