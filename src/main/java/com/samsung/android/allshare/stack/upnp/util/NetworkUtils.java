/*
 * Helpers over the device's network interfaces. They list local addresses, pair each address with
 * its interface, find the local address on a client's subnet, put that address in place of a URL
 * placeholder token, and read MAC addresses from the kernel ARP table. Most lookups go through
 * getNetworkInterfaceList, which takes a fresh snapshot on every call. Most methods catch
 * exceptions, log them, and return an empty collection, null, false or "" instead of throwing.
 */
package com.samsung.android.allshare.stack.upnp.util;

import android.util.Pair;

import com.samsung.android.allshare.stack.util.DLog;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";
    /**
     * Placeholder token for URL strings. replaceWildCardIPAddress swaps each occurrence for the
     * local address that faces a given client.
     */
    public static final String IPADDRESS_WILDCARD = "@@##$$!!%%^^";
    
    private NetworkUtils() { }

    /**
     * Flattens every address of every interface into one list, IPv4 and IPv6 alike. An exception
     * ends the scan and returns whatever was gathered so far.
     */
    public static final Collection<InetAddress> getAllAddress() {

        ArrayList<InetAddress> result = new ArrayList<>();
        try {

            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return result;

            for (NetworkInterface ni : nis) {
                Enumeration<InetAddress> it = ni.getInetAddresses();
                while (it.hasMoreElements()) {
                    result.add(it.nextElement());
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "getAllAddress", "getAllAddress Exception : " + e.toString());
        }
        return result;
    }

    /**
     * Walks the interfaces like getAllAddress, but pairs each address with the interface it came
     * from.
     */
    public static final Collection<Pair<InetAddress, NetworkInterface>> getAllAddressNetworkInterfacePair() {

        ArrayList<Pair<InetAddress, NetworkInterface>> result = new ArrayList<Pair<InetAddress, NetworkInterface>>();
        try {

            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return result;

            for (NetworkInterface ni : nis) {
                Enumeration<InetAddress> it = ni.getInetAddresses();
                while (it.hasMoreElements()) {
                    result.add(new Pair<InetAddress, NetworkInterface>(it.nextElement(), ni));
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "getAllAddressNetworkInterfacePair", "getAllAddressNetworkInterfacePair Exception : " + e.toString());
        }
        return result;
    }

    /**
     * Pairs each address of the one interface with that interface. A null interface gives an empty
     * list, and nothing is caught here.
     */
    public static final Collection<Pair<InetAddress, NetworkInterface>> getAddressByNIC(NetworkInterface ni) {

        ArrayList<Pair<InetAddress, NetworkInterface>> result = new ArrayList<>();

        if (ni != null) {
            Enumeration<InetAddress> it = ni.getInetAddresses();
            while (it.hasMoreElements()) {
                result.add(new Pair<>(it.nextElement(), ni));
            }
        }
        return result;
    }

    public static InetAddress getBoundInetAddress(InetAddress client) {
        if (client == null)
            return null;

        try {
            byte[] clientBytes = client.getAddress();
            if (clientBytes == null || clientBytes.length == 0)
                return null;

            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return null;

            // Pick the local address whose network prefix (whole bytes only) matches the client's
            for (NetworkInterface ni : nis) {
                List<InterfaceAddress> addrs = ni.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    InetAddress iAddr = addr.getAddress();
                    if (iAddr == null)
                        continue;
                    int len = addr.getNetworkPrefixLength() / 8;
                    byte[] serverBytes = iAddr.getAddress();
                    if (serverBytes != null) {
                        // Arrays.copyOf pads with zero bytes when len is longer than the array. A
                        // short client address is therefore padded rather than causing an error.
                        byte[] clientPrefix = Arrays.copyOf(clientBytes, len);
                        if (Arrays.equals(Arrays.copyOf(serverBytes, len), clientPrefix))
                            return addr.getAddress();
                    }
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "getBoundInetAddress", "getBoundInetAddress Exception : " + e.toString());
        }

        return null;
    }

    public static String replaceWildCardIPAddress(String urlString, String targetClient) {

        if (urlString != null && !urlString.isEmpty()) {

            InetAddress targetAddr = null;
            try {
                targetAddr = InetAddress.getByAddress(getIPAsByteArray(targetClient));
            } catch (UnknownHostException e) {
                return urlString;
            }

            InetAddress bindAddress = NetworkUtils.getBoundInetAddress(targetAddr);

            if (bindAddress != null) {
                urlString = urlString.replace(IPADDRESS_WILDCARD, bindAddress.getHostAddress());
            }
        }
        return urlString;
    }

    /**
     * Matches the string exactly against each interface address as getHostAddress prints it. A
     * null argument raises an exception inside the try, which is logged, and the method returns
     * false.
     */
    public static boolean isLocalIPAddress(String address) {
        try {
            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return false;

            for (NetworkInterface ni : nis) {
                List<InterfaceAddress> addrs = ni.getInterfaceAddresses();
                for (InterfaceAddress addr : addrs) {
                    if (address.equals(addr.getAddress().getHostAddress()))
                        return true;
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "isLocalIPAddress", "isLocalIPAddress Exception : " + e.toString());
        }
        return false;
    }

    /**
     * Turns an address literal or host name into raw bytes: 4 for IPv4, 16 for IPv6. It logs and
     * returns null when resolution fails.
     */
    public static byte[] getIPAsByteArray(String ipAddr) {
        byte[] address = null;
        try {
            InetAddress inetAddress = InetAddress.getByName(ipAddr);
            address = inetAddress.getAddress();
        } catch (UnknownHostException e) {
            DLog.w(NetworkUtils.TAG, "getIPAsByteArray", "getIPAsByteArray Got UnknownHostException : " , e);
        }
        return address;
    }

    /**
     * Takes a colon anywhere in the string as the sign of IPv6. Null or empty input gives false.
     */
    public static boolean isIPv6Address(String host) {
        if (host == null || host.isEmpty())
            return false;
        return host.contains(":");
    }

    public static String getMacAddrFromArpTable(String ipAddr) {

        if (ipAddr == null)
            return null;

        ipAddr = ipAddr.replace("/", "");

        BufferedReader reader = null;
        String line = null;
        String[] splitted = null;
        String macAddr = null;
        String result = null;
        try {

            reader = new BufferedReader(new FileReader("/proc/net/arp"));
            while ((line = reader.readLine()) != null) {
                splitted = line.split(" +");
                if ((splitted == null) || (splitted.length < 4)) {
                    continue;
                }

                // Only the first entry for the address counts; a malformed MAC there yields null
                if (ipAddr.equals(splitted[0])) {
                    macAddr = splitted[3];
                    if (macAddr.matches("..:..:..:..:..:..")) {
                        result = macAddr.trim();
                    }
                    break;
                }
            }
        } catch (Exception e) {
            DLog.w(NetworkUtils.TAG, "getMacAddrFromArpTable", "getMacAddrFromArpTable Got Exception : " , e);
        } finally {
            // The reader is closed even when reading or parsing fails part-way.
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    DLog.w(NetworkUtils.TAG, "getMacAddrFromArpTable", "getMacAddrFromArpTable Got IOException : " , e);
                }
        }
        return result;
    }

    /**
     * Returns the name of the first interface that owns exactly this address. It returns "" when
     * none does, on error, or when it reaches an interface with a null name before finding a
     * match.
     */
    public static String getInterfaceName(InetAddress boundAddress) {

        try {
            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return "";

            for (NetworkInterface ni : nis) {
                String name = ni.getName();
                if (name == null)
                    return "";
                Enumeration<InetAddress> addresses = ni.getInetAddresses();

                while (addresses.hasMoreElements()) {
                    InetAddress addr = addresses.nextElement();
                    if (addr.equals(boundAddress)) {
                        return name;
                    }
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "getInterfaceName", "getInterfaceName Exception : " + e.toString());
        }
        return "";
    }

    /**
     * Returns the first address listed for the named interface, or null if there is none. The loop
     * doesn't stop at a match, so if several interfaces share the name, the last one that has
     * addresses wins.
     */
    public static InetAddress getInterface(String name) {
        InetAddress result = null;
        try {
            ArrayList<NetworkInterface> nis = NetworkUtils.getNetworkInterfaceList();
            if (nis == null || nis.size() == 0)
                return null;
            for (NetworkInterface ni : nis) {
                if (ni.getName().equals(name)) {
                    Enumeration<InetAddress> it = ni.getInetAddresses();
                    if (it.hasMoreElements()) {
                        result = it.nextElement();
                    }
                }
            }
        } catch (Exception e) {
            DLog.i(NetworkUtils.TAG, "getInterface", "getInterface Exception : " + e.toString());
        }
        return result;
    }

    /**
     * Copies the enumeration into a list so callers can check its size and iterate it more than
     * once. A SocketException or a null enumeration leaves the list empty, never null.
     */
    private static ArrayList<NetworkInterface> getNetworkInterfaceList() {
        ArrayList<NetworkInterface> interfaceList = new ArrayList<NetworkInterface>();

        Enumeration<NetworkInterface> nis = null;

        try {
            nis = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        if (nis != null) {
            while (nis.hasMoreElements()) {
                NetworkInterface ni = nis.nextElement();
                interfaceList.add(ni);
            }
        }
        return interfaceList;
    }
}
