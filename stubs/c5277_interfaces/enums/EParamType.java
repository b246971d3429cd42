// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces.enums;

public enum EParamType
{
    BUS_ADDR(1), VIA_PACKETS_DELAY(2);

    private final int id;

    private EParamType(int _id)
    {
        id = _id;
    }

    public int getId()
    {
        return id;
    }
}
