/*
 * Opens outgoing unicast UDP sessions over a lazily filled, fixed-size pool of Mina
 * DatagramConnectors, using the same selection rule as the incoming side. init sizes the pool and
 * takes the vhost's transport executor. connect builds a per-call connector config, starts an
 * asynchronous connect and wraps the ConnectFuture in a UnicastOutgoingConnection without waiting
 * for it. disconnect removes the bookkeeping under the lock, then closes the session outside it.
 * init must come first.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
    /**
     * Separate from UnicastIncoming.MINCONNECTIONS, though the rule is the same: a connector with
     * fewer sessions than this is chosen at once.
     */
    public static int MINCONNECTIONS = 20;
    private IVHost vhost = null;
    private int connectorCount = -1;
    private ConnectorHolder[] connectorHolders = null;
    private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    private long connectionCount = 0;

    public UnicastOutgoing()
    {
    }

    class ConnectorHolder
    {
        public DatagramConnector connector = null;
        public int count = 0;

        public ConnectorHolder(DatagramConnector connector)
        {
            super();
            this.connector = connector;
        }
    }

    public void init(int count, IVHost vhost)
    {
        connectorCount = count;
        // A count of 0 leaves an empty array, and connect then fails with null when it indexes
        // slot 0.
        connectorHolders = new ConnectorHolder[count];
        this.vhost = vhost;
        executor = vhost.getTransportThreadPool().getExecutor();
    }

    // picks an unused or lightly loaded connector, else the least loaded one
    private final int findConnectorIndex()
    {
        int bestIndex = 0;
        int bestCount = Integer.MAX_VALUE;
        for (int i = 0; i < connectorHolders.length; i++)
        {
            if (connectorHolders[i] == null)
            {
                // A connector is created only when every earlier slot already holds at least
                // MINCONNECTIONS sessions.
                connectorHolders[i] = new ConnectorHolder(new DatagramConnector(executor));
                bestIndex = i;
                break;
            }
            if (connectorHolders[i].count < MINCONNECTIONS)
            {
                bestIndex = i;
                break;
            }
            // Example with pool size 3 and counts [20, 20, empty]: index 0 becomes best (20),
            // index 1 ties and is not taken because the test is strict, and slot 2 is created and
            // returned.
            if (connectorHolders[i].count < bestCount)
            {
                bestCount = connectorHolders[i].count;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns null if setup throws. Otherwise the connection is returned while the connect may
     * still be in progress.
     */
    public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig udpConfig, String remoteAddress, int remotePort)
    {
        UnicastOutgoingConnection conn = null;
        RTPUDPHandler handler = null;
        try
        {
            synchronized (lock)
            {
                int index = findConnectorIndex();
                ConnectorHolder connectorHolder = connectorHolders[index];
                InetSocketAddress address = null;
                // A null remoteAddress targets the wildcard address on remotePort.
                if (remoteAddress == null)
                    address = new InetSocketAddress(remotePort);
                else
                    address = new InetSocketAddress(remoteAddress, remotePort);
                DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
                // MANUAL stops Mina adding its own executor, so events run on the vhost pool
                // through the filter added next.
                connectorConfig.setThreadModel(ThreadModel.MANUAL);
                connectorConfig.getFilterChain().addLast(Base64.replace("", 31 * 39), new ExecutorFilter(new ExecutorExecutor(executor)));
                connectorConfig.setSessionRecycler(new ExpiringSessionRecycler(0));

                IoSessionConfig config = connectorConfig.getSessionConfig();
                if (udpConfig != null && config instanceof DatagramSessionConfig)
                    udpConfig.configureSessionConfig((DatagramSessionConfig) config);

                // Built with a null handler, unlike the incoming side, which passes the caller's
                // handler.
                handler = new RTPUDPHandler(null, address, null);
                // connect does not block; sendMessage looks up the session at send time, so sends
                // before it completes are skipped.
                ConnectFuture future = connectorHolder.connector.connect(address, handler, connectorConfig);

                // The index is stored so disconnect decrements the same connector's count.
                conn = new UnicastOutgoingConnection(this, connectorHolder.connector, index, handler, future);
                connections.add(conn);
                connectorHolder.count++;
                connectionCount++;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.replace("", -37 - -30) + e.toString());
            e.printStackTrace();
        }
        return conn;
    }

    /**
     * Connections not created by this instance, or already disconnected, fail the contains check
     * and are ignored.
     */
    public void disconnect(IUDPTransportOutgoingConnection connection)
    {
        IoSession session = null;
        UnicastOutgoingConnection conn = null;
        try
        {
            synchronized (lock)
            {
                if (connection instanceof UnicastOutgoingConnection && connections.contains(connection))
                {
                    conn = (UnicastOutgoingConnection) connection;
                    int index = conn.connectorIndex;
                    connectorHolders[index].count--;
                    connectionCount--;
                    // Taken under lock before removal; it is null while the connect has not
                    // finished, and then only isOpen is cleared below.
                    session = conn.connectFuture.getSession();
                    connections.remove(conn);
                }
            }
            if (conn != null)
            {
                synchronized (conn)
                {
                    // Uses the same monitor as the synchronized sendMessage, so no send overlaps
                    // teardown, and later sends see isOpen false and do nothing.
                    conn.isOpen = false;
                    if (session != null)
                        session.close();
                }
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.replace("", 572 / 100) + e.toString());
            e.printStackTrace();
        }
    }

    public long getConnectionCount()
    {
        synchronized (lock)
        {
            return connectionCount;
        }
    }
}
