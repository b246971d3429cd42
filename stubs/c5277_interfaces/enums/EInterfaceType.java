// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces.enums;

public enum EInterfaceType
{
    I2C(0x01), TTL_GPIO(0x02), UART(0x03);

    private final int id;

    private EInterfaceType(int _id)
    {
        id = _id;
    }

    public int getId()
    {
        return id;
    }
}
