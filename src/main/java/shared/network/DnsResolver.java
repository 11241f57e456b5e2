/*
 * Runs each name lookup on a new thread and reports the address or the error through the callback
 * while holding CLock, using TcpClient.locked. A reference stays in the pending set from query
 * until it is answered or cancelled. Whichever step removes it first wins, so a cancelled lookup
 * reports nothing and no lookup is reported twice. The class also lists the active network's DNS
 * servers.
 */
package shared.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import solredor.MobileVoip.control.ConnectionsCallback;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import shared.MobileVoip.MobileApplication;

/**
 * Resolves host names on a thread of their own and answers by system reference, under CLock,
 * unless the query was cancelled before the answer got the lock.
 */
public class DnsResolver
{
    private static final DnsResolver instance = new DnsResolver();

    /**
     * This is a concurrent set because query and cancel run on the caller's thread while answer
     * runs on each lookup thread.
     */
    private final Set<Integer> pending = ConcurrentHashMap.newKeySet();

    public static DnsResolver getInstance()
    {
        return instance;
    }

    public void query(final int reference, final String hostName, final ConnectionsCallback callback)
    {
        // The reference is added before the thread starts, so a lookup that finishes at once still
        // finds it pending.
        pending.add(reference);
        new Thread("DnsResolver " + reference)
        {
            @Override
            public void run()
            {
                try
                {
                    // getByName blocks this thread until the lookup ends; the address is reported
                    // in its text form.
                    answer(reference, hostName, InetAddress.getByName(hostName).getHostAddress(), null, callback);
                }
                catch (UnknownHostException e)
                {
                    // The exception's text becomes the error passed to onDnsError.
                    answer(reference, hostName, null, e.toString(), callback);
                }
            }
        }.start();
    }

    private void answer(int reference, String hostName, String address, String error, ConnectionsCallback callback)
    {
        TcpClient.locked(() -> {
            // remove returns false when cancel took the reference first, and the answer is then
            // dropped. The check runs under the lock, so it cannot interleave with other
            // callbacks.
            if (!pending.remove(reference))
                return;
            if (address != null)
                callback.onDnsSuccess(reference, hostName, address);
            else
                callback.onDnsError(reference, hostName, error);
        });
    }

    public void cancel(int reference)
    {
        pending.remove(reference);
    }

    /**
     * The active network's DNS servers, separated by commas; empty without a network.
     */
    public String getDnsServerIpAddresses()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) MobileApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties properties = connectivityManager.getLinkProperties(connectivityManager.getActiveNetwork());
        // StringJoiner gives an empty string when no server is added and puts no comma after the
        // last server.
        StringJoiner servers = new StringJoiner(",");
        // When properties is null, no server is added and the result is an empty string.
        if (properties != null)
            for (InetAddress server : properties.getDnsServers())
                servers.add(server.getHostAddress());
        return servers.toString();
    }
}
