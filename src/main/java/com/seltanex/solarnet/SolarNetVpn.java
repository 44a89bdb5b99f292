/*
 * Classifies addresses for VPN use and maps an address to ingress servers. getServersForAddress
 * rereads a tab-separated network table on every call and builds a Network from each line's
 * address/prefix spec. It returns the server list of the first network that contains the address.
 * Network.contains compares the prefix byte by byte, masking the last partial byte.
 */
package com.seltanex.solarnet;

import com.seltanex.info.Log;
import com.seltanex.util.FileUtils;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

public class SolarNetVpn
{

    private static final String LOG_ID = "SolarNetVpnInfo";

    /**
     * Returns false only for a vpn: address or the one listed host and port; every other path
     * returns true. The IPv4 checks match first octet 10, first octet 172 with second octet 18 or
     * 19 (0xFE clears the low bit), and 192.168.76. A lookup failure is logged unless the test
     * file exists.
     */
    public static boolean isAddressOnSolarTechVpn(String address)
    {
        if ( address.startsWith("vpn:") || address.equals("ntcip.solarnet.example:161") )
        {
            return false;
        }

        try
        {
            // Drops a :port suffix before resolving, so host:161 becomes host.
            int port_specifier_index = address.indexOf(':');
            if ( port_specifier_index != -1 )
            {
                address = address.substring(0, port_specifier_index);
            }

            InetAddress address4 = InetAddress.getByName(address);
            if ( false == address4 instanceof Inet4Address )
            {
                return true;
            }
            byte[] addr = address4.getAddress();
            if ( addr[0] == 10 )
            {
                return true;
            }
            if ( (addr[0] & 0xFF) == 172 && (addr[1] & 0xFE) == 18 )
            {
                return true;
            }
            if ( (addr[0] & 0xFF) == 192 && (addr[1] & 0xFF) == 168 && (addr[2] & 0xFF) == 76 )
            {
                return true;
            }
        }
        catch(Exception ex)
        {
            if ( ! conditionalTestFile.exists() )
            {
                Log.error(LOG_ID, ex);
            }
            return true;
        }

        return true;
    }

    /**
     * Networks are tried in file order and the first match wins; any exception or error from
     * contains skips that network. UnknownHostException comes only from resolving the given
     * address.
     */
    public static String[] getServersForAddress(String address) throws UnknownHostException
    {
        InetAddress addr = InetAddress.getByName(address);
        Network[] networks = getNetworks();
        for ( Network net : networks )
        {
            try
            {
                if ( net.contains(addr) )
                {
                    return net.servers;
                }
            }
            catch (Exception|Error e) {
                // Treat any exceptions while dealing with the configuration as if the network
                // didn't exist.
            }
        }
        // By default, return an empty array of servers if we can't find a network match.
        return new String[]{};
    }

    static File conditionalTestFile = new File("/home/operator/conditional_test_file.txt");

    private static Network[] getNetworks()
    {
        ArrayList<Network> networks = new ArrayList<Network>();
        // Each line is trimmed and split on tabs into name, network and one or more servers. A
        // line with fewer than three fields, such as a blank line, is logged and skipped, and a
        // line whose Network cannot be built is logged and dropped.
        String[] lines = FileUtils.slurpAnyway("/etc/sthosts/ingress.txt").split("\n");
        for ( String line : lines )
        {
            line = line.trim();
            String[] parts = line.split("\t");
            if ( parts.length < 3 )
            {
                Log.error(LOG_ID, "mal-formed line: %s", line);
                continue;
            }
            String name = parts[0];
            String network = parts[1];
            String[] servers = Arrays.copyOfRange(parts, 2, parts.length);
            try
            {
                Network net = new Network(name, network, servers);
                networks.add(net);
            }
            catch (Exception|Error e) {
                Log.error(LOG_ID, e);
                continue;
            }
        }
        return networks.toArray(Network.NULL_ARRAY);
    }

    private static class Network
    {
        public static final Network[] NULL_ARRAY = new Network[]{};

        public final String name;
        public final String[] servers;
        /**
         * Stays null when the spec has no slash, so contains on such a network throws and the
         * lookup skips it.
         */
        public byte[] address;
        public int address_significant_bits;

        /**
         * MASKS[n] keeps the top n bits of a byte; for example, MASKS[3] is 224, binary 11100000.
         */
        private static final int[] MASKS = new int[]{0, 128, 192, 224, 240, 248, 252, 254, 255};

        public Network(String name, String network, String[] servers) throws UnknownHostException
        {
            this.name = name;
            this.servers = servers;
            if ( network.indexOf('/') != -1 )
            {
                String[] parts = network.split("/");
                InetAddress addr = InetAddress.getByName(parts[0]);
                this.address = addr.getAddress();
                this.address_significant_bits = Integer.parseInt(parts[1]);
            }
            else
            {
                Log.error(LOG_ID, "Unrecognized network specification: \"%s\"", network);
            }
        }

        public boolean contains(InetAddress iaddr) throws UnknownHostException
        {
            byte[] addr = iaddr.getAddress();
            if ( addr.length != address.length )
            {
                // Only match the type of address we're configured for.
                return false;
            }

            // Whole bytes use mask 255, and the last partial byte uses MASKS of the leftover bits.
            // A /20 prefix checks bytes 0 and 1 whole and byte 2 with 240, then stops with
            // bits_remaining at -4. A /0 prefix matches every address of the same length.
            for ( int bits_remaining = address_significant_bits, pos = 0; bits_remaining > 0 && pos < address.length; pos += 1, bits_remaining -= 8 )
            {
                int mask = Network.MASKS[Math.min(8, bits_remaining)];
                if ( (address[pos] & mask) != (addr[pos] & mask) )
                {
                    return false;
                }
            }
            return true;
        }
    }
}
