// Replaces part of the host's interfaces library, which is not to be had here.
package c5277_interfaces;

public interface GatewayHandler
{
}
