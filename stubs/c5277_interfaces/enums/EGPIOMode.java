// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces.enums;

public enum EGPIOMode
{
    IN_GND, IN_VCC, IN_FREE, OUT_VCC, OUT_GND
}
