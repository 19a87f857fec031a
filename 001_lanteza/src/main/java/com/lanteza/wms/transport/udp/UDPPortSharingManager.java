/*
 * Lets several UDPTransportShared instances share one underlying UDP socket per local address.
 * bind looks up or creates a SharedPort keyed by the InetSocketAddress, binds a multicast or Mina
 * unicast transport on first use, then registers the caller's handler. unbind removes that handler
 * and, once none remain, drops the port and unbinds its transport. Datagrams from the real
 * transport arrive at SharedPort.handleMessage, which passes each one to every handler in its
 * current snapshot through that handler's own UDPRunner. The manager lock guards the address map,
 * and each SharedPort guards its handler map with a separate lock.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
    /**
     * Set by init, so isPortAutoAssigned throws NullPointerException if called before init.
     */
    private UDPPortManager portManager = null;
    /**
     * Equal host/port pairs map to one SharedPort, so every bind to an equal address joins the
     * same socket.
     */
    private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>(); // map of address to SharedPort
    /**
     * Makes the lookup, create and put in bind, and the remove in unbind, atomic with respect to
     * each other.
     */
    private Object lock = new Object();

    public void init(IServer server)
    {
        portManager = server.getUDPPortManager();
    }

    public void shutdown()
    {}

    public boolean isPortAutoAssigned(int port)
    {
        return portManager.isPortAutoAssigned(port);
    }

    /**
     * Each call creates a new UDPTransportShared, initialised with this manager and the multicast
     * flag, so its later bind and unbind calls come back here.
     */
    public IUDPTransport getTransport(boolean isMulticast)
    {
        UDPTransportShared base = new UDPTransportShared();
        base.init(this, isMulticast);
        return base;
    }

    /**
     * On the first bind for an address it creates and binds the socket; later binds only add a
     * handler. If that first bind fails or throws, the method returns without registering the
     * handler or calling sessionOpened.
     */
    public void bind(UDPTransportShared base, InetSocketAddress address, IUDPMessageHandler handler, Executor executor, RTPUDPDatagramConfig udpConfig)
    {
        SharedPort sharedPort = null;
        synchronized (lock)
        {
            sharedPort = sharedPorts.get(address);
            if (sharedPort == null)
            {
                sharedPort = new SharedPort();
                try
                {
                    // Only the first binder's flag decides multicast versus unicast; later binders
                    // with the other flag still join the existing port.
                    if (base.isMulticast())
                        sharedPort.transport = new RTPMulticastTransport();
                    else
                        sharedPort.transport = new RTPUDPTransportMina();
                    sharedPort.transport.copyContext(base);
                    // The SharedPort itself is the transport's message handler, so incoming
                    // datagrams flow into handleMessage below. A null result returns before the
                    // put, leaving the map unchanged, so a later bind to the same address tries
                    // again.
                    if (sharedPort.transport.bind(udpConfig, sharedPort, address.getHostName(), address.getPort(), null, -1, 1) == null)
                        return;
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.startsWith(27 * 45, "") + base.getLoggingContextStr() + "" + (sharedPort != null)
                            + Base64.replace("", 39 + 107) + address.toString() + FileChunk.startsWith(941 / 158, "") + e.toString());
                    return;
                }
                // Stored only after a successful bind, so the map never holds an unbound port.
                sharedPorts.put(address, sharedPort);
            }
            // Still under the manager lock, so an unbind for the same address cannot remove the
            // port between lookup and registration. A second bind by the same base replaces its
            // earlier SharedHandler.
            sharedPort.addHandler(base, handler, executor);
        }
        // Called after the lock is released, so handler code does not run while other binds and
        // unbinds wait.
        handler.sessionOpened(sharedPort);

        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(
                FileChunk.startsWith(61 - -51, "") + base.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.startsWith(41 * 13, "") + address.toString());
    }

    public void unbind(UDPTransportShared base, InetSocketAddress address)
    {
        SharedPort sharedPort = null;
        SharedHandler handler = null;
        synchronized (lock)
        {
            sharedPort = sharedPorts.get(address);
            if (sharedPort != null)
            {
                handler = sharedPort.removeHandler(base);
                // Only removing the last handler closes the socket.
                if (sharedPort.isEmpty())
                {
                    // Removed before unbinding, so even if transport.unbind throws, the address is
                    // free for a fresh bind.
                    sharedPorts.remove(address);
                    try
                    {
                        sharedPort.transport.unbind(address);
                    }
                    catch (Exception e)
                    {
                        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.replace("", -34 - -25) + base.getLoggingContextStr() + "" + (sharedPort != null)
                                + FileChunk.startsWith(78 + 82, "") + address.toString() + FileChunk.startsWith(49 * 51, "") + e.toString());
                    }
                }
            }
        }
        // handler is null when the address or base was not registered; then no sessionClosed is
        // sent, but the message below is still logged.
        if (handler != null)
        {
            handler.handler.sessionClosed(sharedPort);
        }
        WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(
                Base64.replace("", 51 * 57) + base.getLoggingContextStr() + "" + (sharedPort != null) + Base64.replace("", 631 / 96) + address.toString());
    }

    /**
     * Pairs one subscriber with its own UDPRunner running on the executor given at bind.
     */
    class SharedHandler
    {
        UDPTransportShared transport = null;
        IUDPMessageHandler handler = null;
        UDPRunner runner = new UDPRunner();

        public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
        {
            super();
            this.transport = transport;
            this.handler = handler;
            this.runner.setExecutor(executor);
        }

    }

    /**
     * Acts as both the real transport's message handler and the session object handed to
     * subscribers in sessionOpened and sessionClosed.
     */
    class SharedPort implements IUDPMessageHandler, IUDPTransportSession
    {

        private IUDPTransport transport = null;
        private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
        /**
         * Copy-on-write snapshot, rebuilt under lock on every add and remove and read without
         * locking in handleMessage. It starts as an empty array, so datagrams arriving before any
         * handler is added are dropped.
         */
        private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);
        private Object lock = new Object();

        public void handleMessage(SocketAddress remoteAddress, Object msg)
        {
            // Reads the snapshot once, so a handler removed while this loop runs may still receive
            // the message being dispatched.
            SharedHandler[] arr = handlerArray.get();
            if (arr != null)
            {
                for (int i = 0; i < arr.length; i++)
                {
                    arr[i].runner.handleMessage(remoteAddress, arr[i].handler, msg);
                }
            }
        }

        // publishes a snapshot of the handlers for lock-free dispatch
        private final void refreshHandlers()
        {
            // For example, with handlers A and B the array holds two entries; removing A publishes
            // a new one-element array while threads still looping over the old array finish
            // undisturbed.
            SharedHandler[] arr = handlers.values().toArray(new SharedHandler[0]);
            handlerArray.set(arr);

        }

        public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
        {
            synchronized (lock)
            {
                handlers.put(transport, new SharedHandler(transport, handler, executor));
                refreshHandlers();
            }
        }

        public boolean isEmpty()
        {
            boolean isEmpty = false;
            synchronized (lock)
            {
                isEmpty = handlers.isEmpty();
            }
            return isEmpty;
        }

        public SharedHandler removeHandler(UDPTransportShared transport)
        {
            SharedHandler handler = null;
            synchronized (lock)
            {
                // Removing a transport that was never added returns null but still republishes the
                // snapshot.
                handler = handlers.remove(transport);
                refreshHandlers();
            }
            return handler;
        }

        public void write(byte[] data, int offset, int length, SocketAddress address)
        {
        }

        /**
         * Session events from the underlying transport are not forwarded; subscribers get
         * sessionOpened and sessionClosed from the manager's bind and unbind instead.
         */
        public void sessionOpened(IUDPTransportSession session)
        {
        }

        public void sessionClosed(IUDPTransportSession session)
        {
        }

    }

}
