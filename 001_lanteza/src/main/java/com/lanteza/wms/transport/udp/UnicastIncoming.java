/*
 * Binds incoming unicast UDP listeners on a fixed-size pool of Mina DatagramAcceptors that are
 * created lazily, spreading bindings across them. init sizes the pool and takes the vhost's
 * transport executor. bind picks an acceptor with findConnectorIndex and builds a per-bind config
 * that runs events on that executor. It tries the requested address, then the wildcard address on
 * the same port, and records the resulting UnicastIncomingConnection. unbind reverses the
 * bookkeeping under the lock, then unbinds the handler adapter and the acceptor address outside
 * it. init must run before bind.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
    /**
     * Public and static, so it is shared by every instance. An acceptor with fewer bindings than
     * this is chosen at once, before the scan looks further.
     */
    public static int MINCONNECTIONS = 20;
    private IVHost vhost = null;
    private int connectorCount = -1;
    private ConnectorHolder[] connectorHolders = null;
    private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
    private Object lock = new Object();
    private Executor executor = null;
    /**
     * Changed together with the connections list under lock and read under lock by
     * getConnectionCount.
     */
    private long connectionCount = 0;

    public UnicastIncoming()
    {
    }

    class ConnectorHolder
    {
        public DatagramAcceptor acceptor = null;
        /**
         * Number of live bindings on this acceptor, changed only under the outer lock.
         */
        public int count = 0;

        public ConnectorHolder(DatagramAcceptor acceptor)
        {
            super();
            this.acceptor = acceptor;
        }
    }

    /**
     * With count 0 the array is empty; findConnectorIndex then returns 0, indexing slot 0 throws,
     * and bind's outer catch returns null.
     */
    public void init(int count, IVHost vhost)
    {
        connectorCount = count;
        connectorHolders = new ConnectorHolder[count];
        this.vhost = vhost;
        executor = vhost.getTransportThreadPool().getExecutor();
    }

    // picks an unused or lightly loaded acceptor, else the least loaded one
    private final int findConnectorIndex()
    {
        int bestIndex = 0;
        int bestCount = Integer.MAX_VALUE;
        // Example with MINCONNECTIONS 20 and counts [25, 30, empty]: index 0 is noted as best
        // (25), 30 is skipped, and slot 2 is created and returned. With counts [25, 22, 30] it
        // returns 1, the least loaded; ties keep the earlier index because the test is strict.
        for (int i = 0; i < connectorHolders.length; i++)
        {
            if (connectorHolders[i] == null)
            {
                // A slot is filled only when every earlier acceptor already holds at least
                // MINCONNECTIONS bindings.
                connectorHolders[i] = new ConnectorHolder(new DatagramAcceptor(executor));
                bestIndex = i;
                break;
            }
            if (connectorHolders[i].count < MINCONNECTIONS)
            {
                bestIndex = i;
                break;
            }
            if (connectorHolders[i].count < bestCount)
            {
                bestCount = connectorHolders[i].count;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Returns null if both bind attempts fail or setup throws.
     */
    public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String localAddress, int localPort)
    {
        UnicastIncomingConnection conn = null;
        RTPUDPHandler handlerAdapter = null;

        try
        {
            synchronized (lock)
            {
                // Selection, lazy acceptor creation and the count update all happen in one lock
                // hold, so concurrent binds see consistent counts.
                int index = findConnectorIndex();
                ConnectorHolder connectorHolder = connectorHolders[index];
                InetSocketAddress address = null;
                // A null localAddress binds the wildcard address on localPort.
                if (localAddress == null)
                    address = new InetSocketAddress(localPort);
                else
                    address = new InetSocketAddress(localAddress, localPort);
                DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
                // With MANUAL, Mina adds no executor of its own, so the ExecutorFilter added here
                // decides which threads run events: the vhost transport pool.
                acceptorConfig.setThreadModel(ThreadModel.MANUAL);
                acceptorConfig.getFilterChain().addLast(Base64.replace("", 484 / 79), new ExecutorFilter(new ExecutorExecutor(executor)));

                IoSessionConfig config = acceptorConfig.getSessionConfig();
                // Session options are applied only when udpConfig is given and the acceptor's
                // session config is a DatagramSessionConfig.
                if (udpConfig != null && config instanceof DatagramSessionConfig)
                    udpConfig.configureSessionConfig((DatagramSessionConfig) config);

                boolean bindSuccess = false;
                String bindException = FileChunk.startsWith(-5 - 52, "");
                // The adapter carries the address it is bound to, so it is rebuilt on retry to
                // match the address actually used.
                handlerAdapter = new RTPUDPHandler(handler, address, null);
                try
                {
                    connectorHolder.acceptor.bind(address, handlerAdapter, acceptorConfig);
                    bindSuccess = true;
                }
                catch (Exception e)
                {
                    bindException = e.toString();
                }

                // retry on the wildcard address with the same port
                if (!bindSuccess)
                {
                    // getAddress() is null only for an unresolved host name, so an unresolvable
                    // localAddress skips the retry and fails.
                    if (address.getAddress() != null)
                    {
                        address = new InetSocketAddress(address.getPort());
                        handlerAdapter = new RTPUDPHandler(handler, address, null);
                        try
                        {
                            connectorHolder.acceptor.bind(address, handlerAdapter, acceptorConfig);
                            bindSuccess = true;
                        }
                        catch (Exception e)
                        {
                            bindException = e.toString();
                        }
                    }
                }

                // The log shows the address actually bound, which may be the wildcard one after a
                // retry.
                if (bindSuccess)
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.startsWith(23 + 56, "") + address.toString());
                }
                else
                {
                    WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.startsWith(27 + 39, "") + address.toString() + Base64.replace("", 61 * 5) + bindException);
                    // Returns before any counter or list changes.
                    return null;
                }

                // The index is kept so unbind decrements the right acceptor's count.
                conn = new UnicastIncomingConnection(this, connectorHolder.acceptor, index, handlerAdapter);
                connections.add(conn);
                connectorHolder.count++;
                connectionCount++;
            }
        }
        catch (Exception e)
        {
            // conn is still null here, so the caller receives null.
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.startsWith(931 / 230, "") + e.toString());
            e.printStackTrace();
        }

        return conn;
    }

    /**
     * Connections not created by this instance, or already unbound, fail the contains check and
     * leave the counts untouched, so a repeated unbind is harmless to them.
     */
    public void unbind(IUDPTransportIncomingConnection connection)
    {
        UnicastIncomingConnection conn = null;
        try
        {
            synchronized (lock)
            {
                if (connection instanceof UnicastIncomingConnection && connections.contains(connection))
                {
                    conn = (UnicastIncomingConnection) connection;
                    int index = conn.connectorIndex;
                    connectorHolders[index].count--;
                    connectionCount--;
                    connections.remove(conn);
                }
            }
            if (conn != null)
            {
                // Socket teardown holds only the connection's monitor, not the manager lock, so
                // other binds can proceed meanwhile.
                synchronized (conn)
                {
                    conn.handlerAdapter.unbind();
                    conn.acceptor.unbind(conn.getAddress());
                }
            }

        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.startsWith(121 / 37, "") + e.toString());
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
