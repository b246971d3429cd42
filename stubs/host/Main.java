// Stands in for the host program, which is not to be had here: it loads the gateway module on the
// board stand-in, makes one I2C exchange and drives a few GPIO pins.
package host;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.interfaces.Interface;
import root.x000cx0101_arduino_uno;

import java.util.Arrays;
import java.util.HashMap;

public class Main
{
    public static void main(String[] _args)
    {
        LogHandler log = new LogHandler()
        {
            @Override
            public void log(ELogType _type, String _tag, String _text)
            {
                System.out.println(_type + " " + _tag + ": " + _text);
            }
        };
        HashMap<Integer,String> lineParams = new HashMap<>();
        lineParams.put(EParamType.VIA_PACKETS_DELAY.getId(), "10");
        UnoBoard board = new UnoBoard(lineParams);
        x000cx0101_arduino_uno gateway = new x000cx0101_arduino_uno(log, 0);
        gateway.init(null, null, board, new HashMap<Integer,String>());

        HashMap<Integer,String> i2cParams = new HashMap<>();
        i2cParams.put(EParamType.BUS_ADDR.getId(), "72");
        Interface i2c = gateway.getNextIface(0, EInterfaceType.I2C, 0, i2cParams);
        i2c.connect(null);
        byte[] sent = {0x01, 0x02, 0x03};
        Packet reply = i2c.communicate(new Packet(sent), sent.length, 100, false);
        System.out.println("I2C sent " + Arrays.toString(sent) + ", result " + reply.getResult()
                + ", reply " + Arrays.toString(reply.getData()));

        Interface gpio = gateway.getNextIface(0, EInterfaceType.TTL_GPIO, 0, new HashMap<Integer,String>());
        gpio.gpioOpen(2, EGPIOMode.OUT_VCC);
        gpio.gpioOpen(3, EGPIOMode.OUT_GND);
        gpio.gpioOpen(4, EGPIOMode.IN_FREE);
        gpio.gpioOpen(13, EGPIOMode.OUT_GND);
        gpio.gpioSet(13, true);
        System.out.println("flush " + gpio.flush());
        for(int pin : new int[]{2, 3, 4, 13})
            System.out.println("pin " + pin + ": " + (gpio.gpioGet(pin) ? "high" : "low"));
        i2c.disconnect();
    }
}
