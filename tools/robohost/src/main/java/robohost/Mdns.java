/*
 * A Robolectric shadow of NsdManager. Discovery and resolution both re-read the service list from
 * the system property on every call. Discovery reports each entry of the asked type, with only its
 * type and name set. Resolution finds the same entry again by type and name, then fills in host
 * and port. Every call runs its listener on a new thread, so callbacks from different calls have
 * no fixed order.
 */
package robohost;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The start's Android host: the phone's mDNS (NsdManager) answers with the services that the start
 * names in start.mdns ("type|name|host|port", separated by ";"), as the TVs on the Wi-Fi would
 * announce them. Callbacks come from a thread of their own, as from the system service.
 */
@Implements(NsdManager.class)
public class Mdns {
  /**
   * Each entry becomes one row of fields. For example, "a|b|h|1;c|d|h|2" gives two rows of four
   * fields. Discovery reads fields 0 and 1 and resolution reads all four, so entries need that
   * many fields. An empty property gives no rows.
   */
  private static String[][] services() {
    String all = System.getProperty("start.mdns", "");
    if (all.isEmpty()) return new String[0][];
    String[] items = all.split(";");
    String[][] out = new String[items.length][];
    for (int i = 0; i < items.length; i++) out[i] = items[i].split("\\|");
    return out;
  }

  @Implementation
  protected void discoverServices(String type, int protocol, NsdManager.DiscoveryListener listener) {
    new Thread(() -> {
      listener.onDiscoveryStarted(type);
      for (String[] s : services()) {
        // Only entries of the requested type are reported.
        if (!s[0].equals(type)) continue;
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceType(s[0]);
        info.setServiceName(s[1]);
        listener.onServiceFound(info);
      }
    }).start();
  }

  @Implementation
  protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
    // The stop callback always reports an empty service type.
    new Thread(() -> listener.onDiscoveryStopped("")).start();
  }

  @Implementation
  protected void resolveService(NsdServiceInfo info, NsdManager.ResolveListener listener) {
    new Thread(() -> {
      for (String[] s : services()) {
        if (!s[0].equals(info.getServiceType()) || !s[1].equals(info.getServiceName())) continue;
        try {
          // A host that cannot be looked up ends the search and falls through to the failure
          // callback below.
          info.setHost(InetAddress.getByName(s[2]));
        } catch (Exception e) {
          break;
        }
        info.setPort(Integer.parseInt(s[3]));
        listener.onServiceResolved(info);
        // Returning here skips the failure callback, so a resolve gets exactly one answer.
        return;
      }
      // This is reached when no entry has both the type and the name, or when the host lookup
      // failed.
      listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR);
    }).start();
  }
}
